package com.vmware.vise.messaging.amf;

import com.vmware.vise.core.model.ArrayDataObject;
import com.vmware.vise.core.model.BooleanDataObject;
import com.vmware.vise.core.model.DataObject;
import com.vmware.vise.core.model.DateDataObject;
import com.vmware.vise.core.model.NumberDataObject;
import com.vmware.vise.core.model.StringDataObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the serialization policy for DataObject classes.
 * The fields listed in the field map files have their values serialized as VMOMI boxed types.
 * The corresponding boxed type for the specified field is serialized instead of the original value.
 * For deserialization the mapping is reversed.
 */
public class DataObjectProxy extends BeanProxy {

   static final long serialVersionUID = -8685052590158277720L;

   static final List<Class<?>> _boxedTypes = new ArrayList<Class<?>>();
   static final List<String> _excludeProperties = new ArrayList<String>();
   
   static {
      _boxedTypes.add(BooleanDataObject.class);
      _boxedTypes.add(NumberDataObject.class);
      _boxedTypes.add(StringDataObject.class);
      _boxedTypes.add(DateDataObject.class);
      _boxedTypes.add(ArrayDataObject.class);
      
      _excludeProperties.add("dynamicType");
      _excludeProperties.add("dynamicProperty");
   }
   
   static Map<String, Map<String, String>> _fieldMap = null;

   public DataObjectProxy() {
      this(null);
   }

   /** {@inheritDoc} */
   public DataObjectProxy(Object instance) {
      super(instance);
   }

   /**
    * Sets the field mapping read from the property file
    * @param map the mapping read from the property file
    */
   public static void setFieldMap(Map<String, Map<String, String>> map) {
      _fieldMap = map;
   }
   
   /**
    * {@inheritDoc}
    *  
    * Serializes the values from the original object or a boxed types equivalent for boxed classes
    */
   @Override
   public Object getValue(Object instance, String propertyName) {
      Object typedValue = super.getValue(instance, propertyName);
      
      // excluded properties and values of boxed type classes are returned as they are
      if (_excludeProperties.contains(propertyName) || _boxedTypes.contains(instance.getClass())) {
         return typedValue;
      }
      
      String fieldName = propertyName;
      // get the field mapping
      Map<String, String> map = getFieldMap(instance.getClass().getName());
      
      if (map != null && !map.isEmpty()) {
         // lookup the field to get the actual name, rather than BindXX ones
         for (Map.Entry<String, String> entry : map.entrySet()) {
            if (fieldName.equals(entry.getValue())) {
               fieldName = entry.getKey();
               break;
            }
         }
      }
      
      flex.messaging.io.BeanProxy.BeanProperty propValue = getBeanProperty(instance, fieldName);
      return createBoxedType(propValue, typedValue);
   }

   /**
    * {@inheritDoc}
    * 
    * Returns the plain values of the deserialized boxed types
    */
   @Override
   public Object instanceComplete(Object instance) {
      if (instance instanceof BooleanDataObject) {
         BooleanDataObject boo = ((BooleanDataObject)(instance));
         return (!boo.getIsUnset()) ? Boolean.valueOf(boo.isValue()) : null;
      } 
      else if (instance instanceof NumberDataObject) {
         NumberDataObject ndo = ((NumberDataObject)(instance));
         return (!ndo.getIsUnset()) ? ndo.getValue() : null;
      } 
      else if (instance instanceof StringDataObject) {
         return ((StringDataObject)(instance)).getValue();
      } 
      else if (instance instanceof DateDataObject) {
         return ((DateDataObject)(instance)).getValue();
      }
      else if (instance instanceof ArrayDataObject) {
         return ((ArrayDataObject)(instance)).getValue();
      }

      return super.instanceComplete(instance);
   }
   
