/*
 * Exposes localized text for AuthorizationManager.Privilege objects: the name property and an
 * added description property are both computed from the privilege id through the message catalog.
 * getPropertyNames makes sure description is listed so that it is serialized, and getValue answers
 * both properties with lookups. Other properties and other types go to DataObjectProxy.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.List;

/**
 * PrivilegeProxy handles the serialization for
 * AuthorizationManager.Privilege objects, providing localized name and
 * description values.
 */
public class PrivilegeProxy extends DataObjectProxy {
   static final long serialVersionUID = -1545875812111346189L;

   static final String PROPERTY_PRIVILEGE_NAME = "name";
   static final String PROPERTY_PRIVILEGE_DESCRIPTION = "description";

   public PrivilegeProxy() {
      this(null);
   }

   public PrivilegeProxy(Object defaultInstance) {
      super(defaultInstance);
   }

   @Override
   public List getPropertyNames(Object instance) {
      List names = super.getPropertyNames(instance);
      if (instance instanceof AuthorizationManager.Privilege) {
         // Adding only when missing keeps the name list free of duplicates.
         if (!names.contains(PROPERTY_PRIVILEGE_DESCRIPTION)) {
            names.add(PROPERTY_PRIVILEGE_DESCRIPTION);
         }
      }
      return names;
   }

   @Override
   public Object getValue(Object instance, String propertyName) {
      if (instance instanceof AuthorizationManager.Privilege) {
         if (PROPERTY_PRIVILEGE_NAME.equals(propertyName)) {
            AuthorizationManager.Privilege privilege =
                  (AuthorizationManager.Privilege)instance;
            // For a privilege id "A.B" the keys are "privilege.A.B.label" for name and
            // "privilege.A.B.summary" for description; the stored name field is never returned for
            // this property.
            String nameKey =
                  String.format("privilege.%s.label", privilege.getPrivId());
            return LocalizationUtil.getLocalizedMessage(nameKey, null);
         } else if (PROPERTY_PRIVILEGE_DESCRIPTION.equals(propertyName)) {
            AuthorizationManager.Privilege privilege =
                  (AuthorizationManager.Privilege)instance;
            String descriptionKey =
                  String.format("privilege.%s.summary", privilege.getPrivId());
            return LocalizationUtil.getLocalizedMessage(descriptionKey, null);
         }
      }
      return super.getValue(instance, propertyName);
   }
}
