/*
 * Loads metadata from bundles into the registry. The constructor adds a bundle listener, then
 * scans bundles already STARTING or ACTIVE, and both paths go through registerBundleMetadata. That
 * method deserializes a bundle's metadata, builds a message localizer over a class loader proxying
 * that bundle, marks each type as not user searchable, and registers type and property metadata.
 */
package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.ResourceUtilMessageLocalizer;
import com.vmware.vise.metadata.TypeDescriptor;
import com.vmware.vise.util.osgi.BundleProxyClassLoader;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class BundleMetadataActivator {

   private static final Log _logger = LogFactory.getLog(BundleMetadataActivator.class);

   private final MetadataServiceRegistryInternal _metadataRegistry;

   public BundleMetadataActivator(
      BundleContext context,
      MetadataServiceRegistryInternal metadataRegistry) {

      _metadataRegistry = metadataRegistry;

      // The listener is added before the scan, so a bundle that starts between the two steps is
      // still picked up.
      context.addBundleListener(new InternalBundleListener());

      // Iterate through bundles in order to pick up all metadata that has been started
      // before the service is registered. State of each bundle is checked and only those
      // in STARTING or ACTIVE state interest us.
      Bundle[] existingBundles = context.getBundles();

      for (Bundle bundle : existingBundles) {
         // Bundle states are bit flags, so masking with STARTING | ACTIVE matches either one; a
         // RESOLVED bundle gives 0 and is skipped.
         if ((bundle.getState() & (Bundle.STARTING | Bundle.ACTIVE)) != 0) {
            registerBundleMetadata(bundle);
         }
      }
   }

   private class InternalBundleListener implements BundleListener {

      @Override
      public void bundleChanged(BundleEvent event) {

         Bundle bundle = event.getBundle();
         if (null == bundle) {
            return;
         }

         // Only STARTED events register metadata; every other event type is ignored.
         if (event.getType() == BundleEvent.STARTED) {
            registerBundleMetadata(bundle);
         }
      }

   }

   private void registerBundleMetadata(Bundle bundle) {

      BundleMetadata bundleMetadata = BundleMetadataDeserializer.getBundleMetadata(bundle);
      // A null result means the bundle carries no metadata, so nothing is registered for it.
      if (null != bundleMetadata) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Metadata Service is registering the metadata found" +
               " in bundle '" + bundle.getSymbolicName() + "'");
         }
         BundleProxyClassLoader bundleClassLoader =
            BundleProxyClassLoader.createBundleProxyClassLoader(bundle, true);

         ResourceUtilMessageLocalizer locService =
            new ResourceUtilMessageLocalizer(bundleClassLoader);

         if (null != bundleMetadata.typeInfo) {
            // Tags are rewritten before registration, so the registry receives the types already
            // marked not user searchable.
            processTypeInfo(bundleMetadata.typeInfo);
            _metadataRegistry.registerTypeMetadata(bundleMetadata.typeInfo,
               locService);
         }
         if (null != bundleMetadata.propertyInfo) {
            _metadataRegistry.registerPropertyMetadata(
               bundleMetadata.propertyInfo, locService);
         }
      }
   }

   /**
    * Set the value of the "userSearchable" tag of every given type to false.
    */
   private void processTypeInfo(TypeDescriptorEx[] typeInfo) {
      for (TypeDescriptorEx typeDescriptorEx : typeInfo) {
         TypeDescriptor typeDesc = typeDescriptorEx.getTypeDescriptor();

         // A missing tag map is created so put cannot fail on null; existing tags are kept and
         // only userSearchable is overwritten.
         if (typeDesc.tags == null) {
            typeDesc.tags = new HashMap<String, String>();
         }

         typeDesc.tags.put("userSearchable", "false");
      }
   }

}
