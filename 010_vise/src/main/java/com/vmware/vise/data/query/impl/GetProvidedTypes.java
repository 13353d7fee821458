package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.type;

/**
 * Obtain an array of Strings with all type names provided by a data/property provider
 */
public class GetProvidedTypes {
   
   /**
    * Return an array of Strings with all type names provided by the specified DataProvider.
    * 
    * @param provider - data provider
    * @return String[] types
    */
   public String[] getTypes(DataProviderAdapter provider) {
      
      // check @ModelMetadata annotation
      ModelMetadata metaAnnotation = provider.getClass().getAnnotation(ModelMetadata.class);
      // @ModelMetadata takes precedence when both annotations are present.
      if (metaAnnotation != null) {
         return metaAnnotation.type();
      }
      
      // check @type annotation
      type typeAnnotation = provider.getClass().getAnnotation(type.class);
      if (typeAnnotation != null) {
         // The value is a comma-separated list; whitespace around each name is dropped, so "A, B" yields "B".
         return typeAnnotation.value().trim().split("\\s*,\\s*");
      }
      
      // Returns null, not an empty array, when neither annotation is present.
      return null;
   }
}