   /**
    * {@inheritDoc}
    * 
    * Remove the field names for boxed types from the list of serialized (exported) fields 
    */
   @Override  
   public List getPropertyNames(Object o) {
      List originalList = super.getPropertyNames(o);
      
      // no processing needed for null values
      if (originalList == null || o == null) {
         return originalList;
      }
      
      Map<String, String> map = getFieldMap(o.getClass().getName());
            
      List<String> list = new ArrayList<String>();
      
      Iterator iter = originalList.iterator();
      
      while (iter.hasNext()) {
         String beanField = (String) iter.next();
         // exclude the field if it is a bindXX or set related and binded fields 
         if (map != null && map.containsKey(beanField)) {
            iter.remove();
            list.add(map.get(beanField));
         } 
         else if (Character.isUpperCase(beanField.charAt(0))) {
            String alternative = decapitalize(beanField);
            if (originalList.contains(alternative)) {
               iter.remove();
            }
         }
      }
      
      // add to the exported fields the field names of the boxed values
      if (!list.isEmpty()) {
         originalList.addAll(list);
      }
      
      // the isUnset field does not exist on the server side and it will cause
      // setting of isUnset to be ignored, so remove this field when object is set
      if (o instanceof DataObject && !((DataObject) o).getIsUnset()) {
         originalList.remove("isUnset");
      }
      
      return originalList; 
   }
   
   private Object createBoxedType(flex.messaging.io.BeanProxy.BeanProperty beanProp, 
         Object propValue) {
      Class<?> propType = null;
      
      if (beanProp != null) {
         propType = beanProp.getType();
      }
      if (propType == null && propValue != null) {
         propType = propValue.getClass();
      }

      if (propType == null) {
         return propValue;
      }
      
      if (propType.isPrimitive()) {
         // VMODL boxes: char and int 
         if (char.class.equals(propType) || char[].class.equals(propType)) {
            StringDataObject str = new StringDataObject();
            if (propValue != null) {
               str.setValue(propValue.toString());
            } else {
               str.setIsUnset(false);
            }            
            return str;
         } 
         else if (int.class.equals(propType) || short.class.equals(propType) ||
               long.class.equals(propType) || byte.class.equals(propType) || 
               float.class.equals(propType) || double.class.equals(propType)) {
            NumberDataObject number = new NumberDataObject();
            if (propValue != null) {
               number.setValue((Number)propValue);
            } else {
               number.setIsUnset(false);
            }            
            return number;
         } 
         else if (boolean.class.equals(propType)) {
            BooleanDataObject bool = new BooleanDataObject();
            if (propValue != null) {
               bool.setValue((Boolean) propValue);
            } else {
               bool.setIsUnset(false);
            }            
            return bool;
         } else {
            return propValue;
         }
      } 
      else if (propType.isArray() && !Byte.TYPE.equals(propType.getComponentType())) { 
         // byte[] array is serialized as binary, not as array
         // no boxing planned for boolean array, so no logic here for that
         ArrayDataObject array = new ArrayDataObject();
         if (propValue != null) {
            array.setValue(propValue);
         }
         return array;
      } 
      else if (Boolean.class.equals(propType)) {
         BooleanDataObject bool = new BooleanDataObject();
         if (propValue != null) {
            bool.setValue((Boolean) propValue);
         }
         return bool;
      } 
      else if (Number.class.isAssignableFrom(propType)) {
         NumberDataObject number = new NumberDataObject();
         if (propValue != null) {
            number.setValue((Number) propValue);
         }
         return number;
      } 
      else if (String.class.equals(propType) || 
            Character.class.equals(propType) || Character[].class.equals(propType)) {
         StringDataObject str = new StringDataObject();
         if (propValue != null) {
            str.setValue(propValue.toString());
         }            
         return str;
      } 
      else if (Date.class.isAssignableFrom(propType) || Calendar.class.isAssignableFrom(propType)) {
         DateDataObject date = new DateDataObject();
         if (propValue instanceof Calendar) {
            date.setValue(((Calendar) propValue).getTime());
         } else if (propValue != null) {
            date.setValue((Date) propValue);
         }
         return date;
      }
      
      return propValue;
   }    
   
   private String decapitalize(String field) {
      return String.valueOf(Character.toLowerCase(field.charAt(0))).concat(field.substring(1));
   }

   private static Map<String, String> getFieldMap(String className) {
      return (_fieldMap != null) ? _fieldMap.get(className) : null; 
   }
}
