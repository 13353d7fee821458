package com.vmware.vise.util.feature.names;

/**
 * The features whose state can be switched. {@link #value()} is the name a
 * feature has in feature expressions and in the feature switch.
 */
public enum Feature {
   RISE("RISE"),
   RISE_vSphere("RISE_vSphere");

   private final String _value;

   Feature(String value) {
      _value = value;
   }

   public String value() {
      return _value;
   }

   /**
    * @return the feature whose value is the given name, or null
    */
   public static Feature fromValue(String value) {
      for (Feature feature : values()) {
         if (feature._value.equals(value)) {
            return feature;
         }
      }
      return null;
   }
}
