/*
 * Strips a ".@formatted" part from a property constraint's property name. It returns a new
 * constraint when the name changes and the same one otherwise.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.transform.Transformer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Transformer removes the "@formatted" suffix from the propertyName in a
 * PropertyConstraint.
 *
 */
public final class FormattingPropertyConstraintTransformer implements
      Transformer<Constraint, Constraint> {

   private static final Log _logger =
                       LogFactory.getLog(
                          FormattingPropertyConstraintTransformer.class);

   @Override
   public Result<Constraint> transform(Constraint data) {
      // remove the "@formatted" suffix from the propertyName in
      // the PropertyConstraint.
      if (!(data instanceof PropertyConstraint)) {
         // Non-property constraints pass through, since only PropertyConstraint carries a property
         // name.
         return new Result<Constraint>(data);
      }

      PropertyConstraint srcPc = (PropertyConstraint) data;
      String propertyName = srcPc.propertyName;

      if (propertyName == null) {
         // A null name is logged and the constraint returned unchanged, with no error in the
         // result.
         _logger.error("The 'propertyName' of the PropertyConstraint is null");
         return new Result<Constraint>(data);
      }

      boolean isTransformed = false;
      // Remove the "@formatted" if it exists.
      final String formattedSuffix = ".@formatted";
      // The marker is searched for anywhere in the name, not only at its end. The name then
      // becomes what Utils.getStringBeforeSubStr returns for it.
      if (propertyName.contains(formattedSuffix)) {
         propertyName =
            Utils.getStringBeforeSubStr(propertyName, formattedSuffix);
         isTransformed = true;
      }

      PropertyConstraint targetPc = srcPc;
      if (isTransformed) {
         // The source is left untouched, and the new constraint gets only these four fields.
         targetPc = new PropertyConstraint();
         targetPc.comparableValue = srcPc.comparableValue;
         targetPc.comparator = srcPc.comparator;
         targetPc.targetType = srcPc.targetType;
         targetPc.propertyName = propertyName;
      }

      return new Result<Constraint>(targetPc, isTransformed);
   }
}
