package com.vmware.vise.search.metadata;

import com.vmware.vise.core.model.optional;

/**
 * Restriction used as value for metadata entities restriction definition.
 */
public final class Restriction {
   private final RestrictionType _restrictionType;
   private final String          _value;
   private final String          _label;

   /**
    * Types of Restriction.
    */
   public enum RestrictionType {
      /**
       * Refers to Restriction@type="enumeration".
       */
      ENUMERATION,
      /**
       * Refers to Restriction@type="Length".
       */
      LENGTH,
      /**
       * Refers to Restriction@type="minInclusive"
       */
      MININCLUSIVE,
      /**
       * Refers to Restriction@type="maxInclusive".
       */
      MAXINCLUSIVE,
      /**
       * Refers to Restriction@type="minExclusive"
       */
      MINEXCLUSIVE,
      /**
       * Refers to Restriction@type="maxExclusive".
       */
      MAXEXCLUSIVE
   };

   /**
    * Type and value are required; label may be null.
    */
   Restriction(RestrictionType restrictionType, String value, @optional String label) {
      if (restrictionType == null) {
         throw new IllegalArgumentException(
               "Illegal parameter: restrictionType");
      }
      this._restrictionType = restrictionType;
      // The exception stops construction, so a half-initialised instance never escapes.
      if (value == null) {
         throw new IllegalArgumentException(
               "Illegal parameter: value");
      }
      // The value is kept as the given string for every restriction type.
      this._value = value;
      this._label = label;
   }

   /**
    *
    * @return the type of the restriction.
    */
   public RestrictionType getRestrictionType() {
      return _restrictionType;
   }

   /**
    *
    * @return the label of the restriction.
    */
   public String getLabel() {
      return _label;
   }

   /**
    *
    * @return the value of the restriction.
    */
   public String getValue() {
      return _value;
   }

}
