package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.os.WindowsShellFolderUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.PeerVcConnectionError;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Static helpers for turning exceptions into VMODL faults, checking authentication, escaping
 * entity names and listing local addresses.
 */
public class MixedUtil {

   /**
    * Looked up once, when the class is loaded.
    */
   public static String CLIENT_NAME = I18nUtil.getLocalizedString("client.productName");
   public static final String FILE_SEPARATOR = System.getProperty("file.separator");
   public static final String ALL_USERS_APP_DATA_FOLDER =
      SystemUtils.IS_OS_WINDOWS ? WindowsShellFolderUtil.getCommonAppDataFolder() : "/var/lib";

   /** The client's data folder: under VMWARE_CFG_DIR when set, else the OS default. */
   public static String CLIENT_APP_DATA_FOLDER;

   static {
      String cfgDir = System.getenv("VMWARE_CFG_DIR");
      if (cfgDir != null) {
         CLIENT_APP_DATA_FOLDER = cfgDir + FILE_SEPARATOR + "vmware-psc-client";
      } else if (SystemUtils.IS_OS_WINDOWS) {
         CLIENT_APP_DATA_FOLDER = ALL_USERS_APP_DATA_FOLDER + "\\VMware\\vSphere Web Client";
      } else {
         CLIENT_APP_DATA_FOLDER = ALL_USERS_APP_DATA_FOLDER + "/vmware/vsphere-client";
      }
   }
   public static String IPV6_SCOPE_ID_SEPARATOR = "%";
   public static final String ATTR_NAME_INVOCATION_START = "#invocation.start#";

   private static Log _logger = LogFactory.getLog(MixedUtil.class);

   /**
    * @param key the message key
    * @return the localized string of the key
    */
   public static String getLocalizedString(String key) {
      return I18nUtil.getLocalizedString(key);
   }

   /**
    * Returns method fault from the given exception. It converts other throwable
    * to a MethodFault.
    *
    * @param throwable
    * @return MethodFault
    */
   public static MethodFault getMethodFault(Throwable throwable) {
      if (throwable == null) {
         return null;
      }

      // A MethodFault is returned unchanged. Anything else is wrapped in a new MethodFault that
      // carries the message of the unwrapped cause.
      if (throwable instanceof MethodFault) {
         return (MethodFault) throwable;
      }

      Throwable cause = getVimException(throwable);
      MethodFault methodFault = new MethodFault();
      methodFault.setMessage(cause.getMessage());
      methodFault.initCause(cause);

      // A RuntimeFault cause is also recorded as the fault cause, in addition to the Java cause
      // chain.
      if (cause instanceof RuntimeFault) {
         methodFault.setFaultCause(((RuntimeFault) cause));
      }

      return methodFault;
   }

   /**
    * Obtains the exception of interest from a given error (possibly
    * an insulator)
    * @param error the error
    * @return the best exception for the error
    */
   public static Exception getVimException(Throwable error) {
      if (error == null) {
         return null;
      }

      // Order matters: a MethodFault inside an InvocationTargetException is returned before any
      // connection check. Only a non-fault cause goes on to be classified.
      if (error instanceof InvocationTargetException) {
         Throwable fault = error.getCause();
         if (fault instanceof MethodFault) {
            return (MethodFault) fault;
         }

         // If we get an InvocationTargetException but the cause isn't
         // a MethodFault, we use the cause for further processing.
         error = fault;
      }

      // Socket and host-connect failures are replaced here by a connection or authentication error
      // when one can be derived.
      Throwable connectionError = newVcConnectionError(error);
      if (connectionError != null) {
         error = connectionError;
      }

      // Let's unwrap the root exception
      if (error.getCause() instanceof NotAuthenticatedError) {
         error = error.getCause();
      }

      // Errors and other non-Exception throwables are wrapped so the cast below holds.
      if (error != null && !(error instanceof Exception)) {
         _logger.warn("Not an instance of Exception. Will wrap in Exception.", error);
         error = new Exception(error.getMessage(), error);
      }

      return (Exception) error;
   }

