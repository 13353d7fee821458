/*
 * Turns an object id into a filter context and collects extension objects for every point that an
 * extension hosts. getFilterContext resolves the id and puts the object, in a one-element array,
 * under "contextObjects", or returns null. getHostedExtensionObjectsByExtensionId builds that
 * context once, reuses it for each hosted point and joins the results.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtensionServiceUtil {
   private static final Log _logger = LogFactory.getLog(ExtensionServiceUtil.class);

   public static Map<String, Object> getFilterContext(
         ObjectReferenceService objectReferenceService, String objectId) {

      Object object = null;
      // A null objectId skips the lookup, so the context comes out null.
      if (objectId != null) {
         object = objectReferenceService.getReference(objectId, true);
      }

      Map<String, Object> filterContext = null;

      // If the lookup yields null, null is returned rather than an empty map.
      if (object != null) {
         filterContext = new HashMap<String, Object>();

         Object[] contextObjects = {object};
         filterContext.put("contextObjects", contextObjects);
      }

      return filterContext;
   }

   /**
    * Get hosted point extension objects for a given extension Id
    *
    * @param extensionId the extension id
    * @return The hosted point extension objects
    */
   public static <T> List<T> getHostedExtensionObjectsByExtensionId(
         ExtensionService extensionService, String extensionId,
         ObjectReferenceService objectReferenceService, String objectId)
         throws Exception {

      ExtensionInfo extInfo = extensionService.getExtensionInfo(extensionId);

      // Null or empty hosted point ids return a new empty list before any object is resolved.
      if (extInfo.getHostedPointsIds() == null
            || extInfo.getHostedPointsIds().length == 0) {
         return new ArrayList<T>();
      }

      // Get filterContext
      Map<String, Object> filterCtx =
         ExtensionServiceUtil.getFilterContext(objectReferenceService, objectId);

      List<T> result = new ArrayList<T>();
      // Results follow the order of the hosted point ids; for example, points returning 2 and 3
      // objects give 5, with any duplicates kept.
      for (String pointId : extInfo.getHostedPointsIds()) {
         List<T> extensions =
            extensionService.<T>getExtensionObjects(pointId, filterCtx, true);
         result.addAll(extensions);
      }
      return result;
   }
}
