/*
 * Converts VMODL method names for AMF. An outgoing MethodNameImpl is replaced by a
 * MethodNameWrapper. An incoming class name that loads as a MethodName produces an empty wrapper,
 * and once its properties are filled, instanceComplete swaps the wrapper for the MethodNameImpl it
 * resolves. All other classes fall through to the default BeanProxy behaviour.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.impl.vmodl.MethodNameImpl;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vise.messaging.util.ClassLoaderHelper;

import flex.messaging.io.BeanProxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends the functionality of BeanProxy to instantiate and serialize a VMODL 
 * {@link MethodNameImpl} as a {@link MethodNameWrapper}.
 */
public class MethodNameProxy extends BeanProxy {
    
    static final long serialVersionUID = 1L;
    
    private final static Log _logger = LogFactory
          .getLog(MethodNameProxy.class);

    public MethodNameProxy() {
        this(null);
    }

    /** {@inheritDoc} */
    public MethodNameProxy(Object instance) {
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
             if (MethodName.class.isAssignableFrom(instanceClass)) {
                // The wrapper starts with an empty name; its value setter receives the wire name,
                // and instanceComplete resolves it.
                return new MethodNameWrapper();
             }
          } catch (Exception exc) {
             // A class that fails to load is logged at info level and falls through to default
             // creation instead of aborting deserialization.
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
        if (instance instanceof MethodNameImpl) {
           MethodNameImpl methodName = (MethodNameImpl) instance;
           return new MethodNameWrapper(methodName);
        }
        
        return super.getInstanceToSerialize(instance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object instanceComplete(Object instance) {
        if (instance instanceof MethodNameWrapper) {
           // getObject looks up the stored name in the VMODL type map; for a wrapper made by
           // createInstance, a failed lookup yields null here.
           MethodNameImpl methodName = ((MethodNameWrapper)(instance)).getObject();
           return methodName;
        }
        
        return super.instanceComplete(instance);
    }

}
