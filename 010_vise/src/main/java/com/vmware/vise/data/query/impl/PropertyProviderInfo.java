package com.vmware.vise.data.query.impl;

import java.util.Set;

import com.vmware.vise.data.query.PropertyProviderAdapter;

/**
 * A property provider and the requested properties it provides.
 */
public final class PropertyProviderInfo {
   /** The provider. */
   public final PropertyProviderAdapter propertyProvider;
   /** The requested properties it provides. */
   public final Set<String> providedProperties;

   PropertyProviderInfo(PropertyProviderAdapter propertyProvider,
         Set<String> providedProperties) {
      this.propertyProvider = propertyProvider;
      this.providedProperties = providedProperties;
   }

   @Override
   public String toString() {
      return Utils.renderPropertyProvider(propertyProvider) + providedProperties;
   }
}
