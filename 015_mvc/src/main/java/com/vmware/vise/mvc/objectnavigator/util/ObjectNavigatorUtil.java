package com.vmware.vise.mvc.objectnavigator.util;

import com.vmware.vise.extensionfw.ExtensionInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Object navigator related utilities.
 */
public class ObjectNavigatorUtil {

   private static final Log _logger = LogFactory.getLog(
         ObjectNavigatorUtil.class);

   /**
    * Returns the root {@link ExtensionInfo} corresponding to the root object,
    * for which the related items tabs are currently populated.
    */
   public static ExtensionInfo getRootExtension(
         ExtensionInfo[][] navPaths) {
      ExtensionInfo rootExtensionInfo = null;
      // A null first path throws at rootPath.length; that and any other exception is logged and
      // null is returned.
      try {
         if (navPaths == null || navPaths.length == 0) {
            _logger.warn("No navigation extension path found");
            return null;
         }
         // Root extension of the first navigation path is the one corresponding
         // to the object for which the related items are currently populated.
         ExtensionInfo[] rootPath = navPaths[0];
         // An empty first path also yields null; later paths are never consulted.
         if(rootPath.length > 0) {
            rootExtensionInfo = rootPath[0];
         }
      } catch (Exception e){
         _logger.error("Error in querying the root extension id.", e);
      }
      return rootExtensionInfo;
   }
}
