package com.vmware.vise.data.query;

import java.util.List;
import java.util.Map;

/**
 * DerivedPropertyData as the service fills it.
 */
public interface DerivedPropertyDataInternal extends DerivedPropertyData {
   /**
    * The source property names needed, by type.
    */
   Map<String, List<String>> getSourcePropertyNamesByType();

   /**
    * Adds source property values by object.
    */
   void addSourcePropertyValuesByObject(Map<Object, Map<String, Object>> values);
}
