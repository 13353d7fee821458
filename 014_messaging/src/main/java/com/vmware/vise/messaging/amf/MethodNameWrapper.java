/*
 * Carries a VMODL method name across AMF as a single value property. When built from a
 * MethodNameImpl, getValue reports that method's WSDL name. When built empty for deserialization,
 * setValue stores the incoming name, and getObject resolves it through the VMODL type map into a
 * new MethodNameImpl.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.impl.vmodl.MethodNameImpl;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class used for the {@link MethodName} serialization/deserialization
 */
public class MethodNameWrapper extends MethodNameImpl {

   private static final long serialVersionUID = 1L;

   private final static Log _logger = LogFactory
         .getLog(MethodNameWrapper.class);

   // the serialized value
   private String _value;

   private MethodNameImpl _methodName;
   
   public MethodNameWrapper() {
      super("");
   }

   public MethodNameWrapper(MethodNameImpl methodName) {
      super(methodName.getWsdlName());
      _methodName = methodName;
   }
   
   public String getValue() {
      if (_methodName != null) {
         return _methodName.getWsdlName();
      }
      
      return _value;
   }

   public void setValue(String name) {
      _value = name;
   }
   
   public void initialize() {
      try {
         // Every call repeats the lookup and replaces the held method name on success; errors are
         // only logged, which leaves the previous value in place.
         ManagedMethod managedMethod = VmodlTypeMap.Factory.getTypeMap()
               .getManagedMethod(_value);
         _methodName = new MethodNameImpl(managedMethod);
      } catch (Exception ex) {
         _logger.error("Unable to initialize MethodNameWrapper for " + _value
               + " Reason: " + ex.getMessage());
      }
   }
   
   public MethodNameImpl getObject() {
      initialize();
      return _methodName;
   }

}
