package com.vmware.vise.reporting.service.data;

import com.vmware.vise.core.model.data;
import com.vmware.vise.reporting.ReportDef;
import com.vmware.vise.reporting.ReportingException;
import com.vmware.vise.reporting.service.DerbyPersistencyService;
import com.vmware.vise.reporting.service.ServiceException;
import com.vmware.vise.reporting.util.Logger;
import com.vmware.vise.reporting.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * Base class for descendants of ReportingObject interface. It implements part
 * of that interface and several other common attributes and functionality
 * needed by derived classes. <br>
 * Note: Makes use of user-implementable class for internalizing resources. For
 * this to work the implementation class has to be placed on classpath and
 * specified as "ResourceInternalizer" system property.
 */
@data
public abstract class BaseObject implements ReportingObject, ReportDef {
	private static final long serialVersionUID = 1L;

	/**
	 * Represents an internal mechanism for "persisting" report resource content
	 * (report definition, ui definition, etc.) in a form that can subsequently
	 * be retrieved by name/id/path, for example, into a separate file
	 * repository or back to
	 * the database
	 *
	 */
	public static interface ResourceInternalizer extends Serializable {
		/**
		 * Persists the input resource using its name as ID. Resources are
		 * presented in the provided Map as pairs of resource name and InputStream.
		 * Internal implementation has to exhaust the content of the provided
		 * input streams.
		 *
		 * @param resources
		 *            typically including: ReportDefinition, UIDefinition and
		 *            all other resources enlisted in report descriptor.
		 */
		void internalize(Map<String, InputStream> resources);

		/**
		 * Retrieves back a resource that was "persisted" under the specific
		 * name/id.
		 */
		InputStream get(String resourceName);
	}

	/**
	 * A naive implementation of the ResourceInternalizer interface that keeps
	 * everything in memory, but can be serialized for persistency purposes.
	 */
	public static class InMemoryInternalizer implements ResourceInternalizer,
			Serializable {
		/**
		 * Holds the full bytes of each resource. It stays null until internalize runs.
		 */
		private HashMap<String, byte[]> map;

		public InputStream get(String resourceName) {
			byte[] content = map == null ? null : map.get(resourceName);
			return content == null ? null : new ByteArrayInputStream(content);
		}

		public void internalize(Map<String, InputStream> resources) {
			// Each call replaces the whole map, so resources from an earlier call are dropped.
			// Every stream is read to its end.
			this.map = new HashMap<String, byte[]>(resources.size());
			for (Map.Entry<String, InputStream> entry : resources.entrySet()) {
				String resName = entry.getKey();
				byte[] rawContent = Utils.inputStream2bytes(entry.getValue());
				map.put(resName, rawContent);
			}
		}
	}

	/**
	 * A implementation of the ResourceInternalizer interface that stores
	 * resource content into a local derby database under a table specifically
	 * tailored to report resources.
	 */
	public static class DerbyInternalizer implements ResourceInternalizer,
			Serializable {
		private static Log log = Logger.getLog(DerbyInternalizer.class);

		private static final String DATA_OBJECTS_TABLE = "DataObjects";
		private static final String RESOURCE_NAME_COL = "ResourceName";
		private static final String RESOURCE_PAYLOAD_COL = "ResourcePayload";

		private String uri;
		private static Connection conn;

		/**
		 * Every instance shares one static connection; each instance's uri scopes its rows, so
		 * instances only see resources stored under their own uri.
		 */
		public DerbyInternalizer(String uri) {
			this.uri = uri;
		}

		public InputStream get(String resourceName) {
			Connection conn = getConnection();
			PreparedStatement stmt = null;
			ByteArrayInputStream result = null;
			try {
				stmt = conn.prepareStatement("select "
						+ RESOURCE_PAYLOAD_COL
						+ " from " + DATA_OBJECTS_TABLE
						+ " where Uri=? and "
						+ RESOURCE_NAME_COL + "=?");
				stmt.setString(1, uri);
				stmt.setString(2, resourceName);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					byte[] data = rs.getBytes(1);
					result = new ByteArrayInputStream(data);
					// The primary key (Uri, ResourceName) allows at most one row per name. When no
					// row matches, get returns null.
					assert !rs.next() : "Only one entry is expected to return from this SELECT";
				}
			} catch (SQLException e) {
				log.error("Could not retrieve named resource '" + resourceName
						+ "' from DB", e);
				throw new IllegalAccessError(
						"Could not retrieve named resource '" + resourceName
								+ "' from DB. " + e.getMessage());
			} finally {
				releaseResource(stmt);
			}
			// Null here means no resource of that name was stored under this uri.
			return result;
		}

