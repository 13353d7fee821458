package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.os.WindowsShellFolderUtil;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;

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

public class MixedUtil {
   private static final String VIM_COMMONS_STRINGS = "VimCommons";
   /**
    * Runs during class initialization. VIM_COMMONS_STRINGS is a compile-time constant, so it is
    * already usable here despite field order.
    */
   public static String CLIENT_NAME = MixedUtil.getLocalizedString("client.productName");
   public static final String FILE_SEPARATOR = System.getProperty("file.separator");
   public static String IPV6_SCOPE_ID_SEPARATOR = "%";
   public static final String ALL_USERS_APP_DATA_FOLDER =
      SystemUtils.IS_OS_WINDOWS ? WindowsShellFolderUtil.getCommonAppDataFolder() : "/var/lib";
   
   public static String CLIENT_APP_DATA_FOLDER;   

   private static Log _logger = LogFactory.getLog(MixedUtil.class);   

   static {
      // VMWARE_CFG_DIR, when set, overrides the OS default. This block relies on FILE_SEPARATOR
      // and ALL_USERS_APP_DATA_FOLDER being initialized earlier in textual order.
      String cfgDir = System.getenv("VMWARE_CFG_DIR");
      if(cfgDir != null) {        
         CLIENT_APP_DATA_FOLDER = cfgDir + FILE_SEPARATOR + "vmware-psc-client";
      } else {
         if (SystemUtils.IS_OS_WINDOWS) {
            CLIENT_APP_DATA_FOLDER =
               MixedUtil.ALL_USERS_APP_DATA_FOLDER + "\\VMware\\vSphere Web Client";
         } else {
            CLIENT_APP_DATA_FOLDER =
               MixedUtil.ALL_USERS_APP_DATA_FOLDER + "/vmware/vsphere-client";
         }
      }
   }

   /**
    * Constructs MethodFault instance containing the request exception
    *
    * @param throwable
    */
   public static MethodFault getMethodFault(Throwable throwable) {
      if (throwable == null) {
         return null;
      }

      // An existing MethodFault is returned unwrapped, so this is idempotent for faults.
      if (throwable instanceof MethodFault) {
         return (MethodFault) throwable;
      }

      // The fault takes the message of the unwrapped cause, not of the wrapper. A RuntimeFault
      // cause is also recorded as the fault cause.
      Throwable cause = getVimException(throwable);

      MethodFault fault = new MethodFault();
      fault.setMessage(cause.getMessage());
      fault.initCause(cause);

      if (cause instanceof RuntimeFault) {
         RuntimeFault runtimeFault = (RuntimeFault) cause;
         fault.setFaultCause(runtimeFault);
      }

      return fault;
   }

   /**
    * Unwraps one InvocationTargetException level and returns a MethodFault target directly. A
    * NotAuthenticatedError one level below the cause replaces it. A resulting throwable that is not
    * an Exception is wrapped in an Exception carrying its message.
    */
   public static Exception getVimException(Throwable throwable) {
      if (throwable == null) {
         return null;
      }

      Throwable cause = throwable;
      if (throwable instanceof InvocationTargetException) {
         cause = throwable.getCause();
         if (cause instanceof MethodFault) {
            return (MethodFault) cause;
         }
      }

      Throwable innerCause = cause.getCause();
      if (innerCause instanceof NotAuthenticatedError) {
         cause = innerCause;
      }

      return cause instanceof Exception ? (Exception) cause : new Exception(cause.getMessage(), cause);
   }

   /**
    * Generates a fault for an invalid entity argument
    */
   public static MethodFault getInvalidEntityFault() {
      String key = "error.invalidEntityArgument";
      String message = MixedUtil.getLocalizedString(key);

      return getMethodFault(new IllegalArgumentException(message));
   }

   public static RuntimeFault getRuntimeFault(Exception ex) {
      RuntimeFault fault = new RuntimeFault();
      fault.setMessage(ex.getMessage());
      fault.initCause(ex);
      // The exception is kept both as the Java cause and as the vmodl fault cause.
      fault.setFaultCause(ex);
      return fault;
   }

   public static RuntimeFault getRuntimeFault(String message) {
      RuntimeFault fault = new RuntimeFault();
      fault.setMessage(message);
      return fault;
   }

   public static CompositeException constructCompositeException(
         List<Exception> exceptions) {
      // A null or empty list yields null rather than an empty composite.
      if (exceptions == null || exceptions.size() == 0) {
         return null;
      }

      List<Exception> exceptionList  = new ArrayList<Exception>();
      for (Exception ex : exceptions) {
         exceptionList.add(MixedUtil.getMethodFault(ex));
      }

      return new CompositeException(exceptionList);
   }

   public static CompositeException addToCompositeException(Exception origEx, List<Exception> newExs) {
      List<Exception> exceptionList = new ArrayList<Exception>();
      // An existing composite is flattened into the new one, so composites never nest. Its entries
      // are kept as they are, while the new ones are converted to MethodFaults. newExs must be
      // non-null.
      if (origEx instanceof CompositeException) {
         CompositeException compositeEx = (CompositeException)origEx;
         for (Exception ex : compositeEx.getExceptions()) {
            exceptionList.add(ex);
         }
      } else if (origEx != null) {
         exceptionList.add(origEx);
      }

      for (Exception ex : newExs) {
         exceptionList.add(MixedUtil.getMethodFault(ex));
      }

      return new CompositeException(exceptionList);
   }

