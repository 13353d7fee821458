/*
 * Builds the VISE select list for a query from the requested names, minus the pseudo-properties
 * "@modelKey" and "@type". Each remaining name is mapped through the shared RiseToViseProperty
 * converter, and all of them are packed into a single PropertySpec that carries the caller's
 * parameters.
 */
package com.vmware.vise.data.adapters.risetovise;

import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;

import java.util.ArrayList;
import java.util.List;

/* package-private */
final class RiseToViseSelectClause {
   /* ********************************************************************** */
   /*                             STATE: Constants                           */
   /* ********************************************************************** */

   private static final PropertySpec[] EMPTY_PROPERTY_SPEC =
      new PropertySpec[0];

   /* ********************************************************************** */
   /*                             STATE: Final                               */
   /* ********************************************************************** */

   private final RiseToViseProperty _propertyConverter;

   /* ********************************************************************** */
   /*                             CTORS                                      */
   /* ********************************************************************** */

   public RiseToViseSelectClause(RiseToViseProperty propertyConverter) {
      assert (propertyConverter != null);

      _propertyConverter = propertyConverter;
   }

   /* ********************************************************************** */
   /*                             API                                        */
   /*                                                                        */
   /* ********************************************************************** */

   public PropertySpec[] toPropertySpecs(
      List<String> riseProperties,
      String targetType,
      ParameterSpec[] parameterSpecs) {

      assert (riseProperties != null);
      assert (targetType != null);

      // No requested properties means no PropertySpec at all, not a spec with an empty name list.
      if (riseProperties.isEmpty()) {
         return EMPTY_PROPERTY_SPEC;
      }

      List<String> viseProperties = new ArrayList<>(riseProperties.size());
      for (String riseProperty : riseProperties) {
         // The pseudo-properties are matched before conversion and are not requested from the
         // provider; the result side answers them from each item's resource object and the
         // reference service.
         if (!"@modelKey".equals(riseProperty) &&
             !"@type".equals(riseProperty)) {

            viseProperties.add(toViseProperty(riseProperty));
         }
      }

      // A list made only of pseudo-properties, such as ["@modelKey", "@type"], also ends here with
      // the empty array.
      if (viseProperties.isEmpty()) {
         return EMPTY_PROPERTY_SPEC;
      }

      // For ["name", "@type", "summary"] the spec holds the two converted names, in their original
      // order.
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames =
         viseProperties.toArray(new String[viseProperties.size()]);
      // The parameter array is stored as given, null included; it is not checked or copied here.
      propertySpec.parameters = parameterSpecs;

      return new PropertySpec[] { propertySpec };
   }

   /* ********************************************************************** */
   /*                             PRIVATE                                    */
   /*                                                                        */
   /* ********************************************************************** */

   private String toViseProperty(String riseProperty) {
      return _propertyConverter.toViseProperty(riseProperty);
   }
}
