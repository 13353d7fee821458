/*
 * Registers one vSphere client plugin endpoint for a PSC host in the lookup service's LDAP
 * storage, replacing any earlier registration with the same id. main parses and validates the
 * command line, sets up LdapStorage, loads the host certificate, then deletes and re-creates the
 * service entry. The create spec is assembled from the inside out: createURI fills the host and
 * port into the URL template, createServiceEndpoint wraps it with the certificate, and
 * createNewLookupService adds the owner and the version. The version is read once, during class
 * initialization, into a static field.
 */
package com.vmware.psc.lsconfigurator;

import com.vmware.vim.lookup.EndpointProtocol;
import com.vmware.vim.lookup.ServiceRegistrationTypes;
import com.vmware.vim.lookup.impl.LdapStorage;
import com.vmware.vim.lookup.impl.ServerConfiguration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.conn.util.InetAddressUtils;

public class LsConfigurator {

   public static void main(String[] args)
   {
      InstallerArgs installerArgs = parseCommandLine(args);

      validateArgs(installerArgs);

      try {
         ServerConfiguration serverConfig = ServerConfiguration.getInstance();
         LdapStorage ls = new LdapStorage(serverConfig);
         // Bootstrap data is initialized with the admin group name before the base DN is read to
         // derive the owner id and before any delete or create call.
         ls.initBootstrapData(CONFIG_ADMIN_GROUP);
         String adminUserName = LdapStorage.getAdminUserNameFromDN(serverConfig.getLdapBaseDN());

         X509Certificate cert = loadCertificate(installerArgs._certPath, SSL_CERT_TYPE);
         String hostName = installerArgs._hostName;
         int httpPort = installerArgs._httpPort;
         // --host-name is required by validateArgs. For host vc01 it is "psc_vc01".
         String serviceId = SERVICE_ID + "_" + hostName;
         // Deleting first lets the program be re-run for the same host, because the following
         // create uses the same service id.
         deleteExistingEndpoint(ls, serviceId);
         ls.create(serviceId, createNewLookupService(adminUserName, cert, hostName, httpPort));
      } catch (Exception e) {
         System.err.println("Failed to clean up the existing psc-remote-extension endpoint: " + e);
         e.printStackTrace(System.err);
      }

      // Parse and validation errors are thrown before the try block, so they end the run as
      // uncaught exceptions. Registration errors are only printed, and the process still exits
      // with status 0.
      System.exit(0);
   }

   private static void deleteExistingEndpoint(LdapStorage ls, String serviceId) {
      // delete the endpoint if it already exists
      try {
         // A null second argument is passed straight to delete. Any exception is swallowed, so an
         // absent entry does not stop the create that follows.
         ls.delete(serviceId, null);
      } catch (Exception e) {
         // the endpoint may not exist; ignore
      }
   }

   /**
    * The node id is set to null. The owner is the admin user derived from the LDAP base DN, and
    * the version comes from the static field filled by getServiceVersion.
    */
   private static ServiceRegistrationTypes.CreateSpec createNewLookupService(String adminUserName,
         X509Certificate cert,
         String hostName, int httpsPort) throws Exception {
      ServiceRegistrationTypes.CreateSpec.Builder builder = new ServiceRegistrationTypes.CreateSpec.Builder();
      builder.setNodeId(null);
      builder.setServiceVersion(version);
      builder.setServiceEndpoints(createServiceEndpointList(cert, hostName, httpsPort));
      builder.setOwnerId(adminUserName);
      builder.setServiceProduct(SERVICE_PRODUCT);
      builder.setServiceType(SERVICE_TYPE);
      return builder.create();
   }

   /**
    * Builds one endpoint whose URL comes from createURI and whose SSL trust is the given
    * certificate.
    */
   private static ServiceRegistrationTypes.Endpoint createServiceEndpoint(String endpoint,
         String protocol,
         String type,
         X509Certificate cert,
         String hostName, int httpsPort) throws Exception {
      ServiceRegistrationTypes.Endpoint.Builder builder = new ServiceRegistrationTypes.Endpoint.Builder();
      builder.setUrl(createURI(endpoint,
            hostName,
            httpsPort));
      builder.setType(type);
      builder.setProtocol(protocol);
      // The trust list holds a single entry: the certificate's encoded bytes as one Base64 string.
      builder.setSslTrust(Arrays.asList(Base64.encodeBase64String(cert.getEncoded())));
      return builder.create();
   }

