/*
 * Turns a VISE query result into a data-API ResultSet shaped by the Query that produced it.
 * fromViseResult first handles a null result, an error and an empty item list. It then converts
 * the requested property names once through the shared RiseToViseProperty converter and builds one
 * row per ResultItem, with values in the order of the query's property list. The pseudo-properties
 * "@modelKey" and "@type" are answered from the item's resource object and the
 * ObjectReferenceService, not from the item's properties. Errors carried in the VISE result are
 * rethrown unchecked.
 */
package com.vmware.vise.data.adapters.risetovise;

import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/* package-private */
final class RiseToViseResult {
   /* ********************************************************************** */
   /*                             STATE: Final                               */
   /* ********************************************************************** */

   private final ObjectReferenceService _referenceService;

   /**
    * Maps each requested property name to the name looked up in ResultItem.properties; lookups
    * compare the converter's output by exact string equality.
    */
   private final RiseToViseProperty _propertyConverter;

   /* ********************************************************************** */
   /*                             CTORS                                      */
   /* ********************************************************************** */

   public RiseToViseResult(
      ObjectReferenceService referenceService,
      RiseToViseProperty propertyConverter) {
      assert (referenceService != null);
      assert (propertyConverter != null);

      _referenceService = referenceService;
      _propertyConverter = propertyConverter;
   }

   /* ********************************************************************** */
   /*                             API                                        */
   /*                                                                        */
   /* ********************************************************************** */

   public ResultSet fromViseResult(
      com.vmware.vise.data.query.ResultSet viseResult,
      Query riseQuery) {

      assert (riseQuery != null);

      // A missing VISE result still reports the requested property names, with no rows; the count
      // is 0 when it was asked for and null otherwise.
      if (viseResult == null) {
         return ResultSet.Builder
            .properties(riseQuery.getProperties())
            // If no total count is requested return 'null'.
            .totalCount(riseQuery.getWithTotalCount() ? 0 : null)
            .build();
      }

      // The error is checked before the count or items are read, so a result with both an error
      // and items fails instead of returning partial data.
      if (viseResult.error != null) {
         throw toRuntimeException(viseResult.error);
      }

      Integer totalCount = riseQuery.getWithTotalCount()
         ? viseResult.totalMatchedObjectCount : null;

      // ArrayUtils.isEmpty is true for both a null and a zero-length items array; either one gives
      // a result with no rows and the count computed above.
      if (ArrayUtils.isEmpty(viseResult.items)) {
         return ResultSet.Builder
            // Properties are set to an empty array instead of 'null'.
            .properties(new String[0])
            .totalCount(totalCount)
            .build();
      }

      List<List<Object>> items = new ArrayList<>(viseResult.items.length);
      // Names are converted once per result, not once per item. The array keeps the iteration
      // order of getProperties, and that keeps each row's values aligned with the property list
      // given to the builder below.
      String[] viseProperties = toViseProperties(riseQuery.getProperties());

      for (ResultItem viseItem : viseResult.items) {
         items.add(fromResultItem(viseItem, viseProperties));
      }

      return ResultSet.Builder
         .properties(riseQuery.getProperties())
         .items(items)
         .totalCount(totalCount)
         .build();
   }

   /* ********************************************************************** */
   /*                             PRIVATE                                    */
   /*                                                                        */
   /* ********************************************************************** */

   private List<Object> fromResultItem(
      ResultItem viseItem,
      String[] viseProperties) {

      assert (viseItem != null);
      assert (viseProperties != null);

      // Each row has exactly one entry per requested property, with null for any value the item
      // lacks, so every row is as wide as the header.
      List<Object> values = new ArrayList<>(viseProperties.length);
      for (String viseProperty : viseProperties) {
         values.add(getPropertyValue(viseItem, viseProperty));
      }

      return values;
   }

   private Object getPropertyValue(ResultItem viseItem, String viseProperty) {
      assert (viseItem != null);
      assert (viseProperty != null);

      if ("@modelKey".equals(viseProperty)) {
         return viseItem.resourceObject;
      }

      if ("@type".equals(viseProperty)) {
         return _referenceService.getResourceObjectType(
            viseItem.resourceObject);
      }

      // This check runs after the pseudo-properties, so an item without properties still yields
      // "@modelKey" and "@type".
      if (viseItem.properties == null) {
         return null;
      }

      // Linear scan over the item's values; if a name appears twice, the first PropertyValue wins.
      for (PropertyValue propertyValue : viseItem.properties) {
         if (viseProperty.equals(propertyValue.propertyName)) {
            return propertyValue.value;
         }
      }

      // An absent property and a property present with a null value both yield null.
      return null;
   }

   private String[] toViseProperties(Collection<String> riseProperties) {
      String[] viseProperties = new String[riseProperties.size()];

      int i = 0;
      for (String riseProperty : riseProperties) {
         viseProperties[i++] = toViseProperty(riseProperty);
      }

      return viseProperties;
   }

   private String toViseProperty(String riseProperty) {
      return _propertyConverter.toViseProperty(riseProperty);
   }

   /**
    * Unchecked exceptions pass through with their own type; checked ones are wrapped, with the
    * original kept as the cause.
    */
   private static RuntimeException toRuntimeException(Exception ex) {
      if (ex instanceof RuntimeException) {
         return (RuntimeException) ex;
      }

      return new RuntimeException(ex);
   }
}
