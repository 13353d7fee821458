package com.vmware.vise.messaging.amf;

/**
 * BeanProxy extension for additional sanity checks for vSphere specific data
 * (which is otherwise just plain POJOs).
 */
public class BeanProxy extends flex.messaging.io.BeanProxy {

   /**
    * Default serialVersionUID
    */
   static final long serialVersionUID = -2372718161682572884L;

   public BeanProxy() {
      this(null);
   }

   public BeanProxy(Object instance) {
      super(instance);
   }



   /**
    * NaN vs. null
    * Sets null instead of NaN when the target property is a Number type.
    */
   @Override
   public void setValue(Object instance, String propertyName, Object value) {
      // An unknown property (null descriptor) keeps its value unchanged.
      flex.messaging.io.BeanProxy.BeanProperty descriptor =
         getBeanProperty(instance, propertyName);
      if (descriptor != null) {
         Class<?> targetType = descriptor.getType();
         // Only boxed Number properties get null; primitive double or float properties keep NaN,
         // since they cannot hold null.
         if (Number.class.isAssignableFrom(targetType)
            && (value instanceof Number)) {
            Number tempValue = (Number) value;
            // Swap NaN with null for Number subclasses, otherwise use
            // existing strategy
            if (Double.isNaN(tempValue.doubleValue())) {
               super.setValue(instance, propertyName, null);
               return;
            }
         }
      }
      super.setValue(instance, propertyName, value);
   }
}
