package com.vmware.vise.vim.security.sso;

import com.vmware.vise.util.common.Environment;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks-up the service-spec.prop file to read the NGC URL
 *
 */
public class NgcCmServiceSpecConfig {

   private static final Log _logger          = LogFactory.getLog(NgcCmServiceSpecConfig.class);

   private static final String FILE_SEPARATOR       = Environment.fileSeparator();
   private static final String NGC_SERVICE_FILENAME = "service-spec.prop";
   private static final String FIRST_BOOT_DIR       = "firstboot";
   /**
    * Resolves to the client app data folder, then firstboot, then service-spec.prop, joined with
    * the platform file separator.
    */
   private static final String NGC_SERVICE_SPEC_FILE =
                                       Environment.clientAppDataFolder() +
                                       FILE_SEPARATOR                    +
                                       FIRST_BOOT_DIR                    +
                                       FILE_SEPARATOR                    +
                                       NGC_SERVICE_FILENAME;

   /* Name of the service-spec.prop property containing the NGC URL */
   public static final String NGC_URL                = "endpoint0.url";

   private final Properties   _properties;

   /**
    * The file is read once, here. Later changes to it are not seen by this instance.
    */
   public NgcCmServiceSpecConfig()
   {
      _properties = new Properties();
      load();
   }

   /** 
    * Returns the fetched property with the specified name. If not found,
    * it returns null
    * @param name of the property to fetch
    * @return the value of the given property or NULL if not found
    */
   public String getProperty(String name)
   {
      // The default is null, so a missing property yields null.
      return getProperty(name, null);
   }

   public String getProperty(String name, String defaultValue)
   {
      return _properties.getProperty(name, defaultValue);
   }

   private void load()
   {
      FileInputStream fileIn = null;
      try {
         fileIn = new FileInputStream(NGC_SERVICE_SPEC_FILE);
         _properties.load(fileIn);

      } catch (Exception e) {

         _logger.error("Failed to load service spec properties file - "
                        + e.getMessage());

      } finally {

         if (fileIn != null)
         {
            // A failure to close is ignored so it cannot replace the outcome of the load.
            try{
               fileIn.close();

            } catch (Exception ignore) {

            }
         }
      }
   }
}
