/*
 * Maps extension point names to the handler that transforms extensions for them. A static
 * initializer fills a name-to-handler map once. It adds exact point names built from a list of
 * object types, plus bare suffix entries. getExtensionHandler tries an exact match first, then any
 * registered key the point ends with, then a DefaultExtensionHandler. Template instances bypass
 * this lookup and use getTemplateInstanceHandler.
 */
package com.vmware.vise.vim.extension.flex;

import java.util.HashMap;
import java.util.Map;

final class ExtensionHandlerFactory {
   private static ExtensionHandlerFactory _factory = new ExtensionHandlerFactory();
   /**
    * Written only in the static initializer, which the JVM finishes before any other use of the
    * class, so later lookups only read it.
    */
   private static Map<String, ExtensionHandler> handlersByExtensionPoint =
         new HashMap<String, ExtensionHandler>();

   static ExtensionHandler DEFAULT_HANDLER;

   static ExtensionHandler TEMPLATE_INSTANCE_HANDLER;

   static {
      handlersByExtensionPoint.put("vise.global.views",
            ViewExtensionHandler.getInstance());

      // Each type yields seven view points handled by ViewExtensionHandler and one list-columns
      // point. For vm these include vsphere.core.vm.summaryViews and vsphere.core.vm.list.columns.
      final String[] objectTypes = new String[] {
            "cluster",
            "datacenter",
            "dscluster",
            "dvs",
            "dvPortgroup",
            "folder",
            "host",
            "hp",
            "network",
            "resourcePool",
            "datastore",
            "vApp",
            "vm",
            "template"
      };
      for (String objectType : objectTypes) {
         handlersByExtensionPoint.put("vsphere.core." + objectType
               + ".summarySectionViews",
               ViewExtensionHandler.getInstance());
         handlersByExtensionPoint.put("vsphere.core." + objectType
               + ".summaryViews",
               ViewExtensionHandler.getInstance());
         handlersByExtensionPoint.put("vsphere.core." + objectType
               + ".monitorViews",
               ViewExtensionHandler.getInstance());
         handlersByExtensionPoint.put("vsphere.core." + objectType
               + ".monitor.performanceViews",
               ViewExtensionHandler.getInstance());
         handlersByExtensionPoint.put("vsphere.core." + objectType
               + ".manageViews",
               ViewExtensionHandler.getInstance());
         handlersByExtensionPoint.put("vsphere.core." + objectType
               + ".manage.settingsViews",
               ViewExtensionHandler.getInstance());
         handlersByExtensionPoint.put("vsphere.core." + objectType
               + ".manage.alarmDefinitionsViews",
               ViewExtensionHandler.getInstance());
      }

      handlersByExtensionPoint.put("vise.navigator.nodespecs",
            ObjectNavigatorExtensionHandler.getInstance());
      handlersByExtensionPoint.put("vise.relateditems.specs",
            RelatedItemExtensionHandler.getInstance());

      handlersByExtensionPoint.put("vise.actions.sets",
            ActionsSetsExtensionHandler.getInstance());

      // the following extension points are for the list columns
      for (String objectType : objectTypes) {
         handlersByExtensionPoint.put("vsphere.core." + objectType
               + ".list.columns",
               ListColumnExtensionHandler.getInstance());
      }

      // Suffix entries, used when an extension point has no exact match
      handlersByExtensionPoint.put(".summarySectionViews",
            ViewExtensionHandler.getInstance());
      handlersByExtensionPoint.put(".summaryViews",
            ViewExtensionHandler.getInstance());
      handlersByExtensionPoint.put(".monitorViews",
            ViewExtensionHandler.getInstance());
      handlersByExtensionPoint.put(".monitor.performanceViews",
            ViewExtensionHandler.getInstance());
      handlersByExtensionPoint.put(".manageViews",
            ViewExtensionHandler.getInstance());
      handlersByExtensionPoint.put(".manage.settingsViews",
            ViewExtensionHandler.getInstance());
      handlersByExtensionPoint.put(".manage.alarmDefinitionsViews",
            ViewExtensionHandler.getInstance());
      handlersByExtensionPoint.put(".list.columns",
            ListColumnExtensionHandler.getInstance());

      // Assigned after the map is filled. The map never holds this handler, so it is reached only
      // when no key matches.
      DEFAULT_HANDLER = new DefaultExtensionHandler();

      TEMPLATE_INSTANCE_HANDLER = new TemplateInstanceHandler();
   }

   static ExtensionHandlerFactory getInstance() {
      return _factory;
   }

   /**
    * Example: vsphere.core.vm.manageViews matches exactly. my.point.manageViews has no exact entry
    * but ends with .manageViews, so it gets ViewExtensionHandler. my.point matches nothing and
    * gets the default handler.
    */
   ExtensionHandler getExtensionHandler(String extensionPoint) {
      ExtensionHandler handler =
            handlersByExtensionPoint.get(extensionPoint);
      if (handler == null) {
         // fall back to a registered key the extensionPoint ends with
         for (String ep : handlersByExtensionPoint.keySet()) {
            if (extensionPoint.endsWith(ep)) {
               return handlersByExtensionPoint.get(ep);
            }
         }
         handler = DEFAULT_HANDLER;
      }
      return handler;
   }

   ExtensionHandler getTemplateInstanceHandler() {
      return TEMPLATE_INSTANCE_HANDLER;
   }
}
