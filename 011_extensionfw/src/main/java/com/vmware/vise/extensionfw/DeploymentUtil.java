package com.vmware.vise.extensionfw;

import com.vmware.vise.util.StringUtil;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A utility to check whether plugin packages deployment is finished.
 *
 */
public class DeploymentUtil {
   private static final String STATUS_FILE_NAME = ".started";
   private static final String VIRGO_DIR = "org.eclipse.virgo.kernel.home";
   private static final String TOMCAT_DIR = "user.dir";

   private static final Log _log = LogFactory.getLog(DeploymentUtil.class);

   /**
    * Get status file which indicated a platform startup is finished and all
    * plugin packages are successfully deployed.
    */
   public static File getStatusFile() {
      // The Virgo home property wins; user.dir is used only when it is null or empty.
      String rootDir = System.getProperty(VIRGO_DIR); // Virgo
      if (StringUtil.isNullOrEmpty(rootDir)) {
         rootDir = System.getProperty(TOMCAT_DIR); // Tomcat
      }
      // If rootDir is still null, new File throws; the error is logged and null is returned.
      try {
         // .started file is put in the parent of the root directory
         File rootDirFile = new File(rootDir);
         // The status file sits in the parent of the root directory, so root /opt/app/server gives
         // /opt/app/.started.
         File deployedDir = rootDirFile.getParentFile();
         return new File(deployedDir, STATUS_FILE_NAME);
      } catch (Exception e) {
         _log.error("Error when looking up .started file: ", e);
      }
      return null;
   }

   /**
    * Is all packages deployed successfully.
    */
   public static boolean allPackagesDeployed() {
      File statusFile = getStatusFile();
      if (statusFile == null) {
         return false;
      }
      // Only existence is checked; the file's contents are never read.
      return statusFile.exists();
   }
}
