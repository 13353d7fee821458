package com.vmware.vim.lookup;

import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.VimServicesUtil;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vise.vim.lookup.impl.LookupServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;
import java.util.Scanner;

/**
 * Command line tool to configure Lookup Service URL for vise based java client
 * applications.
 * <p>
 * It takes two arguments, configFile and lsUrl, and an optional thumbprint.
 * </p>
 * <ul>
 * <li>configFile Must be non-null, absolute file path of the configuration
 * file. If provided file does not exist, it will be created, otherwise the
 * config file settings will be overridden to point to specified Lookup Service
 * URL</li>
 * <li>lsUrl Lookup Service URL that needs to be persisted in the config file</li>
 * </ul>
 * <p>
 * Sample: LookupServiceConfigurationTool
 * ../etc/client-config.properties &lt;lsUrl&gt;
 * </p>
 * <h1>Sample file contents</h1>
 * <p>
 * <code>
 * ls.url=http://somehost:1234 <br/>
 * ls.thumbprint=AA:BB:CC:DD:EE:FF:11
 * </code>
 * </p>
 */
public class LookupServiceConfigurationTool {

   /**
    * Returned when the configuration was written, and also when the user rejects the certificate.
    */
   private static final int SUCCESS_EXIT_CODE = 0;

   private static final int ERROR_EXIT_CODE = 1;

   private static final String LS_URL_KEY = "ls.url";

   private static final String LS_THUMBPRINT_KEY = "ls.thumbprint";

   /**
    * Flag to determine whether the option came from command line or from
    * SSL error dialog
    */
   private static final String SAVE_THUMBPRINT = "save";

   /**
    * Guarded by the synchronized initializer. It is set only after initContext returns, so a
    * failed initialization is attempted again on the next call.
    */
   private static boolean _vmodlContextInitialized;

   static {
      // Initializes the VmomiSupport so that this process can make actual
      // remote calls on the api.
      initializeVmodlContextOnce();
   }

   public static void main(String[] args) throws Exception {
      // Fewer than two arguments prints usage and exits with 1. Arguments after the third are
      // ignored.
      if (args.length < 2) {
         System.err.println(
            VimServicesUtil.getLocalizedString("LookupServiceConfigurationTool.noArgument"));
         printUsage();
         System.exit(ERROR_EXIT_CODE);
      }

      String configFile = args[0];
      String lsUrl = args[1];
      // The third argument is either a thumbprint to trust or the word "save", which accepts
      // whatever certificate the server presents.
      String thumbprint = args.length > 2 ? args[2] : null;
      int result = processRequest(configFile, lsUrl, thumbprint);

      System.exit(result);
   }

   /**
    * Connects to the Lookup Service before anything is written, so an unreachable or rejected
    * service leaves the file untouched. On a certificate validation failure it asks whether to
    * accept, then retries with the thumbprint the server presented. Any other exception propagates
    * to main.
    */
   private static int processRequest(String configFile, String lsUrl,
         String thumbprint) throws Exception {
      try {
         SharedHttpConfigPool httpConfig =
            new SharedHttpConfigPool.Builder().maxConnections(500)
               .connectionTimeoutInMillis(20000).timeoutInMillis(120000)
               .build();

         URI uri = new URI(lsUrl);
         // Creating the service is the reachability and certificate check. The service object
         // itself is not kept.
         LookupServiceImpl.createLookupService(uri, thumbprint, httpConfig);
         saveClientConfig(configFile, uri, thumbprint);
      } catch (Exception error) {
         if (error.getCause() instanceof CertificateValidationException) {
            CertificateValidationException certificateValidationException =
               (CertificateValidationException) error.getCause();
            // A rejected certificate ends the run without writing the file.
            if (!handleSslError(lsUrl, thumbprint,
               certificateValidationException.getThumbprint())) {
               return SUCCESS_EXIT_CODE;
            }

            // The retry carries the server's thumbprint instead of "save". That thumbprint is what
            // ends up in the file, and a retry that fails the same way prompts again.
            return processRequest(configFile, lsUrl,
               certificateValidationException.getThumbprint());
         } else {
            throw error;
         }
      }

      System.out.println(VimServicesUtil.getLocalizedString(
                            "LookupServiceConfigurationTool.configure.success"));
      return SUCCESS_EXIT_CODE;
   }

   /**
    * Accepts without prompting when the option is "save" in any letter case. Otherwise only an
    * answer of "a" (any case) accepts.
    */
   private static boolean handleSslError(String lsUrl, String option,
         String thumbprint) {
      if (SAVE_THUMBPRINT.equalsIgnoreCase(option)) {
         return true;
      }

      String information = String.format(VimServicesUtil.getLocalizedString(
                                            "LookupServiceConfigurationTool.sslError"),
                                         lsUrl, thumbprint);
      System.out.println(information);
      Scanner in = new Scanner(System.in);
      try {
         String readLine = in.nextLine();
         if (readLine.toLowerCase().equals("a")) {
            return true;
         }
      } finally {
         // Closing this Scanner also closes System.in.
         in.close();
      }

      String rejectMessage = String.format(VimServicesUtil.getLocalizedString("LookupServiceConfigurationTool.certificateRejectError"),
                                           lsUrl);
      System.out.println(rejectMessage);
      return false;
   }

   private static void printUsage() {
      System.out.println(VimServicesUtil.getLocalizedString("LookupServiceConfigurationTool.usage"));
   }

   private static synchronized void initializeVmodlContextOnce() {
      if (_vmodlContextInitialized) {
         return;
      }
      VmodlContext.initContext(new String[] {"com.vmware.vim.binding.lookup"});
      _vmodlContextInitialized = true;
   }

   /**
    * Creates an empty file when none exists so that loading starts from no settings. createNewFile
    * throws IOException when the parent directory is missing.
    */
   private static Properties getClientConfig(String filePath)
         throws IOException {
      Properties config = new Properties();

      File clientConfigFile = new File(filePath);

      if (!clientConfigFile.exists()) {
         clientConfigFile.createNewFile();
      }
      FileInputStream clientConfigStream = null;

      try {
         clientConfigStream = new FileInputStream(filePath);
         config.load(clientConfigStream);
      } finally {
         try {
            if (clientConfigStream != null) {
               clientConfigStream.close();
            }
         } catch (Exception ex) {
            /* ignore, not much we can do */
         }
      }

      return config;
   }

   /**
    * Rewrites the whole file. Other keys are kept, but comments and key order are not, and
    * Properties.store adds a date comment line.
    */
   private static void saveClientConfig(String filePath, URI lsUri,
         String thumbprint) throws IOException {
      Properties config = getClientConfig(filePath);

      config.setProperty(LS_URL_KEY, lsUri.toString());

      // A real thumbprint is stored. Null, empty or "save" removes any earlier entry, so a
      // thumbprint for a previous URL does not linger.
      if (!StringUtil.isNullOrEmpty(thumbprint)
            && !SAVE_THUMBPRINT.equalsIgnoreCase(thumbprint)) {
         config.setProperty(LS_THUMBPRINT_KEY, thumbprint);
      } else {
         config.remove(LS_THUMBPRINT_KEY);
      }

      FileOutputStream clientConfigStream = null;

      try {
         // Opening the stream truncates the file at once, so a failure in store leaves it
         // incomplete.
         clientConfigStream = new FileOutputStream(filePath);
         config.store(clientConfigStream, null);
      } finally {
         try {
            if (clientConfigStream != null) {
               clientConfigStream.close();
            }
         } catch (Exception ex) {
            /* ignore, not much we can do */
         }
      }
   }
}