   /**
    * The list returned here holds exactly one endpoint, built from the fixed URI template and
    * type.
    */
   private static List<ServiceRegistrationTypes.Endpoint> createServiceEndpointList(X509Certificate cert,
         String hostName, int httpsPort) throws Exception {
      List<ServiceRegistrationTypes.Endpoint> endpointList = new ArrayList<ServiceRegistrationTypes.Endpoint>();

      endpointList.add(createServiceEndpoint(ENDPOINT_URI,
            EndpointProtocol.http.toString(),
            ENDPOINT_TYPE,
            cert,
            hostName,
            httpsPort));
      return endpointList;
   }

   /**
    * Replaces the first "<HostIP>" token with the host, adding a port suffix when needed. A
    * template without the token is passed to URI.create unchanged.
    */
   private static URI createURI(String endpoint, String hostName, int httpsPort)
         throws URISyntaxException {

      final String hostIPString = "<HostIP>";
      int hostIPTokenIndex = endpoint.indexOf(hostIPString);
      if (hostIPTokenIndex != -1) {
         String leftSubString = endpoint.substring(0, hostIPTokenIndex);
         String rightSubString = endpoint
               .substring(hostIPTokenIndex + hostIPString.length());
         boolean isIPv6 = InetAddressUtils.isIPv6Address(hostName);
         if (isIPv6) {
            hostName = "[" + hostName + "]";
         }
         // Don't add the port number if the httpsPort argument is 443 or 80,
         // just add the host name
         String httpsPortString = "";
         if (httpsPort != DEFAULT_HTTPS_PORT && httpsPort != DEFAULT_HTTP_PORT) {
            httpsPortString = String.format(":%d", httpsPort);
         }
         endpoint = leftSubString + hostName + httpsPortString + rightSubString;
      }

      return URI.create(endpoint);
   }

   /**
    * Reads a single certificate of the given type from the file. A missing file becomes
    * IllegalArgumentException, and an unparsable certificate becomes IllegalStateException.
    */
   private static X509Certificate loadCertificate(String certFile, String sslCertType) {
      FileInputStream entryCertStream = null;

      CertificateFactory certFactory = null;
      X509Certificate cert = null;
      try {
         entryCertStream = new FileInputStream(certFile);
         certFactory = CertificateFactory.getInstance(sslCertType);
         cert = (X509Certificate) certFactory.generateCertificate(entryCertStream);
      } catch (CertificateException e) {
         throw new IllegalStateException("Error while retrieving the certificate", e);
      } catch (FileNotFoundException e) {
         throw new IllegalArgumentException(String
               .format("Certificate file '%s' was not found", certFile));
      } finally {
         if (certFactory == null) {
            throw new IllegalArgumentException("Entry certificate file " + certFile + " not found");
         } else {
            try {
               entryCertStream.close();
            } catch (IOException e) {
               // ignore close failure
            }
         }
      }

      return cert;

   }

   /**
    * Works as a small state machine: each recognized flag switches the mode, and the next argument
    * is taken as that flag's value before the mode returns to open. A repeated flag keeps its last
    * value. A flag given as the final argument has no value, and the loop ends without storing
    * anything for it.
    */
   private static InstallerArgs parseCommandLine(String[] args)
   {
      InstallerArgs installerArgs = new InstallerArgs();
      ParseMode mode = ParseMode.PARSE_MODE_OPEN;

      for (String arg : args) {
         switch (mode) {
         case PARSE_MODE_OPEN:
            if (arg.equals("--cert-path")) {
               mode = ParseMode.PARSE_MODE_CERT_PATH;
            } else if (arg.equals("--http-port")) {
               mode = ParseMode.PARSE_MODE_HTTP_PORT;
            } else if (arg.equals("--host-name")) {
               mode = ParseMode.PARSE_MODE_HOST_NAME;
            } else {
               throw new IllegalArgumentException(String.format("Error : unrecognized argument - %s", arg));
            }
            break;

         case PARSE_MODE_HTTP_PORT:
            // A value that is not a number throws NumberFormatException here, before validateArgs
            // runs.
            installerArgs._httpPort = Integer.parseInt(arg);
            mode = ParseMode.PARSE_MODE_OPEN;
            break;

         case PARSE_MODE_HOST_NAME:
            installerArgs._hostName = arg;
            mode = ParseMode.PARSE_MODE_OPEN;
            break;

         case PARSE_MODE_CERT_PATH:
            installerArgs._certPath = arg;
            mode = ParseMode.PARSE_MODE_OPEN;
            break;

         default:
            throw new IllegalArgumentException(String.format("Error : unrecognized argument - %s", arg));
         }
      }

      return installerArgs;
   }

