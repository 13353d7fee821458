package com.vmware.vise.mvc.controllers;

import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.mvc.model.DragAndDropSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * This controller should be used for retrieval of the declared
 * by-object-type and by-object drag and drop rules for the vSphere Client
 *
 */
@Controller
@RequestMapping(value = "/dragAndDrop",
      method = RequestMethod.GET)
public class DragAndDropController extends ExceptionHandler {

   private static final String EXTENSION_POINT_ID = "vise.h5.dragAndDrop.rules";

   private final ExtensionService _extensionService;

   @Autowired
   public DragAndDropController(ExtensionService extSvc) {
      _extensionService = extSvc;
   }

   /**
    * Retrieves the registered rules for drag and drop.
    *
    * @return Map with key the defined drag object type and drop spec as value
    */
   @RequestMapping(value = "/rules")
   @ResponseBody
   public Map<String, DragAndDropSpec> getRules() throws Exception {
      List<?> rules = _extensionService
            .getExtensionObjects(EXTENSION_POINT_ID,
                  new HashMap<String, Object>(), false);

      Map<String, DragAndDropSpec> rulesMap =
            new HashMap<String, DragAndDropSpec>();

      // Every extension object must be a DragAndDropSpec, or the cast throws. Rules that share a
      // dragObjectType overwrite each other, and the last one in the list wins.
      for (int i = 0; i < rules.size(); i++) {
         DragAndDropSpec rule = (DragAndDropSpec) rules.get(i);
         rulesMap.put(rule.dragObjectType, rule);
      }

      return rulesMap;
   }
}