		public void internalize(Map<String, InputStream> resources) {
			Connection conn = getConnection();
			try {
				for (Map.Entry<String, InputStream> res : resources.entrySet()) {
					String key = res.getKey();
					InputStream value = res.getValue();

					PreparedStatement stmt = null;
					try {
						stmt = conn
								.prepareStatement("insert into "
										+ DATA_OBJECTS_TABLE + "(Uri, "
										+ RESOURCE_NAME_COL + ", "
										+ RESOURCE_PAYLOAD_COL
										+ ") values (?, ?, ?)");
						stmt.setString(1, uri);
						stmt.setString(2, key);
						stmt.setBinaryStream(3, value);
						try {
							ByteArrayOutputStream bosval = new ByteArrayOutputStream();
							Utils.copyStream(value, bosval);
							stmt.setBytes(3, bosval.toByteArray());
						} catch (IOException e) {
							throw new ServiceException(e);
						}
						stmt.executeUpdate();
					} catch (SQLException e) {
						log.error("Could not insert named resource '" + key
								+ "' into DB", e);
						throw new ServiceException("Could not insert named resource '"
								+ key + "' into DB", e);
					} finally {
						releaseResource(stmt);
					}
				}
				// Commits once, after the loop; a failed insert throws before it.
				conn.commit();
			} catch (SQLException e) {
				log.error("Could not commit insertions into DB", e);
			}
		}

		private Connection getConnection() {
			try {
				// The connection is opened lazily and reopened once closed. The table probe runs
				// only when a new connection is made.
				if (conn == null || conn.isClosed()) {
					conn = DerbyPersistencyService.getInstance()
							.createDBConnection();

					// probe the table; a failure means it has to be created
					PreparedStatement query = null;
					try {
						query = conn.prepareStatement("select Uri from "
								+ DATA_OBJECTS_TABLE
								+ " where Uri=?");
						query.setString(1, uri);
						query.executeQuery();

					} catch (SQLException e) {
						install(conn);
					} finally {
						releaseResource(query);
					}
				}
			} catch (SQLException e) {
				// Clearing the connection makes the next call try to connect again.
				conn = null;
				throw new ServiceException(
						"Could not create a Connection object to DB.", e);
			}

			return conn;
		}

