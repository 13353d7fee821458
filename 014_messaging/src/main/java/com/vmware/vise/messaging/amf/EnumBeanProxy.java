package com.vmware.vise.messaging.amf;

import com.vmware.vise.messaging.util.ClassLoaderHelper;

import flex.messaging.io.BeanProxy;

/**
 * Extends the functionality of BeanProxy to instantiate a wrapper class for 
 * enum values. Enum classes are instantiated as EnumWrapper class. 
 */
public class EnumBeanProxy extends BeanProxy {

   static final long serialVersionUID = -979604842621314496L;

   public EnumBeanProxy() {
      this(null);
   }

   /** {@inheritDoc} */
   public EnumBeanProxy(Object instance) {
      super(instance);
   }
   /**
    * @see BeanProxy#createInstance(java.lang.String) 
    */
   @Override
   public Object createInstance(String className) {
      // Bypass creation of Class object if it is not provided.
      if ((className != null) && (className.length() > 0)
            && !className.startsWith(">")
            && getSerializationContext().instantiateTypes) {
         try {
            Class instanceClass = ClassLoaderHelper.loadClass(className);
            if (Enum.class.isAssignableFrom(instanceClass)) {
               return new EnumWrapper(instanceClass);
            }
         } catch (Exception ignored) {
         }
      }
      return super.createInstance(className);
   }   
   
   /**
    * @see BeanProxy#getClassName(java.lang.Object) 
    */
   @Override
   protected String getClassName(Object instance) {
      if (instance instanceof EnumWrapper) {
         EnumWrapper ew = (EnumWrapper) instance;
         return ew.getClassName();
      } else {
         return super.getClassName(instance);
      }
   }
   
   /** 
    * @see BeanProxy#instanceComplete(java.lang.Object) 
    */
   @Override
   public Object instanceComplete(Object instance) {
      return super.instanceComplete(instance);
   }   
}