   public static MethodFault getInvalidEntityFault() {
      String message = I18nUtil.getLocalizedString("error.invalidEntityArgument");
      return getMethodFault(new IllegalArgumentException(message));
   }

   public static RuntimeFault getRuntimeFault(Exception cause) {
      RuntimeFault runtimeFault = new RuntimeFault();
      runtimeFault.setMessage(cause.getMessage());
      runtimeFault.initCause(cause);
      runtimeFault.setFaultCause(cause);
      return runtimeFault;
   }

   public static RuntimeFault getRuntimeFault(String message) {
      RuntimeFault runtimeFault = new RuntimeFault();
      runtimeFault.setMessage(message);
      return runtimeFault;
   }

   public static CompositeException constructCompositeException(List<Exception> exceptions) {
      // Null or empty input gives null rather than an empty composite.
      if (exceptions == null || exceptions.size() == 0) {
         return null;
      }

      List<Exception> faults = new ArrayList<Exception>();
      for (Exception ex : exceptions) {
         faults.add(getMethodFault(ex));
      }
      return new CompositeException(faults);
   }

   public static CompositeException addToCompositeException(Exception compException,
         List<Exception> exceptions) {
      List<Exception> fullList = new ArrayList<Exception>();

      // An existing composite is flattened one level and its members are kept as they are. Only
      // the new exceptions are converted to MethodFaults, and the list must not be null.
      if (compException instanceof CompositeException) {
         Exception[] multipleExceptions = ((CompositeException) compException).getExceptions().toArray(new Exception[0]);
         for (Exception e : multipleExceptions) {
            fullList.add(e);
         }
      } else if (compException != null) {
         fullList.add(compException);
      }

      for (Exception innerException : exceptions) {
         fullList.add(getMethodFault(innerException));
      }
      return new CompositeException(fullList);
   }

   public static void throwIfSessionNotAuthenticated() {
      // 1. No SSO token? check the registry
      if (AuthSessionUtil.getSsoToken() == null) {
         // 2. are there any startup linked groups in the reg?
         LinkedVcGroupRegistry linkedVcGroupRegistry = VimSessionUtil.getLinkedVcGroupRegistry();
         // Passes when an SSO token exists, or without one when the registry has at least one
         // startup linked group. Otherwise it logs the hashed session id and throws.
         LinkedVcGroup[] linkedGroups = null;
         if (linkedVcGroupRegistry != null) {
            linkedGroups = linkedVcGroupRegistry.getUtils().getStartupLinkedVcGroups();
         }

         if (linkedGroups == null || linkedGroups.length == 0) {
            // no auth info found, throw error
            _logger.warn("Session not authenticated: " + SessionUtil.getHashedSessionId());
            throw new NotAuthenticatedError();
         }
      }
      return;
   }

   /**
    * Throws NotAuthenticatedError with optional cause.
    * @param cause
    */
   public static void throwNotAuthenticatedError(Throwable cause) {
      throw newNotAuthenticatedError(cause);
   }

   /**
    * Returns not authenticated faults along with trace in the log message if cause is not null.
    *
    * @param cause
    * @return
    */
   public static NotAuthenticatedError newNotAuthenticatedError(Throwable cause) {
      // The stack trace is logged when the error is built, so throwNotAuthenticatedError logs it
      // too.
      NotAuthenticatedError naError;
      if (cause != null) {
         naError = new NotAuthenticatedError(cause);
      } else {
         naError = new NotAuthenticatedError();
      }

      _logger.error(getStackTrace(naError));
      return naError;
   }