		private void install(Connection conn) {
			log.info("Installing DataTable...");
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				// Uri and resource name are limited to 128 characters each, and together they form
				// the primary key.
				stmt.execute("create table " + DATA_OBJECTS_TABLE + "(Uri VARCHAR(128) not null, "
						+ RESOURCE_NAME_COL + " VARCHAR(128) not null, "
						+ RESOURCE_PAYLOAD_COL
						+ " BLOB, primary key (Uri, "
						+ RESOURCE_NAME_COL + "))");
				log.debug("Created table " + DATA_OBJECTS_TABLE);

				conn.commit();
			} catch (SQLException e) {
				log.fatal("Could not create DB and tables", e);
				throw new ServiceException(e);
			} finally {
				releaseResource(stmt);
			}
		}

		/**
		 * A failure to close is only logged, so it never hides the exception already thrown from
		 * the try block.
		 */
		private void releaseResource(Statement stmt) {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				log.warn("Could not release Statement", e);
			}
		}

	}

	private Uri uri;
	private Properties manifest;
	protected String name;
	private Map<String, Object> params;
	protected String[] resourceNames;
	private transient static Log log = Logger.getLog(BaseObject.class);
	private ResourceInternalizer internalizer;
	/**
	 * Static, and reread from the system property each time an internalizer is chosen.
	 */
	private static String RESOURCE_INTERNALIZER_CLASS;

	private static final String REPORT_DEFINITION = "ReportDefinition";
	private static final String UI_DEFINITION = "UIDefinition";

	/**
	 * Creates an object based on the provided ReportingObject descriptor and
	 * optional local config params.
	 *
	 * @param descriptor
	 *            provides data for the object's attributes and needed resources
	 * @param params
	 *            optional extra config params to be provided later to the
	 *            ViewFactory component.
	 */
	public BaseObject(ReportDef descriptor, Map<String, Object> params) {
		// The caller's map is copied, so later changes to it don't reach this object.
		if (params != null) {
			this.params = new HashMap<String, Object>(params);
		} else {
			this.params = new HashMap<String, Object>();
		}

		manifest = descriptor.getManifest();
		name = descriptor.getName();
		resourceNames = descriptor.getResourceNames();
		// The uri must exist before the internalizer is chosen, because DerbyInternalizer is built
		// from this field (a subclass's getUri, as TemplateImpl's, is not set yet here).
		uri = Uri.create();

		// from the provided descriptor extract the needed resources
		// and persist them in chosen type of repository
		internalizer = getResourceInternalizer();
		// The capacity of 2 is only a hint; the map grows with resourceNames. A resource named
		// "ReportDefinition" or "UIDefinition" would replace the matching built-in entry.
		Map<String, InputStream> resources = new HashMap<String, InputStream>(2);
		try {
			resources.put(REPORT_DEFINITION, descriptor.getReportDefinition());
			resources.put(UI_DEFINITION, descriptor.getUIDefinition());
			for (String resname : resourceNames) {
				resources.put(resname, descriptor.getResource(resname));
			}
			// The internalizer is expected to read every stream to its end before returning.
			internalizer.internalize(resources);
		} catch (IOException e) {
			throw new ServiceException("Unable to create data object", e);
		}
	}

	public BaseObject(ReportDef descriptor) {
		this(descriptor, null);
	}

	/**
	 * Leaves every field null; methods that read params, internalizer or uri fail until those are
	 * set.
	 */
	public BaseObject() {
	}

	public InputStream getReportDefinition() {
		return internalizer.get(REPORT_DEFINITION);
	}

	public InputStream getResource(String resourceName) throws IOException {
		InputStream resource = internalizer.get(resourceName);
		if (resource == null) {
			throw new FileNotFoundException(resourceName);
		}
		return resource;
	}

	public InputStream getUIDefinition() {
		return internalizer.get(UI_DEFINITION);
	}

	/**
	 * Reads the entire UI definition into a string on every call.
	 */
	public String getMetadesc() {
		// return the XML definition file wrapped as short String
		return Utils.inputStream2String(getUIDefinition());
	}

	public void setMetadesc(String metadesc) {
		throw new ReportingException("Setting the MetaDesc is not supported");
	}

	/**
	 * The value stored under LOCALIZED_RESOURCE must be a Properties, otherwise the cast throws
	 * ClassCastException.
	 */
	public Properties getLocalizedResource() {
		return (Properties) params.get(LOCALIZED_RESOURCE);
	}

	public void setLocalizedResource(Properties localizedResource) {
		throw new ReportingException("Setting LocalizedResource is not supported");
	}

	public Properties getManifest() {
		return manifest;
	}

	public void setManifest(Properties manifest) {
		this.manifest = manifest;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getResourceNames() {
		return resourceNames;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public Object get(String key) {
		return params.get(key);
	}

	protected void set(String key, Object val) {
		params.put(key, val);
	}

	/**
	 * Returns the live map, so changes made by callers alter this object. setParams stores the
	 * given map without copying it, unlike the constructor.
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	/**
	 * The class is chosen by suffix, so any class whose name ends in "DerbyInternalizer" or
	 * "InMemoryInternalizer" gets the built-in one. Any other class needs a public no-arg
	 * constructor and must implement ResourceInternalizer, or the cast fails.
	 */
	private ResourceInternalizer getResourceInternalizer() {
		RESOURCE_INTERNALIZER_CLASS = System.getProperty("ResourceInternalizer");

		if (RESOURCE_INTERNALIZER_CLASS == null) {
			throw new ServiceException("ResourceInternalizer not specified in config file");
		}
		if (RESOURCE_INTERNALIZER_CLASS.endsWith("DerbyInternalizer")) {
			return new DerbyInternalizer(uri.toString());
		}
		if (RESOURCE_INTERNALIZER_CLASS.endsWith("InMemoryInternalizer")) {
			return new InMemoryInternalizer();
		}

		// as last resort try instantiate ResourceInternalizer from supplied class
		try {
			return (ResourceInternalizer) Class.forName(RESOURCE_INTERNALIZER_CLASS)
					                                 .newInstance();
		} catch (InstantiationException e) {
			log.fatal("Could not instantiate ResourceInternalizer", e);
			throw new ServiceException("Could not instantiate ResourceInternalizer", e);
		} catch (IllegalAccessException e) {
			log.error("ResourceInternalizer class is not accessible", e);
			throw new ServiceException("ResourceInternalizer class is not accessible", e);
		} catch (ClassNotFoundException e) {
			log.error("ResourceInternalizer class not found", e);
			throw new ServiceException("ResourceInternalizer class not found", e);
		}
	}

}
