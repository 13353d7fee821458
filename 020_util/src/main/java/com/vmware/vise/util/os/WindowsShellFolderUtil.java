package com.vmware.vise.util.os;

import com.vmware.vise.util.StringUtil;

/**
 * The helper class for the operations with shell folders.
  */
public class WindowsShellFolderUtil {
   
   /* pointer to common app data folder */
   private static String _commonAppDataFolder = null;
   
   /**
    * Reads and returns common app data folder, e.g. C:\Documents and Settings\All Users\Application Data
    * 
    * @return common app data folder
    */
   public static String getCommonAppDataFolder() {

      // A non-empty value is cached. A null or empty result is not cached, so the lookup is
      // repeated on the next call.
      if (!StringUtil.isNullOrEmpty(_commonAppDataFolder)) {
         return _commonAppDataFolder;
      }

      // The PROGRAMDATA environment variable takes precedence over the registry.
      String progdata = System.getenv("PROGRAMDATA");
      if (!StringUtil.isNullOrEmpty(progdata)) {
         _commonAppDataFolder = progdata;
         return _commonAppDataFolder;
      }

      // This may be null if the registry lookup fails. Callers must handle that case.
      _commonAppDataFolder = WindowsRegistryUtils.getSystemValue(
            WindowsRegistryUtils.SHELL_FOLDERS_REGISTRY_PATH,
            WindowsRegistryUtils.COMMON_APP_DATA);

      return _commonAppDataFolder;
   }
}
