/*
 * Strips ".@formatted" from each property name in a PropertySpec, building a new spec only when at
 * least one name changed.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.transform.Transformer;

/**
 * This Transformer removes the "@formatted" from the propertyNames in
 * a PropertySpec.
 *
 */
public final class FormattingPropertySpecTransformer implements
                  Transformer<PropertySpec, PropertySpec> {

   @Override
   public Result<PropertySpec> transform(PropertySpec data) {

      // Remove the "@formatted" from the spec "propertyNames"
      if (data == null || data.propertyNames == null) {
         // A null spec or a null name array passes through, flagged as not transformed.
         return new Result<PropertySpec>(data, false);
      }

      String[] srcPropertName = data.propertyNames;
      String[] targetPropertName = new String[srcPropertName.length];
      boolean isTransformed = false;

      for (int i = 0; i < srcPropertName.length; i++) {
         // Example: names ["name", "ip.@formatted"] flag the spec as transformed. "name" is copied
         // as is, and the second becomes what Utils.getStringBeforeSubStr returns.
         if (srcPropertName[i].indexOf(".@formatted") >=0) {
            isTransformed = true;
            // Remove the formatting part ".@formatted"
            targetPropertName[i] = Utils.getStringBeforeSubStr(
                                               srcPropertName[i],
                                               ".@formatted");
         } else {
            targetPropertName[i] = srcPropertName[i];
         }
      }

      PropertySpec targetSpec = data;
      if (isTransformed) {
         // The new spec copies parameters, relation and type from the source and gets the new name
         // array. The source spec and its array are not changed.
         targetSpec = new PropertySpec();
         targetSpec.parameters = data.parameters;
         targetSpec.relation = data.relation;
         targetSpec.type = data.type;
         targetSpec.propertyNames = targetPropertName;

      }

      return new Result<PropertySpec>(targetSpec, isTransformed);
   }

}
