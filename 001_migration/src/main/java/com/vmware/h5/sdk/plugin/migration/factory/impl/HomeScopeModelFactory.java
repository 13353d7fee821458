/*
 * Turns the global view extensions in a PluginBuilderConfig into a HomeScope that holds one
 * HomeView. createModel walks a copy of the extension map in its iteration order and takes the
 * first entry containing an element whose extendedPoint child equals the GLOBAL_VIEWS type. It
 * builds the view from that element with createHomeView and reports every later entry to the
 * config as unsupported. It returns null when no entry has a matching element.
 */
package com.vmware.h5.sdk.plugin.migration.factory.impl;

import com.vmware.h5.sdk.plugin.migration.ExtensionType;
import com.vmware.h5.sdk.plugin.migration.error.PluginManifestError;
import com.vmware.h5.sdk.plugin.migration.factory.ModelFactory;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.h5.sdk.plugin.migration.utils.XmlUtils;
import com.vmware.vise.plugin.manifest.model.home.HomeScope;
import com.vmware.vise.plugin.manifest.model.home.HomeView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Element;

/**
 * Implementation of ModelFactory for HomeScope.
 */
public class HomeScopeModelFactory implements ModelFactory<HomeScope> {

   /**
    * {@inheritDoc}
    */
   @Override
   public HomeScope createModel(final PluginBuilderConfig pluginBuilderConfig) {

      HomeScope homeScope = null;

      final Map<String, List<Element>> globalViewExtensionsMap =
            pluginBuilderConfig.getGlobalViewExtensionsMap();

      // The copy is filled in the source map's iteration order, and the loop follows that order.
      final LinkedHashMap<String, List<Element>> globalExtensions =
            new LinkedHashMap<>(globalViewExtensionsMap);

      for (final Map.Entry<String, List<Element>> entry : globalExtensions
            .entrySet()) {

         // Until a view is found, entries without a GLOBAL_VIEWS element are skipped without a
         // report; afterwards each remaining entry is reported, so only one global view is
         // migrated. For example, with entries A (matching), B and C, A builds the view while B
         // and C are both reported.
         if (homeScope == null) {

            final Optional<Element> optionalElement =
                  entry.getValue().stream()
                  .filter(
                        e -> ExtensionType.GLOBAL_VIEWS.toString()
                        .equals(XmlUtils.getChildElementNodeValue(
                              e, "extendedPoint")))
                  .findFirst();

            if (optionalElement.isPresent()) {

               final Element globalViewExtension = optionalElement.get();

               homeScope = new HomeScope();

               final HomeView homeView =
                     createHomeView(pluginBuilderConfig, globalViewExtension);

               homeScope.view = homeView;

            }

         } else {

            final PluginManifestError error = PluginManifestError.GLOBAL_VIEWS_UNSUPPORTED_ERR;

            final String message = String.format(error.getMessage(),
                  ExtensionType.GLOBAL_VIEWS.toString());

            // The entry's whole element list is recorded, not only the elements that match.
            PluginMigrationUtils.addToUnsupportedExtensions(pluginBuilderConfig,
                  ExtensionType.GLOBAL_VIEWS.toString(), message,
                  error.getErrorCode(), entry.getValue());
         }
      }

      return homeScope;
   }

   /**
    * Helper API method to create HomeView from the provided global view
    * extension.
    *
    *
    * @param pluginBuilderConfig
    *           PluginBuilderConfig object
    * @param homeViewExtension
    *           element
    *
    * @return HomeView HomeView object
    */
   private HomeView createHomeView(final PluginBuilderConfig pluginBuilderConfig,
         final Element homeViewExtension) {

      HomeView homeView = null;

      // A null extension yields a null view; createModel always passes the element taken from a
      // present Optional.
      if (homeViewExtension != null) {

         homeView = new HomeView();

         homeView.setNavigationId(XmlUtils.getAttributeValue(homeViewExtension,
               "id"));
         homeView.setNavigationVisible(true);

         // The last "object" child supplies the view's URI, resolved against the manifest by
         // PluginMigrationUtils.getUri.
         final Element objElement = XmlUtils.getLastChildElementNode(
               homeViewExtension, "object");

         homeView.setUri(PluginMigrationUtils.getUri(
               pluginBuilderConfig.getManifest(), objElement));
      }

      return homeView;
   }
}
