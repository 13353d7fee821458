/*
 * Base for embedded Derby services: start loads the embedded JDBC driver and marks the service
 * running, stop shuts the Derby system down, and subclasses supply connections through
 * createDBConnection. isDBInstalled uses one such connection to look for a table, while the
 * releaseResource overloads and logSQLException close and log without throwing, so they fit in
 * finally blocks.
 */
package com.vmware.vise.reporting.service;

import com.vmware.vise.reporting.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;

/**
 * An embedded Java Derby database base class.
 */
public abstract class DerbyDataBase {

   /**
    * Loading this class through Class.forName registers the embedded driver with DriverManager,
    * which is what lets PROTOCOL URLs resolve.
    */
   protected static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

   /**
    * Prefix of every JDBC URL; with nothing but ;shutdown=true appended, as in stop, it targets
    * the whole Derby system rather than one database.
    */
   protected static final String PROTOCOL = "jdbc:derby:";

   // Logger
   private static Log _log = Logger.getLog(DerbyDataBase.class);

   /**
    * True only between a successful start and a normal stop.
    */
   protected boolean serviceRunning = false;

   protected String basePath;

   protected DerbyDataBase() {
   }

   public void start() {
      // Load the embedded driver.
      try {
         Class.forName(DRIVER).newInstance();
         _log.info("Embedded Derby driver loaded");
         serviceRunning = true;
      } catch (ClassNotFoundException e) {
         _log.fatal("\nUnable to load the JDBC driver " + DRIVER, e);
         throw new ServiceException(e);
      } catch (InstantiationException e) {
         _log.fatal("\nUnable to instantiate the JDBC driver " + DRIVER, e);
         throw new ServiceException(e);
      } catch (IllegalAccessException e) {
         _log.fatal("\nNot allowed to access the JDBC driver " + DRIVER, e);
         throw new ServiceException(e);
      }
   }

   public void stop() {
      try {
         // Connect to shutdown database
         DriverManager.getConnection(PROTOCOL + ";shutdown=true");
         _log.info("Embedded Derby DB shut down.");
         serviceRunning = false;
      } catch (SQLException e) {
         // Shutting down the whole Derby system reports success by throwing error code 50000 with
         // SQLState XJ015; any other error is logged and leaves serviceRunning true.
         if (e.getErrorCode() == 50000
               && "XJ015".equals(e.getSQLState())) {
            _log.info("Derby shut down normally");
            serviceRunning = false;
         }
         else {
            _log.error("Derby did not shut down normally");
            logSQLException(e);
         }
      }
   }

   /**
    * Check if the Derby DB contains the expected table
    * 
    * @param expectedTableName
    *           The name of the table to look for
    * @return Is it installed?
    */
   protected boolean isDBInstalled(String expectedTableName) {
      Connection connection = null;
      try {
         // Any exception here or below, including a failed connection, is logged at debug level
         // and treated as not installed.
         connection = createDBConnection();
         // Database exists, check if table exists:
         boolean tableFound = false;
         String catalog = null;
         String schemaPattern = null;
         String tableNamePattern = null;
         DatabaseMetaData dbmd = connection.getMetaData();
         String[] types = { "TABLE" };
         ResultSet rs = dbmd.getTables(catalog, schemaPattern,
               tableNamePattern, types);

         while (rs.next()) {
            String tableName = rs.getString("TABLE_NAME");
            _log.trace("TABLE detected: " + tableName);
            // Compared upper-cased because Derby stores unquoted identifiers in upper case; for
            // example, a stored REPORTINGOBJECTS matches the name ReportingObjects.
            if (expectedTableName.toUpperCase().equals(
                  tableName.toUpperCase())) {
               tableFound = true;
               break;
            }
         }
         return tableFound;
      } catch (Exception e) {
         _log.debug(e.getMessage());
         return false;
      } finally {
         // Release resources
         releaseResource(connection);
      }
   }

   protected abstract Connection createDBConnection();

   /**
    * Null is ignored and a close failure is only logged, so this can run in finally without hiding
    * the exception that got there.
    */
   protected void releaseResource(Statement stmt) {
      try {
         if (stmt != null) {
            stmt.close();
         }
      } catch (SQLException e) {
         _log.warn("Could not release Statement", e);
         logSQLException(e);
      }
   }

   protected void releaseResource(Connection conn) {
      try {
         if (conn != null) {
            conn.close();
         }
      } catch (SQLException e1) {
         _log.warn("Could not release Conncetion", e1);
         logSQLException(e1);
      }
   }

   protected void releaseResource(OutputStream out) {
      try {
         if (out != null) {
            out.close();
         }
      } catch (IOException e) {
         _log.warn("Could not release OutputStream", e);
      }
   }

   /**
    * Closes items in array order, picking the overload by runtime type; objects of other types are
    * only warned about and left open.
    */
   protected void releaseResources(Object[] resources) {
      for (Object obj : resources) {
         if (obj instanceof Statement) {
            releaseResource((Statement) obj);
         } else if (obj instanceof Connection) {
            releaseResource((Connection) obj);
         } else if (obj instanceof OutputStream) {
            releaseResource((OutputStream) obj);
         } else {
            _log.warn("No handler for releasing resource of type "
                  + obj.getClass());
         }
      }
   }

   /**
    * Walks the whole chain through getNextException, one entry per linked exception, and prints
    * nothing unless debug logging is on.
    */
   protected static void logSQLException(SQLException e) {
      if (_log.isDebugEnabled()) {
         while (e != null) {
            _log.debug("\n----- SQLException -----");
            _log.debug("  SQL State:  " + e.getSQLState());
            _log.debug("  Error Code: " + e.getErrorCode());
            _log.debug("  Message:    " + e.getMessage());
            e = e.getNextException();
         }
      }
   }
}
