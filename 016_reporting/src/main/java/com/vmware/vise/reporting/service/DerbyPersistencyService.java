package com.vmware.vise.reporting.service;

import com.vmware.vise.reporting.service.data.MetaDataHolder;
import com.vmware.vise.reporting.service.data.Uri;
import com.vmware.vise.reporting.util.Logger;
import com.vmware.vise.util.io.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * An embedded Java Derby database for persisting {@code Persistable}
 * objects. Acts also as the {@code SearchService}.
 * 
 * <pre>
 * The 'search' functionality, as well as retrieval by URI, relies on storing object 
 * metadata as class fields of serializable type 
 * (string, numeric types, Date and so forth). 
 * 
 * Therefore, it's up to the object implementation to keep all its searchable/uniquely 
 * identifiable metadata in class fields of serializable types.
 * </pre>
 */
public class DerbyPersistencyService extends DerbyDataBase implements
      PersistencyService, SearchService {

   public static final String PERSISTENCY_DB = "PersistencyDB";

   public static final String REPORTING_OBJ_TABLE = "ReportingObjects";

   public static final String URI_COL = "Uri";

   private static final String OBJECT_COL = "Object";

   private static final String METADATA_TABLE = "MetaData";

   public static final String URIREF_COL = "UriRef";

   private static DerbyPersistencyService _instance;

   // Logger
   private static Log _log = Logger.getLog(DerbyPersistencyService.class);

   private String _dbPath;

   /**
    * Singleton Pattern
    * 
    */
   private DerbyPersistencyService() {
      // A relative database name is kept in Derby's system folder (the system property
      // derby.system.home, by default the working folder).
      _dbPath = PERSISTENCY_DB;
   }

   /**
    * Loads the driver and creates the database and its tables when they are missing.
    */
   @Override
   public void start() {
      super.start();
      if (!isDBInstalled(REPORTING_OBJ_TABLE)) {
         install();
      }
   }

   // INTERFACE: PersistencyService -----------------------------------------
   @Override
   public void delete(Uri reportingObjUri) throws ServiceException {
      assert serviceRunning : "Illegal state: PersistencyService is not running.";

      Connection conn = createDBConnection();
      PreparedStatement stmt = null;

      String uriStr = reportingObjUri.toString();
      try {
         String deleteObjStmt = String.format("DELETE FROM %s WHERE %s = ?",
               REPORTING_OBJ_TABLE, URI_COL);
         stmt = conn.prepareStatement(deleteObjStmt);
         stmt.setString(1, uriStr);

         stmt.executeUpdate();

      } catch (SQLException e) {
         _log.error("Could not delete object '" + uriStr +"'", e);
         logSQLException(e);
         throw new ServiceException(e);
      } finally {
         // Release
         releaseResource(stmt);
         releaseResource(conn);
      }
   }

   @Override
   public Object getObject(Uri reportingObjUri) {
      assert serviceRunning : "Illegal state: PersistencyService is not running.";

      Connection conn = createDBConnection();
      PreparedStatement stmt = null;
      String uriStr = reportingObjUri.toString();
      try {
         String getObjStmt = String.format("SELECT %s FROM %s WHERE %s = ?",
               OBJECT_COL, REPORTING_OBJ_TABLE, URI_COL);
         stmt = conn.prepareStatement(getObjStmt);
         stmt.setString(1, uriStr);

         ResultSet result = stmt.executeQuery();
         Object ret = null;
         if (result.next()) {
            Blob objBlob = result.getBlob(1);
            ret = blob2Obj(objBlob);

            assert (!result.next()) : "Only one entry is expected to return from this SELECT";
         }
         return ret;

      } catch (SQLException e) {
         _log.error("Could not retrieve object '" + uriStr +"'", e);
         logSQLException(e);
         throw new ServiceException(e);
      } finally {
         // Release
         releaseResource(stmt);
         releaseResource(conn);
      }
   }

   @Override
   public void persist(Persistable obj) throws ServiceException {
      assert serviceRunning : "Illegal state: PersistencyService is not running.";

      // Check if object exists by its uri
      Object existingObj = getObject(obj.getUri());
      if (existingObj != null) {
         updateExisting(obj);
      }
      else {
         persistNew(obj);
      }
   }

   private void persistNew(Persistable obj) {
      Connection conn = createDBConnection();
      ArrayList<Object> resources = new ArrayList<Object>();
      resources.add(conn);
      Map<String, Object> meta = null;
      try {
         String insertObjStmt = String.format("INSERT INTO %s VALUES (?, ?)",
               REPORTING_OBJ_TABLE);

         PreparedStatement insertObj = conn
               .prepareStatement(insertObjStmt);

         String uriStr = obj.getUri().toString();

         // Prepare meta-data for adding to the separate metadata table (for
         // searching purpose):
         if (obj instanceof MetaDataHolder) {
            MetaDataHolder metaObj = (MetaDataHolder) obj;
            dropUnserializableEntries(metaObj);
            meta = purifyAndUpdateMetaDataTable(metaObj, resources);
         }
         
         resources.add(insertObj);

         insertObj.setString(1, uriStr);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream(bos);
         oos.writeObject(obj);
         resources.add(oos);
         insertObj.setBytes(2, bos.toByteArray());

         // persist the object;
         insertObj.executeUpdate();

         // persist the metadata
         String colNames = "";
         String values = "";
         if (meta != null && meta.size() > 0) {
            // Assemble data for metadata table row creation:
            for (Entry<String, Object> entry : meta.entrySet()) {

               colNames += entry.getKey() + ",";
               values += "'" + entry.getValue().toString() + "',";
            }
         }

         String insertStmt = String.format(
               "INSERT INTO %s"
                     + "(%s %s) values (%s ?)", METADATA_TABLE, colNames,
               URIREF_COL, values);

         PreparedStatement insertMetaData = conn
               .prepareStatement(insertStmt);
         resources.add(insertMetaData);
         insertMetaData.setString(1, uriStr);
         insertMetaData.executeUpdate();

         conn.commit();

      } catch (SQLException e) {
         _log.fatal("SQL exception", e);
         logSQLException(e);
         throw new ServiceException(e);
      } catch (IOException e) {
         _log.error("Could not serialize persistable object", e);
         throw new ServiceException(e);
      }  finally {
         // Release
         releaseResources(resources.toArray());
      }
   }

   private void updateExisting(Persistable obj) {
      Connection conn = createDBConnection();
      ArrayList<Object> resources = new ArrayList<Object>();
      resources.add(conn);
      MetaDataHolder metaObj = null;
      String uriStr = obj.getUri().toString();
      try {
         // Prepare meta-data for adding to the separate metadata table (for
         // searching purpose):
         if (obj instanceof MetaDataHolder) {
            metaObj = (MetaDataHolder) obj;
            dropUnserializableEntries(metaObj);

            // Update the metadata table first, in case there are new columns
            purifyAndUpdateMetaDataTable(metaObj, resources);
         }

         // update object field:
         String updateObjStmt = String.format(
               "UPDATE %s SET %s = ? WHERE %s = ?",
               REPORTING_OBJ_TABLE, OBJECT_COL, URI_COL);

         PreparedStatement updateObjPrep = conn.prepareStatement(updateObjStmt);
         resources.add(updateObjPrep);
         
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream(bos);
         oos.writeObject(obj);
         resources.add(oos);
         updateObjPrep.setBytes(1, bos.toByteArray());
         updateObjPrep.setString(2, uriStr);

         // persist the object;
         updateObjPrep.executeUpdate();

         if (metaObj == null) {
            conn.commit();
            return;
         }

         Map<String, Object> metaData = purifyAndUpdateMetaDataTable(metaObj,
               resources);

         if (metaData.size() == 0) {
            conn.commit();
            return;
         }

         // persist the metadata

         // Assemble data for metadata table col=value update:
         String colValues = "";
         for (Entry<String, Object> entry : metaData.entrySet()) {

            colValues += entry.getKey() + " = " + "'"
                  + entry.getValue().toString() + "', ";

         }
         colValues = colValues.substring(0, colValues.length() - 2);
         _log.debug("Updating these meta data items: " + colValues);

         String updateStmt = String.format("UPDATE %s " + "SET %s "
               + "WHERE %s = ?", METADATA_TABLE, colValues, URIREF_COL);

         PreparedStatement updateMeta = conn
               .prepareStatement(updateStmt);
         resources.add(updateMeta);
         updateMeta.setString(1, uriStr);
         updateMeta.executeUpdate();

         conn.commit();

         
      } catch (SQLException e) {
         _log.fatal("SQL exception", e);
         logSQLException(e);
         throw new ServiceException(e);
      } catch (IOException e) {
         _log.error("Could not serialize persistable object", e);
         throw new ServiceException(e);
      } finally {
         // Release
         releaseResources(resources.toArray());
      }
   }

   /**
    * Eliminates invalid keys and values of the metaObj, while ensuring that the
    * remaining key-value pairs exist in the derby meta-data table. This is
    * essential for mapping to Derby meta-data table and allows the handling of 
    * dynamic properties.
    * 
    * @param metaObj
    *           {@code MetaDataHolder}
    * @param resources
    *           Resources to be released by the caller
    * @return The purified metadata
    * @throws SQLException
    */
   private Map<String, Object> purifyAndUpdateMetaDataTable(
         MetaDataHolder metaObj, ArrayList<Object> resources)
         throws SQLException {        
      Map<String, Object> metaData = metaObj.getParams();

      // M E T A D A T A ------------------------------------------
      // Eliminate invalid keys/values from metadata
      metaData = dropInvalidEntries(metaData);

      // Update metadata table:
      // Find columns to add
      List<String> metaDataKeys = new ArrayList<String>();
      // Get the metadata keys which are also columns for teh metadata table
      for (String key : metaData.keySet()) {
         metaDataKeys.add(key.toUpperCase());
      }

      // Get the columns for this table:
      Connection conn = createDBConnection();
      resources.add(conn);
      DatabaseMetaData dbmd = conn.getMetaData();
      String catalog = null;
      String schemaPattern = null;
      String columnNamePattern = null;
      ResultSet rs = dbmd.getColumns(catalog, schemaPattern, METADATA_TABLE.toUpperCase(),
            columnNamePattern);
      // iterate over the available columns
      while (rs.next()) {
         String colName = rs.getString("COLUMN_NAME");
         _log.trace("COLUMN detected: " + colName);
         if (metaDataKeys.contains(colName)) {
            metaDataKeys.remove(colName);
         }
      }

      // We now have a list of the keys from metaData which are not columns
      // in the metadata table.
      // Add them to the metadata table
      if (metaDataKeys.size() > 0) {
         Statement stmt = conn.createStatement();
         for (String addColumn : metaDataKeys) {
            // TODO: make sure the 256-size for the columns covers our needs
            String alterStmt = String.format("ALTER TABLE %s ADD %s "
                  + "VARCHAR(256)", METADATA_TABLE, addColumn);
            _log.debug("Column=" + addColumn
                  + " not found in table. Updating with: " + alterStmt);
            stmt.addBatch(alterStmt);
         }
         _log.debug("Updating metadata table in batch mode");
         resources.add(stmt);
         stmt.executeBatch();
         conn.commit();
      }

      return metaData;
   }

   private void dropUnserializableEntries(MetaDataHolder metadataObj) {
      // Make a copy of the map
      Map<String, Object> metaData = metadataObj.getParams();
      Map<String, Object> metaDataNew = new HashMap<String, Object>();
      metaDataNew.putAll(metaData);
      // Filtering list for 'metaDataNew' map
      List<String> toFilter = new ArrayList<String>();
      for (Entry<String, Object> entry : metaDataNew.entrySet()) {
         String key = entry.getKey();
         Object value = entry.getValue();

         if (key instanceof Serializable && value instanceof Serializable) {
            // OK.
         } else {
            _log.debug("Purging un-serializable element from map: " + key);
            toFilter.add(key);
         }
      }

      for (String f : toFilter) {
         metaDataNew.remove(f);
      }

      metadataObj.getParams().clear();
      metadataObj.getParams().putAll(metaDataNew);
   }

   /**
    * Drops invalid keys and values from the metaData map, thereby ensuring
    * valid String-based key-value mappings
    * 
    * @param metaData
    *           The metadata map, modified in place
    * @return The same map
    */
   private Map<String, Object> dropInvalidEntries(Map<String, Object> metaData) {
      for (Iterator<Entry<String, Object>> it = metaData.entrySet().iterator(); it
            .hasNext();) {
         Entry<String, Object> entry = it.next();
         String key = entry.getKey();
         Object value = entry.getValue();
         if (isValidKey(key) == false) {
            // drop it from map:
            _log.debug("Purging invalid key from map: " + key);
            it.remove();
            continue;
         }
         String sanitizedValue = null;
         if (SearchItem.validate(value.toString()) == false) {
            // remove invalid modifiers:
            sanitizedValue = sanitizeValue(value.toString());
            // update the value
            _log.debug("Replacing invalid value from map. key=" + key
                  + ", original value=" + value + ", sanitized="
                  + sanitizedValue);
            entry.setValue(sanitizedValue);
         }
      }
      return metaData;
   }

   @Override
   public List<Uri> search(List<SearchItem> searchItems) {
      return search(searchItems, SearchMode.AND);
   }
   
   @Override
   public List<Uri> search(List<SearchItem> searchItems, SearchMode searchMode) {
      assert serviceRunning : "Illegal state: PersistencyService is not running.";

      if (searchItems.isEmpty()) {
         return new ArrayList<Uri>();
      }

      // Construct the search items query parameters
      StringBuilder searchItemsStrB = new StringBuilder();
      String mode = searchMode.toString() + " ";
      for (SearchItem i : searchItems) {
         searchItemsStrB.append(i.toString() + " " + mode);
      }

      // Remove last AND/OR modifier
      String searchParams = searchItemsStrB.toString().substring(0,
            searchItemsStrB.length() - mode.length());
      
      Connection conn = createDBConnection();
      Statement stmt = null;

      List<Uri> found = new ArrayList<Uri>();
      try {
         stmt = conn.createStatement();
         ResultSet result = stmt.executeQuery(String.format(
               "SELECT %s FROM %s " + "WHERE %s", URIREF_COL, METADATA_TABLE,
               searchParams));

         while (result.next()) {
            String uriStr = result.getString(1);

            found.add(Uri.fromString(uriStr));
         }

         stmt.close();
         conn.close();
         return found;
      } catch (SQLException e) {
         _log.warn("Could not perform search with query: " + searchParams);
         logSQLException(e);
      }
      finally {
         // Release
         releaseResource(stmt);
         releaseResource(conn);
      }
      return new ArrayList<Uri>();
   }

   // INTERNAL INTERFACE ----------------------------------------------------------------
   /**
    * Install the DB and tables
    */
   private void install() {
      _log.info("Installing Derby DB...");
      String createTableStr = "";
      Statement stmt = null;
      Connection conn = null;
      try {

         Properties props = new Properties();
         conn = DriverManager.getConnection(PROTOCOL + _dbPath + ";create=true",
               props);
         _log.debug("Connected to and created database " + _dbPath);
         conn.setAutoCommit(false);

         stmt = conn.createStatement();

         // main object table:
         createTableStr = String.format(
               "CREATE TABLE %s"
                     + "(%s VARCHAR(128) not null, %s BLOB, "
                     + "primary key (%s))", REPORTING_OBJ_TABLE, URI_COL,
               OBJECT_COL, URI_COL);

         stmt.execute(createTableStr);
         _log.debug("Created table " + REPORTING_OBJ_TABLE);

         // search table
         createTableStr = String
               .format(
                     "CREATE TABLE %s"
                           + "(%s VARCHAR(128), foreign key (%s) references %s(%s) "
                           + "on delete cascade)", METADATA_TABLE, URIREF_COL,
                     URIREF_COL, REPORTING_OBJ_TABLE, URI_COL);
         stmt.execute(createTableStr);
         _log.debug("Created table " + METADATA_TABLE);

         conn.commit();
         
      } catch (SQLException e) {
         _log.fatal("Could not create DB and tables", e);
         throw new ServiceException(e);
      } finally {
         // Release
         releaseResource(stmt);
         releaseResource(conn);
      }
   }

   /**
    * Singleton
    * 
    * @return The single instance
    */
   public static synchronized DerbyPersistencyService getInstance() {
      if (_instance == null) {
         _instance = new DerbyPersistencyService();
         _instance.start();
      }
      return _instance;
   }

   @Override
   public java.sql.Connection createDBConnection() {
      try {
         Properties props = new Properties();
         return DriverManager.getConnection(PROTOCOL + _dbPath + ";", props);
      } catch (SQLException e) {
         _log.error("Could not create connection to DB");
         logSQLException(e);
         throw new ServiceException(e);
      }
   }

   private Object blob2Obj(Blob blob) {
      ObjectInputStream ois = null;
      try {
         ois = new ObjectInputStream(blob.getBinaryStream());
         return ois.readObject();
      } catch (IOException e) {
         _log.error("Could not deserialize object", e);
         throw new ServiceException(e);
      } catch (SQLException e) {
         _log.error("Could not retrieve BLOB", e);
         logSQLException(e);
         throw new ServiceException(e);
      } catch (ClassNotFoundException e) {
         _log.error("Could not deserialize object", e);
         throw new ServiceException(e);
      } finally {
         StreamUtil.close(ois);
      }
   }

   /**
    * @return Content of the reporting object table
    */
   public String dumpReportingTable() {
      Connection conn = createDBConnection();
      Statement stmt = null;
      StringBuffer sb = new StringBuffer();
      try {
         stmt = conn.createStatement();
         String selectStmt = "SELECT %s, %s FROM %s";
         selectStmt = String.format(selectStmt, URI_COL, OBJECT_COL, REPORTING_OBJ_TABLE); 

         ResultSet result = stmt.executeQuery(selectStmt);

         while (result.next()) {
            sb.append(result.getString(1) + ": " + result.getBlob(2) + "\n");
         }

      } catch (SQLException e) {
         _log.error("Could not dump reporting table", e);
         logSQLException(e);
         throw new ServiceException(e);
      } finally {
         // Release
         releaseResource(stmt);
         releaseResource(conn);
      }
      return sb.toString();
   }

   /**
    * @return Content of the metadata table
    */
   public String dumpMetadataTable() {
      Connection conn = createDBConnection();
      Statement stmt = null;
      StringBuffer sb = new StringBuffer();
      try {
         stmt = conn.createStatement();
         ResultSet result = stmt.executeQuery("SELECT * FROM MetaData");

         if (result.next()) {
            sb.append(result.toString() + "\n");
            throw new RuntimeException("Not yet implemented.");
         }

      } catch (SQLException e) {
         _log.error("Could not dump metadata table", e);
         logSQLException(e);
         throw new ServiceException(e);
      } finally {
         // Release
         releaseResource(stmt);
         releaseResource(conn);
      }
      return sb.toString();
   }

   /**
    * A valid key consists only of alphanumeric characters and underscores.
    * 
    * @param key
    *           The key to check
    * @return Is the key valid?
    */
   private static boolean isValidKey(String key) {
      Matcher m = Pattern.compile("[\\w]+").matcher(key);
      if (m.matches()) {
         return true;
      }
      else {
         _log.debug("Invalid key: " + key);
         return false;

      }
   }

   private static String sanitizeValue(String value) {
      return value.replaceAll("[\\W]", " ");
   }
}
