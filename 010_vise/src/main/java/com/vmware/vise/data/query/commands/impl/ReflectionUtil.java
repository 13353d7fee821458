package com.vmware.vise.data.query.commands.impl;

import com.vmware.vise.data.query.commands.DataModel;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static reflection helpers. Reflection failures are rethrown as IllegalStateException, with the
 * cause's text in the message but not chained.
 */
final class ReflectionUtil {

   private static Log _logger = LogFactory.getLog(ReflectionUtil.class);

   /**
    * Private default constructor to prevent instantiation.
    */
   private ReflectionUtil(){}

   /**
    * This creates an instance of a data object of type <T>
    */
   static <T extends DataModel> T instantiateDataObject(Class<T> classDef) {
      T obj = null;

      if (classDef == null) {
         throw new IllegalArgumentException("classDef cannot be passed as null");
      }

      try {
         // Needs an accessible no-argument constructor. Access and instantiation failures become
         // IllegalStateException naming the class.
         obj = classDef.newInstance();
      } catch (IllegalAccessException iae) {
         String errorMessage = "Unable to create reflective instance of: " +
               classDef.getSimpleName() + "\n " + iae.toString();
         throw new IllegalStateException(errorMessage);
      } catch (InstantiationException ie) {
         String errorMessage = "Unable to create reflective instance of: " +
               classDef.getSimpleName() + "\n " + ie.toString();
         throw new IllegalStateException(errorMessage);
      }
      return obj;
   }

  /**
   * Reflectively sets the value on the field that is passed in for the given
   * data model object.
   */
   static <T extends DataModel> void setField(T dataModelInstance,
                                              Field field, Object value) {

      if (dataModelInstance == null) {
         throw new IllegalArgumentException("dataModelInstance cannot be null");
      }
      if (field == null) {
         throw new IllegalArgumentException("field cannot be passed as null");
      }

      // A null value is still written to the field; it is only logged.
      if (value == null) {
        // This is a warning rather than an error condition
         _logger.warn("Setting null value on field:" + field.getName());
      }

      try {    
         // Writing null to a primitive field or a value of the wrong type throws
         // IllegalArgumentException, which is not caught here.
         field.set(dataModelInstance, value);
      } catch (IllegalAccessException iae) {
         Class<?> clzz = dataModelInstance.getClass();
         String errorMessage = "Can't reflectively set field on instanceof: " +
               clzz.getSimpleName() + "\n " + iae.toString();
         throw new IllegalStateException(errorMessage);
      }
   }
}
