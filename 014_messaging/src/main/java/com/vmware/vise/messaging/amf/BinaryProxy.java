package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.impl.vmodl.BinaryImpl;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vise.messaging.util.ClassLoaderHelper;

import flex.messaging.io.ArrayList;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The BinaryProxy is used to facilitate interaction with
 * {@code Binary} data type. The binary content is exposed
 * through the <em>data</em> property.
 *
 * It is NOT expected to dereference, change, or add new properties of
 * the Binary.
 *
 */
public class BinaryProxy extends flex.messaging.io.BeanProxy {

   private static final long serialVersionUID = 1L;

   private static final Log _logger = LogFactory.getLog(BinaryProxy.class);

   public BinaryProxy() {
      this(null);
   }

   public BinaryProxy(Object defaultInstance) {
      super(defaultInstance);
   }

   /*
    * @see flex.messaging.io.BeanProxy#getPropertyNames(java.lang.Object)
    */
   @SuppressWarnings("rawtypes")
   @Override
   public List getPropertyNames(Object instance) {
      // A null instance yields null, not an empty list.
      if (instance == null) {
         return null;
      }
      List list = super.getPropertyNames(instance);
      if (list == null) {
         list = new ArrayList();
      }
      // "data" is always exposed, and it is added only once even if reflection already reported
      // it.
      if (!list.contains("data")) {
         list.add("data");
      }
      return list;
   }

   /*
    * @see
    * flex.messaging.io.BeanProxy#setValue(java.lang.Object, java.lang.String,
    * java.lang.Object)
    */
   @Override
   public void setValue(Object instance, String propertyName, Object value) {
      // Only a byte[] value for "data" on a wrapper is stored on the wrapper; every other
      // combination takes the default path.
      if (instance instanceof BinaryWrapper && propertyName.equals("data") && value instanceof byte[]) {
         ((BinaryWrapper) instance).setData((byte[]) value);
      } else {
         super.setValue(instance, propertyName, value);
      }
   }

   /*
    * @see flex.messaging.io.BeanProxy#createInstance(java.lang.String)
    */
   @Override
   public Object createInstance(String type) {
      // Empty type names, names starting with ">", or instantiation turned off all take the
      // default behaviour without loading any class.
      if (type == null || type.length() <= 0 || type.startsWith(">") || !getSerializationContext().instantiateTypes) {
         return super.createInstance(type);
      }

      try {
         Class targetClass = ClassLoaderHelper.loadClass(type);
         // Binary types are read into a lightweight BinaryWrapper; instanceComplete later swaps it
         // for a real BinaryImpl.
         if (Binary.class.isAssignableFrom(targetClass)) {
            // Bypass instantiating a com.vmware.vim.binding.impl.vmodl.BinaryImpl object
            // and instead return a lightweight wrapper
            return new BinaryWrapper();
         }
      } catch (Exception e) {
         // Could not load the class; bypass
         _logger.info("Failed to load class " + type, e);
      }

      // Default
      return super.createInstance(type);

   }

   /*
    * @see
    * flex.messaging.io.BeanProxy#getInstanceToSerialize(java.lang.Object)
    */
   @Override
   public Object getInstanceToSerialize(Object instance) {
      // Outgoing BinaryImpl instances are wrapped so that their bytes are written through the
      // "data" property.
      if (instance instanceof BinaryImpl) {
         return new BinaryWrapper((BinaryImpl) instance);
      }
      return super.getInstanceToSerialize(instance);
   }

   /*
    * @see flex.messaging.io.BeanProxy#instanceComplete(java.lang.Object)
    */
   @Override
   public Object instanceComplete(Object instance) {
      if (instance instanceof BinaryWrapper) {
         // Replaces the wrapper with a BinaryImpl built from the bytes that were received.
         return ((BinaryWrapper) instance).getObject();
      }
      return super.instanceComplete(instance);
   }
}