   /**
    * Verifies that the session contains an SSO token.
    */
   public static void throwIfSessionNotAuthenticated() {
      SamlToken token = VimSessionUtil.getSsoToken();
      if (token != null) {
         return;
      }

      throw new NotAuthenticatedError();
   }

   /*
    * Creates a new error and throws it.
    *
    * @param cause The cause
    */
   public static void throwNotAuthenticatedError(Throwable cause) {
      throw newNotAuthenticatedError(cause);
   }

   /*
    * Creates a new error.
    *
    * @param cause The cause
    * @return The new error
    */
   public static NotAuthenticatedError newNotAuthenticatedError(Throwable cause) {
      NotAuthenticatedError error = null;
      if (cause != null) {
         error = new NotAuthenticatedError(cause);
      } else {
         error = new NotAuthenticatedError();
      }
      // Every creation is logged with its full stack trace, including when thrown via
      // throwNotAuthenticatedError.
      _logger.error(getStackTrace(error));
      return error;
   }

   /**
    * get stack trace string
    *
    * @param t
    */
   public static String getStackTrace(Throwable t) {
      ByteArrayOutputStream bos = null;
      PrintStream stream = null;

      try {
         bos = new ByteArrayOutputStream();
         stream = new PrintStream(bos);
         // t must be non-null. Failures while closing the in-memory streams are ignored.
         t.printStackTrace(stream);
         stream.flush();
         return bos.toString();

      } finally {
         try {
            if (bos != null) {
               bos.close();
            }

            if (stream != null) {
               stream.close();
            }
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Escape a specified string for special characters that should not be present in an entity name.
    * @param name - the entity name that should be escaped
    * @return the specified string - escaped for special characters.
    */
   public static String escapeVimEntityNameSpecialChars(final String name) {
      if (name == null) {
         return name;
      }

      // Replace % values for special characters that are potentially present in provisioned entity names
      return name.replaceAll("%", "%25").replaceAll("/", "%2f").replaceAll("\\\\", "%5c");
   }

   /**
    * Replace all escaped values (escaped with {@link MixedUtil#escapeVimEntityNameSpecialChars(String)}) for
    * all special characters with the original character.
    * For example %2f is replaced with the original forward slash (/) that was escaped.
    * @param name - the entity name that needs to be unescaped.
    * @return the unescaped entity name or the same value if the input was null.
    */
   public static String unescapeVimEntityNameSpecialChars(final String name) {
      if (name == null) {
         return name;
      }

      // Replace % values for special characters that are potentially present in provisioned entity names
      return name.replaceAll("%2f", "/").replaceAll("%2F", "/"). replaceAll("%5c", "\\\\").
         replaceAll("%5C", "\\\\").replaceAll("%25", "%");
   }


   public static String getLocalizedString(String key) {
      String localizedStr = ResourceUtil.getString(VIM_COMMONS_STRINGS, key,
         MixedUtil.class.getClassLoader());

      return localizedStr;
   }

   public static boolean isLocalhost(String ip) {
      // Exact string matching: ip must be non-null, and only these four spellings count as
      // loopback.
      return ip.equals("127.0.0.1") ||
         ip.equals("0:0:0:0:0:0:0:1") ||
         ip.equals("::1") ||
         ip.equals("localhost");
   }

   /**
    * Falls back to the local host address if the name does not resolve. Callers get "" when both
    * lookups fail or the result is a loopback address.
    */
   public static String resolveIpForHost(String host) {
      String ip = "";

      try {
         ip = InetAddress.getByName(host).getHostAddress();
      } catch (Exception e) {
         _logger.info("Host IP not resolvable by name. " + e.getMessage());
         try {
            ip = InetAddress.getLocalHost().getHostAddress();
         } catch (Exception e1) {
            _logger.info("Localhost IP not resolvable. " + e1.getMessage());
         }
      }

      if (isLocalhost(ip)) {
         _logger.info("Loopback address detected for localhost");
         ip = "";
      }
      return ip;
   }

   public static List<String> getAllLocalIPAddresses() throws SocketException {
      return getAllLocalIPAddresses(false);
   }

   public static List<String> getAllLocalIPAddresses(boolean allowIpv6UnscopedAddresses) throws SocketException {
      List<String> allIpAddress = new ArrayList<String>();
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements()) {
         NetworkInterface current = interfaces.nextElement();
         Enumeration<InetAddress> addresses = current.getInetAddresses();
         while (addresses.hasMoreElements()) {
            InetAddress address = addresses.nextElement();
            String hostAddress = address.getHostAddress();

            allIpAddress.add(hostAddress);

            // With the flag set, a scoped IPv6 address is listed twice. Example: "fe80::1%eth0"
            // also adds "fe80::1".
            if (allowIpv6UnscopedAddresses && address instanceof Inet6Address) {
               int indexOfPercentSign = hostAddress.indexOf(MixedUtil.IPV6_SCOPE_ID_SEPARATOR);
               if (indexOfPercentSign != -1) {
                  String unscopedAddress = hostAddress.substring(0, indexOfPercentSign);
                  allIpAddress.add(unscopedAddress);
               }
            }
         }
      }

      return allIpAddress;
   }
}
