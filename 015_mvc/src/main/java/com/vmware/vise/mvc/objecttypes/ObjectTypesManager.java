package com.vmware.vise.mvc.objecttypes;

import com.vmware.vise.mvc.model.ObjectTypeSpec;

import java.util.Map;

/**
 * Gives the object type specs that the plug-ins declare in the extension point
 * "vsphere.core.objectTypes".
 */
public interface ObjectTypesManager {

   /**
    * @return the spec registered for the given short type name, or null
    */
   ObjectTypeSpec getObjectTypeSpec(String type);

   /**
    * @return all specs keyed by their short type names
    */
   Map<String, ObjectTypeSpec> getAllObjectTypeSpecs();
}
