/*
 * Offers read-only GET endpoints under /objectTypes that return the spec of one object type by
 * name, or a map of all specs, straight from the ObjectTypesManager bean injected by qualifier.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vise.mvc.model.ObjectTypeSpec;
import com.vmware.vise.mvc.objecttypes.ObjectTypesManager;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The class-level GET restriction applies to both mappings below.
 */
@Controller
@RequestMapping(value = "/objectTypes", method = RequestMethod.GET)
public class ObjectTypesManagerController extends ExceptionHandler {

   private final ObjectTypesManager _objectTypesManager;
   
   @Autowired
   public ObjectTypesManagerController(@Qualifier(value = "objectTypesManager") 
         ObjectTypesManager objectTypesManager) {
      _objectTypesManager = objectTypesManager;
   }

   @RequestMapping("/{objectType}")
   @ResponseBody
   public ObjectTypeSpec getObjectTypeSpec(
         @PathVariable("objectType") String objectType) {
      // The path segment is passed unchanged as the type name, and the manager's result is
      // returned as the body.
      return _objectTypesManager.getObjectTypeSpec(objectType);
   }

   /**
    * The trailing slash is part of the mapping; /objectTypes/{objectType} goes to
    * getObjectTypeSpec.
    */
   @RequestMapping("/")
   @ResponseBody
   public Map<String, ObjectTypeSpec> getObjectTypeSpecs() {
      return _objectTypesManager.getAllObjectTypeSpecs();
   }
}
