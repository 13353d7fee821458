package com.vmware.vise.util.common;

import java.io.File;

/**
 * Folders of the installation the server runs in.
 */
public final class Environment {

   /**
    * System property naming the folder where the client application keeps its
    * settings and data (webclient.properties among them).
    */
   public static final String CLIENT_APP_DATA_FOLDER_PROPERTY = "clientAppDataFolder";

   private Environment() {
   }

   /**
    * @return the client application data folder: the system property
    *    {@value #CLIENT_APP_DATA_FOLDER_PROPERTY} when set, else the folder
    *    <code>clientAppData</code> in the working directory
    */
   public static String clientAppDataFolder() {
      String folder = System.getProperty(CLIENT_APP_DATA_FOLDER_PROPERTY);
      if (folder == null || folder.isEmpty()) {
         folder = new File("clientAppData").getAbsolutePath();
      }
      return folder;
   }

   /**
    * @return the separator of path names on this system
    */
   public static String fileSeparator() {
      return File.separator;
   }
}
