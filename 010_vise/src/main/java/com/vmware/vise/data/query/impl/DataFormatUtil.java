package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.common.XSFacet;
import com.vmware.vise.data.common.XSFacetType;
import com.vmware.vise.metadata.QuantityTypes;
import com.vmware.vise.metadata.Units;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.ValidationUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Utility class that formats an object with a specific unit in respect of a particular target unit and formatting.
 * <p>Utility usages:
 * <li><em>formatValueWithUnit</em> - use this method to format an object in respect of source and target units.</li>
 * <li><em>formatValueWithStaticValueSpace</em> - use this method in conjunction with a set of ValueSpace
 * facets to format an object in respect of constraints defined in a static value space.</li>
 */
public final class DataFormatUtil {

   private static Log _log = LogFactory.getLog(DataFormatUtil.class);

   /* This is the default precision digits number that will be used in data formatting */
   private static final int PRECISION = 2;

   /* This is used used to indicate whether the unit symbol/label should be included */
   private static final boolean IS_UNIT_LABEL_INCLUDED = true;

   /**
    * Formats value from sourceUnit into targetUnit; all three arguments must be non-null. The
    * result is never null: incompatible units or a formatting failure fall back to
    * value.toString().
    */
   public static String formatValueWithUnit(Object value,
                                            Units sourceUnit,
                                            Units targetUnit) {
      ValidationUtil.paramsNotNull(value, sourceUnit, targetUnit);

      QuantityTypes sourceUnitType = sourceUnit.getType();
      QuantityTypes targetUnitType = targetUnit.getType();

      // A target of type ANY accepts any source type. Any other mismatch, such as a DATA_SIZE
      // source with a FREQUENCY target, skips conversion entirely.
      if (sourceUnitType != targetUnitType && !QuantityTypes.ANY.equals(targetUnitType)) {
         /* As the source unit and the target unit types are not compatible return the value */
         return value.toString();
      }
      try {
         return formatValueByUnitType(value, sourceUnit, targetUnit);
      } catch (Exception e) {
         _log.error("Data formatting operation failed", e);
         return value.toString();
      }
   }

   /**
    * Maps a raw value to the display name of the first ENUMERATION facet whose value matches it.
    * Both sides are compared as strings, ignoring case. An empty facet array or no match returns
    * the value's own string.
    */
   public static String formatValueWithStaticValueSpace(Object value, XSFacet[] staticValueSpace) {
      ValidationUtil.paramsNotNull(value, staticValueSpace);

      /* Nothing to format, return the original value */
      if (staticValueSpace.length == 0) {
         return value.toString();
      }

      /* Perform formatting according to one of the defined formats */
      for (XSFacet facet : staticValueSpace) {

         if (!XSFacetType.ENUMERATION.equals(facet.type)) {
            continue;
         }
         // Enumeration facets must carry a NameValuePair; any other value type fails this cast
         // with ClassCastException.
         NameValuePair valueSpace = (NameValuePair) facet.value;
         if (value.toString().equalsIgnoreCase(valueSpace.value.toString())) {
            return valueSpace.name.toString();
         }

      }

      return value.toString();
   }

   /**
    * Returns the formatted value based on its unit and target unit values.
    */
   private static String formatValueByUnitType(Object value,
                                               Units sourceUnit,
                                               Units targetUnit) {
      ValidationUtil.paramsNotNull(value, sourceUnit, targetUnit);

      long sourceUnitBaseMultiplier = sourceUnit.getBaseMultiplier();
      long targetUnitBaseMultiplier = targetUnit.getBaseMultiplier();

      String formattedValue = null;

      // The source type picks the formatter. The target only chooses the date variant or, via its
      // base multiplier, the scale of the numeric types.
      switch (sourceUnit.getType()) {
         case DATE:
            if (Units.DATE.equals(targetUnit)) {
               formattedValue = FormatUtil.getDateFormatted(value);
            } else if (Units.TIME.equals(targetUnit)) {
               formattedValue = FormatUtil.getTimeFormatted(value);
            } else {
               formattedValue = FormatUtil.getDateTimeFormatted(value);
            }
            break;
         // Only an AUTO target rescales a time span, to the closest unit. Any other target returns
         // the raw value unconverted.
         case TIME_SPAN:
            if (Units.AUTO.equals(targetUnit)) {
               formattedValue = FormatUtil.getTimeSpanFormattedToClosestUnit((Number) value, sourceUnitBaseMultiplier);
            } else {
               formattedValue = value.toString();
            }
            break;
         case DATA_SIZE:
            // Numeric types require a Number value, render with 2 digits of precision and always
            // append the unit label.
            formattedValue = FormatUtil.getDataSizeFormatted((Number) value, PRECISION, sourceUnitBaseMultiplier,
               targetUnitBaseMultiplier, IS_UNIT_LABEL_INCLUDED);
            break;
         case FREQUENCY:
            formattedValue = FormatUtil.getFrequencyFormatted((Number) value, PRECISION, sourceUnitBaseMultiplier,
               targetUnitBaseMultiplier, IS_UNIT_LABEL_INCLUDED);
            break;
         case BIT_RATE:
            formattedValue = FormatUtil.getBitRateFormatted((Number) value, PRECISION, sourceUnitBaseMultiplier,
               targetUnitBaseMultiplier, IS_UNIT_LABEL_INCLUDED);
            break;

         default:
            formattedValue = value.toString();
            break;

      }
      return formattedValue;
   }

}
