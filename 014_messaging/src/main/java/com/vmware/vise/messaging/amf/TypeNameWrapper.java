/*
 * Carries a VMODL type name across AMF, keyed by the class name held in remoteClassName. When
 * built from a TypeNameImpl, it records that type's name and delegates the value and type class to
 * it. When built empty, it waits for remoteClassName to be set; on the first getObject it loads
 * that class and looks it up in the VMODL type map.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.messaging.util.ClassLoaderHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serializable class used for the {@link TypeName} serialization/deserialization
 */
public class TypeNameWrapper extends TypeNameImpl {

   private static final long serialVersionUID = 1L;

   private final static Log _logger = LogFactory
         .getLog(TypeNameWrapper.class);

   private String _remoteClassName;

   private TypeNameImpl _typeName;
   
   public TypeNameWrapper() {
      super("");
   }

   public TypeNameWrapper(TypeNameImpl typeName) {
      super("");
      _typeName = typeName;
      // getName reads _typeName, so _typeName must be assigned before the remote class name is
      // taken from it.
      _remoteClassName = getName();
   }

   public String getRemoteClassName() {
      return _remoteClassName;
   }

   public void setRemoteClassName(String remoteClassName) {
      _remoteClassName = remoteClassName;
   }

   /**
    * This needs _typeName, so on a wrapper made by the no-arg constructor, initialize or getObject
    * must run first.
    */
   public String getValue() {
      return _typeName.getWsdlName();
   }

   /**
    * Incoming values are ignored; the type is rebuilt from remoteClassName instead.
    */
   public void setValue(String name) {
      //nothing
   }

   @Override
   public Class<?> getTypeClass() {
      return _typeName.getTypeClass();
   }
   
   public void initialize() {      
      // Builds the type only once; later calls keep the first result, even after remoteClassName
      // changes.
      if (_typeName == null) {
         _typeName = new TypeNameImpl(createVmodlType());
      }
   }
   
   public TypeNameImpl getObject() {
      initialize();
      return _typeName;
   }

   @Override
   public String getName() {
      if (_typeName == null) {
         return null;
      }
      
      return _typeName.getName();
   }

   @Override
   public String toString() {
      return this.getWsdlName();
   }
   
   private VmodlType createVmodlType() {
        if (_remoteClassName != null) {
           try {
              Class<?> remoteClass = ClassLoaderHelper.loadClass(_remoteClassName);
              return VmodlTypeMap.Factory.getTypeMap().getVmodlType(remoteClass);
           } catch (Exception ex) {
              _logger.warn("Failed to create vmodl type: "
                    + _remoteClassName + " Reason: " + ex.getMessage());
           }
        } else {
            _logger.warn("TypeNameWrapper: remoteClassName is null!");
        }
        
        return null;
     }
}