   /**
    * Writes into memory. Failures while closing the streams are ignored, so they never replace the
    * returned text.
    */
   public static String getStackTrace(Throwable throwable) {
      ByteArrayOutputStream baos = null;
      PrintStream printStream = null;
      try {
         baos = new ByteArrayOutputStream();
         printStream = new PrintStream(baos);
         throwable.printStackTrace(printStream);
         printStream.flush();
         return baos.toString();
      } finally {
         try {
            if (baos != null) {
               baos.close();
            }
            if (printStream != null) {
               printStream.close();
            }
         } catch (Exception ex) {
            // silent fail
         }
      }
   }

   /**
    * Returns the CustomFieldManager object associated with the specified vCenter service.
    *
    * @param serviceInstance a moref whose ServerGuid identifies the vCenter service; can be null,
    * in which case the service is looked up with a null ServerGuid
    * @return the CustomFieldsManager object or null if not found
    */
   public static CustomFieldsManager getCustomFieldManager(ManagedObjectReference serviceInstance) {
      CustomFieldsManager cfManager = null;

      // A null moref looks up the service with a null server GUID.
      VcService vcService = VimSessionUtil.getService(serviceInstance == null ? null : serviceInstance.getServerGuid());
      if (vcService == null) {
         return null;
      }

      // Any lookup failure is logged and becomes null, the same result as a missing service or
      // manager. The manager is resolved through the current HTTP session.
      try {
         ServiceInstanceContent content = vcService.getServiceInstanceContent();
         if (content == null || content.customFieldsManager == null) {
            return null;
         }

         ManagedObjectReference customManagerMoRef = content.customFieldsManager;
         cfManager =
               (CustomFieldsManager) ManagedObjectUtil.getManagedObject(customManagerMoRef);
      } catch (Exception ex) {
         _logger.error("Error when try to get the custom fields manager object", ex);
      }

      return cfManager;
   }
   /*
    * Escapes any "/", "\" or "%" characters in the entity name.
    *
    * escape format = %hexvalue
    */
   public static String escapeVimEntityNameSpecialChars(String value) {
      // Order matters: "%" is escaped first so the "%" of the later escapes is not escaped again.
      // Example: "a/b%" becomes "a%2fb%25".
      if (value == null) {
         return value;
      }
      return value.replaceAll("%", "%25").replaceAll("/", "%2f").replaceAll("\\\\", "%5c");
   }

   public static String unescapeVimEntityNameSpecialChars(String value) {
      if (value == null) {
         return value;
      }
      // "%25" is decoded last so nothing is decoded twice: "%252f" becomes "%2f", not "/". Both
      // hex cases are accepted, and "\\\\" in the replacement stands for one backslash.
      return value.replaceAll("%2f", "/")
            .replaceAll("%2F", "/")
            .replaceAll("%5c", "\\\\")
            .replaceAll("%5C", "\\\\")
            .replaceAll("%25", "%");
   }

   /**
    * Matches exact strings only, so other 127.x addresses are not recognized and a null address
    * throws. Both IPv6 forms are listed because getHostAddress returns the long form.
    */
   public static boolean isLocalhost(String address) {
      return address.equals("127.0.0.1") || address.equals("0:0:0:0:0:0:0:1") ||
             address.equals("::1") || address.equals("localhost");
   }

   /**
    * Resolves the IP address for a host name, falling back to the local host address.
    * @param hostname
    * @return resolved IP address or empty string if unresolvable or a loopback address
    */
   public static String resolveIpForHost(String hostname) {
      String ip;
      try {
         // If the name cannot be resolved, the local host address is used. If that also fails, the
         // result is "".
         ip = InetAddress.getByName(hostname).getHostAddress();
      } catch (Exception e) {
         _logger.info("Host IP not resolvable by name. " + e.getMessage());
         // Fall back to the local host address
         try {
            ip = InetAddress.getLocalHost().getHostAddress();
         } catch (Exception e2) {
            _logger.info("Localhost IP not resolvable. " + e2.getMessage());
            ip = "";
         }
      }

      // A loopback result is also turned into "", so "" covers both failure and loopback.
      if (isLocalhost(ip)) {
         _logger.info("Loopback address detected for localhost");
         ip = "";
      }
      return ip;
   }

