/*
 * Handles VMODL type names the same way as method names. An outgoing TypeNameImpl is sent as a
 * TypeNameWrapper, and an incoming class name that loads as a TypeName yields an empty wrapper.
 * instanceComplete then replaces the filled wrapper with the TypeNameImpl it builds. Anything else
 * uses plain BeanProxy behaviour.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vise.messaging.util.ClassLoaderHelper;

import flex.messaging.io.BeanProxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends the functionality of BeanProxy to instantiate and serialize a VMODL
 * {@link TypeNameImpl} as a {@link TypeNameWrapper}.
 */
public class TypeNameProxy extends BeanProxy {

   static final long serialVersionUID = 233143477942965632L;

   private final static Log _logger = LogFactory
         .getLog(TypeNameProxy.class);

   public TypeNameProxy() {
      this(null);
   }

   /** {@inheritDoc} */
   public TypeNameProxy(Object instance) {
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
            Class<?> instanceClass = ClassLoaderHelper.loadClass(className);
            if (TypeName.class.isAssignableFrom(instanceClass)) {
               // The wrapper has no type yet; its remoteClassName property, set during
               // deserialization, decides the type later.
               return new TypeNameWrapper();
            }
         } catch (Exception exc) {
            // A class that fails to load is logged and handed to the default creation path.
            _logger.info("Failed to load class " + className, exc);
         }
      }
      return super.createInstance(className);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Object getInstanceToSerialize(Object instance) {
      if (instance instanceof TypeNameImpl) {
         TypeNameImpl typeName = (TypeNameImpl) instance;
         return new TypeNameWrapper(typeName);
      }

      return super.getInstanceToSerialize(instance);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Object instanceComplete(Object instance) {
      if (instance instanceof TypeNameWrapper) {
         // If remoteClassName is missing or fails to load, createVmodlType returns null, and that
         // null is passed to the TypeNameImpl constructor.
         TypeNameImpl typeName = ((TypeNameWrapper) (instance)).getObject();
         return typeName;
      }

      return super.instanceComplete(instance);
   }

}
