package com.vmware.vise.messaging.amf;

/**
 * Class used for the enum serialization/deserialization
 */
public class EnumWrapper {
   
   static final long serialVersionUID = 4982911987474847599L;
   
   private transient Class<Enum<?>> _enumClass;
   private String _value;

   /**
    * Constructs EnumWrapper by an enum value
    * 
    * @param value
    *           an enum value
    */
   public EnumWrapper(Enum<?> value) {
      this((Class) value.getDeclaringClass(), value.ordinal());
   }

   /**
    * Constructs EnumWrapper with an enum class but without a value
    * 
    * @param clazz
    *           the enum class
    */
   public EnumWrapper(Class<Enum<?>> clazz) {
      this(clazz, -1);
   }

   /**
    * Constructs EnumWrapper with an enum class and a value
    * 
    * @param clazz
    *           the enum class
    * @param ordinal
    *           the ordinal number value of the enum
    */
   public EnumWrapper(Class<Enum<?>> clazz, int ordinal) {
      this._enumClass = clazz;
      if ((ordinal >= 0) && (_enumClass != null)) {
         this._value = _enumClass.getEnumConstants()[ordinal].name();
      }
   }

   /**
    * @return the enum class name
    */
   public String getClassName() {
      return (_enumClass != null) ? _enumClass.getName() : null;
   }

   /**
    * @return the enum value, or null if the value or the class is not set
    */
   public Enum<?> getEnumValue() {
      return (_value != null && _enumClass != null) ? Enum
            .valueOf((Class) _enumClass, _value) : null;
   }   

   /**
    * @return the name of the enum constant
    */
   public String getValue() {
      return _value;
   }

   /**
    * Sets the serializable enum value
    * 
    * @param value
    *           a string value representing the enum instance
    */
   public void setValue(String value) {
      _value = value;
   }
   
   /**
    * Checks if an object is an enum
    * 
    * @param obj
    *           the object in question
    * @return true if the given object is of an enum class
    */
   public static boolean isEnum(Object obj) {
      return (obj != null && Enum.class.isAssignableFrom(obj.getClass()));
   }
}