   /**
    * List of IPv4 and IPv6 of all local network interfaces
    *
    * @return
    * @throws SocketException
    */
   public static List<String> getAllLocalIPAddresses() throws SocketException {
      return getAllLocalIPAddresses(false);
   }

   /**
    * List of IPv4 and IPv6 of all local network interfaces
    *
    * @param includeWithoutScopeId
    *           boolean value if a string representation of IPv6 address without
    *           scope id should be added.
    * @return
    * @throws SocketException
    */
   public static List<String> getAllLocalIPAddresses(boolean includeWithoutScopeId)
         throws SocketException {
      List<String> ipAddresses = new ArrayList<String>();

      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements()) {
         NetworkInterface networkInterface = interfaces.nextElement();
         Enumeration<InetAddress> nInterfaceChildren =
               networkInterface.getInetAddresses();
         while (nInterfaceChildren.hasMoreElements()) {
            InetAddress inetAddress = nInterfaceChildren.nextElement();
            String currentIpDotNotation = inetAddress.getHostAddress();
            ipAddresses.add(currentIpDotNotation);
            // With the flag set, an IPv6 address with a scope id is also added without it, so
            // "fe80::1%eth0" adds "fe80::1" after it. The scoped form is always kept.
            if (includeWithoutScopeId && inetAddress instanceof Inet6Address) {
               // test if it contains '%' separator
               int indexOfPrefixSymbol2 = currentIpDotNotation.indexOf(IPV6_SCOPE_ID_SEPARATOR);
               if (indexOfPrefixSymbol2 != -1) {
                  // add without scope id
                  String currentIPWithoutScopeId =
                        currentIpDotNotation.substring(0, indexOfPrefixSymbol2);
                  ipAddresses.add(currentIPWithoutScopeId);
               }
            }
         }
      }

      return ipAddresses;
   }

   private static Exception newVcConnectionError(Throwable e) {
      // Only SocketException or HttpHostConnectException, directly or as the immediate cause, is
      // treated as a possible connection failure.
      if (!(e instanceof SocketException) && !(e instanceof HttpHostConnectException) &&
            ((e.getCause() == null) ||
             (!(e.getCause() instanceof SocketException) && !(e.getCause() instanceof HttpHostConnectException)))) {
         return null;
      }

      // Without an HTTP session the connection error -- if this is one -- can't be
      // handled, so we leave it as-is.
      if (SessionUtil.getHttpSession() == null) {
         _logger.debug("No session; cannot determine if this is a VC connection error", e);
         return null;
      }

      // The failing service is found by searching this message for each known service URL, so a
      // message without text cannot be matched.
      String errorMsg = e.getMessage();

      if (StringUtil.isNullOrWhitespace(errorMsg)) {
         _logger.warn("The exception contains no error message, therefore we can't extract the service URL", e);
         return null;
      }

      LinkedVcGroupRegistry lRegistry = VimSessionUtil.getLinkedVcGroupRegistry();

      if (lRegistry == null) {
         // No registry -- there's nothing we can do about a broken connection.
         return new NotAuthenticatedError(e);
      }

      LinkedVcGroup[] lgroups = lRegistry.getLinkedVcGroups();

      // With no groups there is no service to match, so the original error is kept.
      if (lgroups == null || lgroups.length == 0) {
         return null;
      }

      // The first service whose URL appears in the message wins.
      for (LinkedVcGroup lgroup : lgroups) {
         for (VcService service : lgroup.getVcServices()) {
            String serviceUrl = VcServiceUtil.getServiceUrl(service);
            if (errorMsg.contains(serviceUrl)) {
               return new PeerVcConnectionError(serviceUrl, e);
            }
         }
      }

      return null;
   }
}
