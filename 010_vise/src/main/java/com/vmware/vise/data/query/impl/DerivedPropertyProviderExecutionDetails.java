package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.QuerySpec;

import java.util.List;
import java.util.Map;

/**
 * Extends <code>PropertyProviderExecutionDetails</code> by adding
 * a map of the source property names requested by the queries
 * created for this data provider.
 */
public class DerivedPropertyProviderExecutionDetails extends PropertyProviderExecutionDetails {
   /**
    * Map keyed by provider type and
    * value are the names of the source properties requested by the queries
    * created for this data provider and type. 
    */
   private final Map<String, List<String>> _sourcePropertyNamesByType;
   
   
   /**
    * Private; instances are created only through copyOf.
    */
   private DerivedPropertyProviderExecutionDetails(
      PropertyProviderAdapter propertyProvider, String invocationId,
         long elapsedTime, QuerySpec basisQuerySpec, PropertySpec[] fetchedPropertySpecs,
         Map<String, List<String>> sourcePropertyNamesByType) {
      super(propertyProvider, invocationId, elapsedTime, basisQuerySpec, fetchedPropertySpecs);
      
      _sourcePropertyNamesByType = sourcePropertyNamesByType;
   }
   
   /**
    * Copies the base fields from details and attaches the given map. The map is stored by
    * reference, so later changes by the caller show through the getter.
    */
   public static DerivedPropertyProviderExecutionDetails copyOf(PropertyProviderExecutionDetails details,
      Map<String, List<String>> sourcePropertyNamesByType) {
      assert details != null;
      assert sourcePropertyNamesByType != null;
      
      return new DerivedPropertyProviderExecutionDetails(
         details.getPropertyProvider(),
         details.getInvocationId(), details.getElapsedTime(), details.getQuerySpec(),
         details.getPropertySpecs(), sourcePropertyNamesByType); 
   }
   
   /**
    * @return Map keyed by provider type and
    * value are the names of the source properties requested by the queries
    * created for this data provider and type. 
    */
   public Map<String, List<String>> getSourcePropertyNamesByType() {
      // Returns the stored map itself, not a copy.
      return _sourcePropertyNamesByType;
   }
}
