/*
 * Adapts ManagedObjectReference values for serialization by exposing a computed "version" property
 * beside the bean's own properties, and by customizing the type property for both reads and
 * writes. Reads of "version" go from the reference's server GUID to that server's VcService and
 * return its about.version. Writes to "type" are normalized before storing. Anything that is not a
 * ManagedObjectReference falls through to BeanProxy.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.xml.NamespaceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.List;

public class ManagedObjectReferenceProxy extends BeanProxy {

   static final long serialVersionUID = -8596192524207625521L;

   static final String PROPERTY_TYPE = "type";
   static final String PROPERTY_VERSION = "version";

   public ManagedObjectReferenceProxy() {
      this(null);
   }

   public ManagedObjectReferenceProxy(Object defaultInstance) {
      super(defaultInstance);
   }

   @Override
   public List getPropertyNames(Object instance) {
      // "version" is appended to the superclass's list only if that list does not already hold it.
      List names = super.getPropertyNames(instance);
      if (instance instanceof ManagedObjectReference) {
         if (!names.contains(PROPERTY_VERSION)) {
            names.add(PROPERTY_VERSION);
         }
      }
      return names;
   }

   @Override
   public Object getValue(Object instance, String propertyName) {
      if (!(instance instanceof ManagedObjectReference)) {
         return super.getValue(instance, propertyName);
      }

      if (PROPERTY_TYPE.equals(propertyName)) {
         // The type is taken from QueryUtil.getReferenceType rather than from the bean field.
         return QueryUtil.getReferenceType(instance);
      } else if (PROPERTY_VERSION.equals(propertyName)) {
         ManagedObjectReference mor = (ManagedObjectReference) instance;
         String guid = mor.getServerGuid();
         // A missing server GUID and an unregistered service both yield a null version.
         if (guid == null) {
            // Local scope and there is no version information
            return null;
         }

         VcService vcService = VimSessionUtil.getService(guid);
         if (vcService == null) {
            // TODO what is appropriate behavior in this case?
            return null;
         }

         String version = vcService.getServiceInstanceContent().about.version;

         return version;
      }
      return super.getValue(instance, propertyName);
   }

   @Override
   public void setValue(Object instance, String propertyName, Object value) {
      if (instance instanceof ManagedObjectReference) {
         if (PROPERTY_TYPE.equals(propertyName)) {
            // The incoming value is converted with toString and passed through
            // NamespaceUtil.getUnqualifiedTypeName before storing; other properties are stored as
            // given.
            String typeName = value.toString();
            typeName = NamespaceUtil.getUnqualifiedTypeName(typeName);
            super.setValue(instance, propertyName, typeName);
            return;
         }
      }
      super.setValue(instance, propertyName, value);
   }
}