   /**
    * Builds major.minor.rev.build from a classpath properties resource. If the resource is
    * missing, getResourceAsStream returns null and load throws; that exception, or any other,
    * falls back to the default version. A missing key appears as the text "null" in its slot.
    */
   private static String getServiceVersion()
   {
      try {
         InputStream mavenStream = LsConfigurator.class.getClassLoader().getResourceAsStream("mavenBuild.properties");
         Properties prop = new Properties();
         prop.load(mavenStream);
         String major = prop.getProperty("PRODUCT_MAJOR_NUMBER");
         String minor = prop.getProperty("PRODUCT_MINOR_NUMBER");
         String rev = prop.getProperty("PRODUCT_REV_NUMBER");
         String build = prop.getProperty("BUILD_NUMBER");
         mavenStream.close();
         return major + VERSION_SEPARATOR +
               minor + VERSION_SEPARATOR + rev + VERSION_SEPARATOR + build;
      } catch (Exception e) {
         return DEFAULT_VERSION;
      }
   }

   /**
    * Fields left unset keep the defaults from InstallerArgs. Certificate path and host name have
    * no default, so omitting either fails here.
    */
   private static void validateArgs(InstallerArgs installerArgs) throws IllegalArgumentException
   {
      if (!isValidString(installerArgs._certPath)) {
         throw new IllegalArgumentException("Error : Invalid certificate path specified.");
      }
      if (!isValidString(installerArgs._hostName)) {
         throw new IllegalArgumentException("Error : Invalid host name specified.");
      }
      // Only negative ports are rejected. Zero passes, and values above 65535 are not checked.
      if (installerArgs._httpPort < 0) {
         throw new IllegalArgumentException(String.format("Error : Invalid HTTP port [%d] specified.", installerArgs._httpPort));
      }
      if (installerArgs._httpsPort < 0) {
         throw new IllegalArgumentException(String.format("Error : Invalid HTTPS port [%d] specified.", installerArgs._httpsPort));
      }
   }

   /**
    * Rejects null, empty and whitespace-only strings. Leading or trailing spaces in an otherwise
    * valid value are not trimmed from the stored value.
    */
   private static boolean isValidString(String str)
   {
      return str != null && str.trim().length() > 0;
   }

   /**
    * OPEN expects a flag; each other mode expects the value of the flag just seen.
    */
   private enum ParseMode {
      PARSE_MODE_OPEN,
      PARSE_MODE_CERT_PATH,
      PARSE_MODE_HTTP_PORT,
      PARSE_MODE_HOST_NAME;
   }

   /**
    * Mutable holder filled by parseCommandLine and checked by validateArgs.
    */
   private static class InstallerArgs {
      public String _certPath;
      public int _httpPort;
      public int _httpsPort;
      public String _hostName;

      public InstallerArgs()
      {
         _certPath = null;
         // When --http-port is not given, the port is 80. createURI then leaves the port out of
         // the URL.
         _httpPort = DEFAULT_HTTP_PORT;
         _httpsPort = DEFAULT_HTTPS_PORT;
         _hostName = null;
      }
   }

   private static final String CONFIG_ADMIN_GROUP = "Administrators";
   private static final int DEFAULT_HTTPS_PORT = 443;
   private static final int DEFAULT_HTTP_PORT = 80;
   private static final String SSL_CERT_TYPE = "X.509";

   /**
    * "<HostIP>" is the token that createURI replaces with the host and optional port.
    */
   private static final String ENDPOINT_URI = "https://<HostIP>/psc/psc-remote-plugin.xml";
   private static final String ENDPOINT_TYPE = "com.vmware.cis.vsphereclient.plugin.remote";
   private static final String SERVICE_ID = "psc";
   private static final String SERVICE_PRODUCT = "psc";
   private static final String SERVICE_TYPE = "psc-vsphere-client-plugin";
   private static final String VERSION_SEPARATOR = ".";
   private static final String DEFAULT_VERSION = "6.5.0.0";
   /**
    * Assigned once during class initialization, so the properties resource is read a single time
    * per run.
    */
   private static final String version = getServiceVersion();

}
