package com.vmware.vise.util.os;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Utility to access Windows registry using java.util.prefs.Preferences class
 *  
 *  This approach doesn't leave any files or subkeys in the registry
 */
public class WindowsRegistryUtils {
 
   /**
    * The same read access mask is passed for both int arguments of openKey.
    */
   private static final Integer KEY_READ = new Integer(0x20019);
   private static final Log _logger = LogFactory.getLog(WindowsRegistryUtils.class);
   
   public static final String SHELL_FOLDERS_REGISTRY_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
   public static final String COMMON_APP_DATA = "Common AppData";
   
   /**
    * Get system registry value for specified key and value name 
    * 
    * @param key
    * @param valueName
    * @return String value if such exists, null otherwise
    */
   public static String getSystemValue (String key, String valueName) {
      
      return getValue(true, key, valueName);
   }
   
   /**
    * Get registry value for specified key and value name depending on system or user registry
    * Single key (with no subkeys) path can be passed into key parameter
    * 
    * @param system - true for system registry, otherwise user registry is used
    * @param key
    * @param valueName
    * @return String value  
    */
   public static String getValue (boolean system, String key, String valueName) {
      
      _logger.debug("Retrieving registry value: " + key + "\\" + valueName);
      
      String valueStr = null;
      
      // On Windows, systemRoot is backed by HKEY_LOCAL_MACHINE and userRoot by HKEY_CURRENT_USER.
      Preferences userRoot = system ? Preferences.systemRoot() : Preferences.userRoot();
      try {
         // These calls reach private methods of the platform Preferences class by reflection.
         // Where those methods do not exist, NoSuchMethodException is caught below and null is
         // returned.
         int handle = callOpenKey(key, userRoot);
         valueStr = callWindowsRegQueryValueEx(handle, valueName, userRoot);
         callCloseKey(handle, userRoot);
      } catch (Exception e) {
         // Any failure, including registry errors wrapped in InvocationTargetException, is only
         // logged, and the method returns null.
         _logger.error(e);
      }
      
      return valueStr;
   }

   private static int callOpenKey(String key, Preferences userRoot) throws SecurityException,
            NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
      // getDeclaredMethod is used on the runtime class because the methods are private there.
      // setAccessible is required before invoke.
      Method openKey = userRoot.getClass().getDeclaredMethod("openKey", byte[].class, int.class,
               int.class);
      openKey.setAccessible(true);
      int handle = (Integer) openKey.invoke(userRoot, stringToByteArray(key), KEY_READ, KEY_READ);
      return handle;
   }

   private static String callWindowsRegQueryValueEx(int handle, String valueName, Preferences userRoot) throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      Method windowsRegQueryValueEx = userRoot.getClass().getDeclaredMethod("WindowsRegQueryValueEx", int.class, byte[].class);
      windowsRegQueryValueEx.setAccessible(true);
      
      byte[] valb = (byte[]) windowsRegQueryValueEx.invoke(userRoot, handle, stringToByteArray(valueName));
      
      // The bytes are decoded with the default charset. trim() also removes the trailing NUL
      // terminator, because '\0' is below ' '.
      return (valb != null ? new String(valb).trim() : null); 
   }

   private static void callCloseKey(int handle, Preferences userRoot) throws SecurityException,
            NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
      Method closeKey = userRoot.getClass().getDeclaredMethod("closeKey", int.class);
      closeKey.setAccessible(true);
      closeKey.invoke(userRoot, handle);
   }

   /**
    * The native call expects a NUL-terminated byte string. Each char keeps only its low 8 bits, so
    * "ab" becomes {97, 98, 0}.
    */
   private static byte[] stringToByteArray(String s) {
      byte[] b = new byte[s.length() + 1];
      for (int i = 0; i < s.length(); i++)
         b[i] = (byte) s.charAt(i);
      b[s.length()] = 0;
      return b;
   }
}
