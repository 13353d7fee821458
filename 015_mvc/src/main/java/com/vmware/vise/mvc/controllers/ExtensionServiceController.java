package com.vmware.vise.mvc.controllers;

import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.extensionfw.CombinedExtensionPointInfo;
import com.vmware.vise.extensionfw.ExtensionService;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Serves extension point data as JSON. Exceptions from the handlers are left to the inherited
 * ExceptionHandler.
 */
@Controller
public class ExtensionServiceController extends ExceptionHandler {

   private final ExtensionService _extensionService;
   private final ObjectReferenceService _objRefService;

   @Autowired
   public ExtensionServiceController(ExtensionService extensionService,
         @Qualifier("objectReferenceService") ObjectReferenceService objectReferenceService) {
      _extensionService = extensionService;
      _objRefService = objectReferenceService;
   }

   /**
    * The point extension objects as a JSON array string
    *
    * @param pointExtensionId The extension point id to return extension objects for
    * @param objectId The Id of target context objects for the filter context
    * @return The point extension objects as a JSON array string
    */
   @RequestMapping(value = "/extensions/{pointId}/{objectId:.*}", method = RequestMethod.GET)
   public @ResponseBody <T> List<T> getExtensionObjects(
         @PathVariable("pointId") String pointExtensionId,
         @PathVariable("objectId") String objectId){
      // Get filterContext
      Map<String, Object> filterCtx =
         ExtensionServiceUtil.getFilterContext(_objRefService, objectId);

      // The {objectId:.*} pattern keeps dots inside the id, which Spring's suffix matching would
      // otherwise cut off. filterCtx is null when objectId resolves to no object, so the
      // extensions are then fetched without a context object.
      return _extensionService.<T>getExtensionObjects(pointExtensionId, filterCtx, true);
   }

   /**
    * Get all hosted point extension objects for a given extension Id as JSON
    *
    * e.g. /hostedextensions/{extensionId}
    *
    * @param extensionId The extension Id
    * @param objectId The objectId of the objects that the hosted point extensions will be executed
    * on.
    * @return The hosted point extension objects in a string serialized JSON array
    */
   @RequestMapping(value = "/hostedextensions/{extensionId:.*}", method = RequestMethod.GET)
   public @ResponseBody <T> List<T> getHostedExtensionObjectsByExtensionId(
         @PathVariable("extensionId") String extensionId,
         @RequestParam(value = "objectId", required = false) String objectId) throws Exception {
      // The {extensionId:.*} pattern likewise keeps dots in the extension id. objectId is
      // optional, and without it no filter context is built.
      return ExtensionServiceUtil.getHostedExtensionObjectsByExtensionId(_extensionService,
            extensionId, _objRefService, objectId);
   }

   /**
    * Request mapping for retrieval of all extension objects.
    *
    * @return Array of {@link CombinedExtensionPointInfo} objects.
    */
   @RequestMapping(value = "/allExtensions", method = RequestMethod.GET)
   public @ResponseBody   CombinedExtensionPointInfo[] getAllExtensionObjects() {
      CombinedExtensionPointInfo[] allPointExtensions =
         _extensionService.getAllCombinedExtensionPointInfos();

      // Orders by extension point id with String.compareTo, which is case-sensitive, so "Zeta"
      // sorts before "alpha". The array returned by the service is sorted in place. Every point
      // and its id must be non-null.
      Arrays.sort(allPointExtensions, new Comparator<CombinedExtensionPointInfo>() {
         @Override
         public int compare(CombinedExtensionPointInfo arg0, CombinedExtensionPointInfo arg1) {
            String extPointId0 = arg0.getPoint().getId();
            String extPointId1 = arg1.getPoint().getId();

            return extPointId0.compareTo(extPointId1);
         }

      });

      return allPointExtensions;
   }

}
