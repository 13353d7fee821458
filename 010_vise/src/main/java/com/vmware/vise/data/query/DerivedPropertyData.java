package com.vmware.vise.data.query;

import java.util.Map;

/**
 * The source property values handed to a derived-property provider.
 */
public interface DerivedPropertyData {
   /**
    * Source property values by object and property name.
    */
   Map<Object, Map<String, Object>> getSourcePropertyValuesByObject();
}
