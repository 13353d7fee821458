/*
 * Builds the object-scopes part of a plugin manifest from the XML extension elements that the
 * config groups by object type. For each object type, createModel runs buildObjectScopes. That
 * step creates an ObjectScope and routes each element by its extendedPoint value to the summary,
 * configure-category, monitor-category or menu builders. Elements whose point matches none of
 * these, and is not the plain actions point, are gathered in the unsupportedObjectExtensions field
 * and reported through the config only after every scope is built. Menu actions either come from a
 * modal described directly under the extension's object element, or from child references resolved
 * against the actions extensions of the same object type. Locale and icon keys are saved into the
 * config's resource definition as each value is read.
 */
package com.vmware.h5.sdk.plugin.migration.factory.impl;

import com.vmware.h5.sdk.plugin.migration.ExtensionType;
import com.vmware.h5.sdk.plugin.migration.error.PluginManifestError;
import com.vmware.h5.sdk.plugin.migration.factory.ModelFactory;
import com.vmware.h5.sdk.plugin.migration.model.ObjectScopes;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.h5.sdk.plugin.migration.utils.XmlUtils;
import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconReference;
import com.vmware.vise.plugin.manifest.model.object.ObjectScope;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;
import com.vmware.vise.plugin.manifest.model.object.menu.Action;
import com.vmware.vise.plugin.manifest.model.object.menu.ActionTrigger;
import com.vmware.vise.plugin.manifest.model.object.menu.Menu;
import com.vmware.vise.plugin.manifest.model.object.menu.MenuItem;
import com.vmware.vise.plugin.manifest.model.object.menu.Modal;
import com.vmware.vise.plugin.manifest.model.object.menu.Separator;
import com.vmware.vise.plugin.manifest.model.object.size.PixelSize;
import com.vmware.vise.plugin.manifest.model.object.size.SpanSize;
import com.vmware.vise.plugin.manifest.model.object.summary.Card;
import com.vmware.vise.plugin.manifest.model.object.summary.Summary;
import com.vmware.vise.plugin.manifest.model.object.view.Category;
import com.vmware.vise.plugin.manifest.model.object.view.ObjectView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * ObjectScopesModelFactory: Reads object extensions from the PluginBuilderConfig
 * and create the objectScopes model associated with the manifest.
 */
public class ObjectScopesModelFactory implements ModelFactory<ObjectScopes> {

   /**
    * Maps each object type to the extension elements that no builder handled. Only
    * populateObjectScopeViews fills it, and it is read once all scopes are built.
    */
   private Map<ObjectType, List<Element>> unsupportedObjectExtensions = new HashMap<>();

   @Override
   public ObjectScopes createModel(final PluginBuilderConfig pluginBuilderConfig) {
      ObjectScopes objectScopes = new ObjectScopes();
      objectScopes.setObjectScopesMap(buildObjectScopes(pluginBuilderConfig));
      // This must run after setObjectScopesMap's argument is computed, because the unsupported map
      // is filled only while buildObjectScopes walks the elements.
      logUnsupportedObjectExtensions(pluginBuilderConfig, this.unsupportedObjectExtensions);
      return objectScopes;
   }

   private Map<ObjectType, ObjectScope> buildObjectScopes(final PluginBuilderConfig pluginBuilderConfig) {
      Map<ObjectType, ObjectScope> objectScopesMap = new HashMap<>();
      Map<ObjectType, List<Element>> objectTypeExtensionsMap
            = pluginBuilderConfig.getObjectTypeExtensionsMap();

      // Each object type gets a fresh scope. Its elements are processed in list order, so repeated
      // category views are appended in that order. A scope with nothing set is dropped, and its
      // object type is then absent from the result map.
      for (Map.Entry<ObjectType, List<Element>> entry : objectTypeExtensionsMap.entrySet()) {
         ObjectScope objectScope = new ObjectScope();

         for (Element element : entry.getValue()) {
            populateObjectScopeViews(pluginBuilderConfig, objectScope, element, entry.getKey());
         }

         if (isObjectScopeValid(objectScope)) {
            objectScopesMap.put(entry.getKey(), objectScope);
         }
      }

      return objectScopesMap;
   }

   private void populateObjectScopeViews(final PluginBuilderConfig pluginBuilderConfig,
         final ObjectScope objectScope, final Element element, final ObjectType objectType) {
      // Routes the element by extension point. Category and manage-setting views both feed the
      // configure category. Plain actions elements create no scope entry here:
      // setMenuActionsForHTMLSdkActions only looks them up later, so they are kept out of the
      // unsupported list.
      String extendedPoint = XmlUtils.getChildElementNodeValue(element, "extendedPoint");

      if (ExtensionType.SUMMARY_VIEWS.matches(extendedPoint)) {
         setSummaryView(pluginBuilderConfig, objectScope, element);

      } else if (ExtensionType.CATEGORY_VIEWS.matches(extendedPoint) ||
            ExtensionType.MANAGE_SETTING_VIEWS.matches(extendedPoint)) {
         setConfigureCategory(pluginBuilderConfig, objectScope, element);

      } else if (ExtensionType.MONITOR_VIEWS.matches(extendedPoint)) {
         setMonitorCategory(pluginBuilderConfig, objectScope, element);

      } else if (ExtensionType.ACTIONS_SPECS.matches(extendedPoint) ||
            ExtensionType.SOLUTION_MENUS.matches(extendedPoint)) {
         setMenuActions(pluginBuilderConfig, objectScope, element, objectType);

      } else if (!ExtensionType.ACTIONS.matches(extendedPoint)) {
         this.unsupportedObjectExtensions.computeIfAbsent(objectType, o -> new ArrayList<>()).add(element);
      }
   }

   /**
    * Builds a summary card from the last "object" child of the extension and assigns it to the
    * scope. This replaces any earlier summary, so only the last summary view of an object type
    * survives.
    */
   private void setSummaryView(final PluginBuilderConfig pluginBuilderConfig,
         final ObjectScope objectScope,
         final Element summaryViewExtension) {
      Summary summary = new Summary();
      Card card = new Card();
      final Element objectEl = XmlUtils.getLastChildElementNode(summaryViewExtension, "object");

      // set title key to card
      String title = PluginMigrationUtils
            .saveAndReturnLocaleKey(pluginBuilderConfig.getPluginDefaultBundleName(),
                  pluginBuilderConfig.getResourceDefinition(),
                  XmlUtils.getLastChildElementNodeValue(objectEl, "name"));

      // The icon is optional: the card gets an icon reference only when the name is non-empty, and
      // the stored value is the key returned after saving the icon into the resource definition.
      String icon = XmlUtils.getLastChildElementNodeValue(objectEl, "icon");
      if (!PluginMigrationUtils.isStringEmpty(icon)) {

         String iconResource = PluginMigrationUtils.saveAndReturnIconKey(
               pluginBuilderConfig.getPluginDefaultBundleName(),
               pluginBuilderConfig.getResourceDefinition(),
               icon);

         SpriteSheetIconReference spriteSheetIconRef = new SpriteSheetIconReference();
         spriteSheetIconRef.name = iconResource;
         card.setIcon(spriteSheetIconRef);
      }

      // createSpanSize returns null unless both height and width are present, so the card may
      // receive a null size.
      card.changeUri(PluginMigrationUtils.getUri(pluginBuilderConfig.getManifest(), objectEl));
      // set the span size to card
      card.changeSize(createSpanSize(summaryViewExtension));

      card.setTitleKey(title);

      summary.setCard(card);

      objectScope.summary = summary;
   }

   /**
    * Each call reuses the configure category already on the scope, so every categoryView or
    * manageSettingView adds one more view instead of replacing the earlier ones.
    */
   private void setConfigureCategory(final PluginBuilderConfig pluginBuilderConfig,
         final ObjectScope objectScope,
         final Element categoryViewExtension) {
      //check if categoryView or manageSettingView was already read and added to the objectScope
      Category existingCategory = getExistingCategory(objectScope, true);
      Category category = createCategoryView(pluginBuilderConfig, existingCategory, categoryViewExtension);
      objectScope.configureCategory = category;
   }

   private void setMonitorCategory(final PluginBuilderConfig pluginBuilderConfig,
         final ObjectScope objectScope,
         final Element categoryViewExtension) {
      // Same append rule as the configure category, but for the monitor category.
      Category existingCategory = getExistingCategory(objectScope, false);
      Category category = createCategoryView(pluginBuilderConfig, existingCategory, categoryViewExtension);
      objectScope.monitorCategory = category;
   }

   private Category getExistingCategory(final ObjectScope objectScope, final boolean isConfigureCategory) {
      // true selects the configure category and false the monitor category; either may still be
      // null.
      return isConfigureCategory ?
            objectScope.configureCategory : objectScope.monitorCategory;
   }

   /**
    * Returns a category holding all previous views plus one new view built from this extension.
    * When a category exists, it is mutated and returned as the same object. For example, with 2
    * existing views a new array of length 3 is made, indices 0 and 1 are copied, and the new view
    * goes in index 2. When none exists, a new category gets a one-element array.
    */
   private Category createCategoryView(final PluginBuilderConfig pluginBuilderConfig,
         Category category,
         final Element categoryViewExtension) {
      ObjectView[] objectViews;

      // If categoryView was already parsed, we retrieve the existing views
      // and create a new array with an increased size for the next categoryView
      if (category != null) {
         ObjectView[] existingViews = category.getStandardViews();
         int len = existingViews.length;
         objectViews = new ObjectView[len + 1];
         System.arraycopy(existingViews, 0, objectViews, 0, len);
      } else {
         category = new Category();
         objectViews = new ObjectView[1];
      }

      ObjectView objectView = new ObjectView();
      final Element objectEl = XmlUtils.getLastChildElementNode(categoryViewExtension, "object");
      objectView.setLabelKey(PluginMigrationUtils.saveAndReturnLocaleKey(
            pluginBuilderConfig.getPluginDefaultBundleName(),
            pluginBuilderConfig.getResourceDefinition(),
            XmlUtils.getLastChildElementNodeValue(objectEl, "name")));

      // The navigation id is the extension element's own id attribute, not a value from its object
      // child.
      objectView.setNavigationId(XmlUtils.getAttributeValue(categoryViewExtension, "id"));
      objectView.setUri(PluginMigrationUtils.getUri(pluginBuilderConfig.getManifest(), objectEl));

      objectViews[objectViews.length - 1] = objectView;
      category.setViews(objectViews);
      return category;
   }

   /**
    * Merges this extension's menu items into the scope's menu. Existing actions are copied into a
    * mutable list because the menu stores a fixed array.
    */
   private void setMenuActions(final PluginBuilderConfig pluginBuilderConfig,
         final ObjectScope objectScope,
         final Element viseActionsExtension,
         final ObjectType objectType) {
      Menu menu = objectScope.menu;
      List<MenuItem> menuItemList;
      if (menu == null) {
         menu = new Menu();
         menuItemList = new ArrayList<>();
      } else {
         menuItemList = menu.actions == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(menu.actions));
      }

      final Element objectEl = XmlUtils.getLastChildElementNode(viseActionsExtension, "object");
      // Always seek for children element within the actions view under object element
      Element actionsChildrenEl = XmlUtils.getChildElement(objectEl, "children");
      if (actionsChildrenEl != null) {
         setMenuActionsForHTMLSdkActions(pluginBuilderConfig, menuItemList, actionsChildrenEl, objectType);
      } else {
         final String extensionId = XmlUtils.getAttributeValue(viseActionsExtension, "id");
         setMenuActionSpecForHTMLBridgeSdkAction(pluginBuilderConfig, menuItemList, objectEl, extensionId);
      }

      // The menu is attached or rewritten only when at least one item exists, so an extension that
      // yields nothing leaves a missing menu missing and keeps the scope eligible for removal in
      // isObjectScopeValid.
      if (!menuItemList.isEmpty()) {
         menu.actions = menuItemList.toArray(new MenuItem[menuItemList.size()]);
         objectScope.menu = menu;
      }
   }

   /**
    * Sets menu actions for the ActionSpec used by HTML 5 remote applications' architecture.
    */
   private void setMenuActionSpecForHTMLBridgeSdkAction(final PluginBuilderConfig pluginBuilderConfig,
         final List<MenuItem> menuItemList,
         final Element objectEl,
         final String extensionId) {
      // An object without a "modal" child adds no menu item at all.
      Element modalEl = XmlUtils.getChildElement(objectEl, "modal");
      // Not all actions have defined model element
      if (modalEl != null) {
         Modal modal = new Modal();
         String actionUrl = XmlUtils.getLastChildElementNodeValue(modalEl, "url");
         String size = XmlUtils.getLastChildElementNodeValue(modalEl, "size");

         modal.changeUri(PluginMigrationUtils.getUri(pluginBuilderConfig.getManifest(), actionUrl));
         // Boolean.valueOf gives true only for "true" in any case; a missing or other value gives
         // false.
         modal.changeClosable(
               Boolean.valueOf(XmlUtils.getLastChildElementNodeValue(modalEl, "closable")));
         // The title key and the label key further down are both saved from the same "label" child
         // of the object element.
         modal.changeTitleKey(
               PluginMigrationUtils.saveAndReturnLocaleKey(pluginBuilderConfig.getPluginDefaultBundleName(),
                     pluginBuilderConfig.getResourceDefinition(),
                     XmlUtils.getLastChildElementNodeValue(objectEl, "label")));

         // The size text is expected as "width,height"; see createPixelSize for how partial values
         // behave.
         PixelSize pixelSize = createPixelSize(size);
         if (pixelSize != null) {
            modal.changeSize(pixelSize);
         }

         Action<? extends ActionTrigger> action = new Action<>(modal);
         action.setId(extensionId);
         action.changeLabelKey(
               PluginMigrationUtils.saveAndReturnLocaleKey(pluginBuilderConfig.getPluginDefaultBundleName(),
                     pluginBuilderConfig.getResourceDefinition(),
                     XmlUtils.getLastChildElementNodeValue(objectEl, "label")));

         String iconReference = XmlUtils.getLastChildElementNodeValue(objectEl, "icon");
         if (!PluginMigrationUtils.isStringEmpty(iconReference)) {
            SpriteSheetIconReference spriteSheetIconRef = new SpriteSheetIconReference();

            spriteSheetIconRef.name = PluginMigrationUtils
                  .saveAndReturnIconKey(pluginBuilderConfig.getPluginDefaultBundleName(),
                        pluginBuilderConfig.getResourceDefinition(), iconReference);
            action.changeIcon(spriteSheetIconRef);
         }
         action.changeAcceptsMultipleTargets(Boolean
               .valueOf(XmlUtils.getLastChildElementNodeValue(objectEl, "acceptsMultipleTargets")));

         menuItemList.add(action);
      }
   }

   /**
    * Sets the menu actions for the ActionSpec used by HTML 5 sdk plugin architecture.
    */
   private void setMenuActionsForHTMLSdkActions(final PluginBuilderConfig pluginBuilderConfig,
         final List<MenuItem> menuItemList,
         final Element actionReferencesEl,
         final ObjectType objectType) {
      // Gathers the ActionMenuItemSpec references from every Array child, in document order, so
      // the menu keeps the order in which they were declared.
      List<Element> actionArrayElements = XmlUtils.getChildElements(actionReferencesEl,
            "Array");
      List<Element> actionMenuSpecReferences = new ArrayList<>();
      for (Element actionArrayElement : actionArrayElements) {
         actionMenuSpecReferences
               .addAll(XmlUtils.getChildElements(actionArrayElement, "com.vmware.actionsfw.ActionMenuItemSpec"));
      }

      Map<ObjectType, List<Element>> objectTypeExtensionsMap =
            pluginBuilderConfig.getObjectTypeExtensionsMap();

      // The actions extensions are searched only within this object type's element list.
      // objectType was taken from iterating this same map in buildObjectScopes.
      List<Element> actionEls = getActionElements(objectTypeExtensionsMap.get(objectType));

      for (Element actionSpecsRef : actionMenuSpecReferences) {
         String type = XmlUtils.getLastChildElementNodeValue(actionSpecsRef, "type");
         // The type is compared without case. Only "action" and "separator" produce items, and
         // other types are silently ignored.
         if ("action".equalsIgnoreCase(type)) {
            final String actionId = XmlUtils.getLastChildElementNodeValue(actionSpecsRef, "uid");

            Element actionSpecEl = getActionSpecElementById(actionEls, actionId);

            // A uid that matches no ActionSpec is skipped without being reported.
            if (actionSpecEl != null) {
               Element rootEl = XmlUtils.getLastChildElementNode(actionSpecEl, "delegate",
                     "object", "root");
               String className = XmlUtils.getLastChildElementNodeValue(actionSpecEl, "delegate",
                     "className");
               // Only the two listed delegate class names can be turned into modal actions. Any
               // other delegate, including a missing className, is reported as unsupported and
               // skipped.
               if (!"com.vmware.vsphere.client.HtmlPluginModalAction".equals(className) &&
                     !"com.vmware.vsphere.client.htmlbridge.HtmlActionDelegate".equals(className)) {
                  addUnsupportedActionExtension(pluginBuilderConfig, objectType, actionSpecEl, className);
                  continue;
               }

               Modal modal = new Modal();
               String title = XmlUtils.getLastChildElementNodeValue(rootEl, "dialogTitle");
               String size = XmlUtils.getLastChildElementNodeValue(rootEl, "dialogSize");

               // A delegate with neither a dialog title nor a dialog size is also reported and
               // skipped; one of the two is enough to build the modal.
               if (PluginMigrationUtils.isStringEmpty(title) && PluginMigrationUtils.isStringEmpty(size)) {
                  addUnsupportedActionExtension(pluginBuilderConfig, objectType, actionSpecEl, className);
                  continue;
               }

               String actionUrl = XmlUtils.getLastChildElementNodeValue(rootEl, "actionUrl");
               modal.changeUri(PluginMigrationUtils.getUri(pluginBuilderConfig.getManifest(), actionUrl));
               modal.changeTitleKey(
                     PluginMigrationUtils.saveAndReturnLocaleKey(pluginBuilderConfig.getPluginDefaultBundleName(),
                           pluginBuilderConfig.getResourceDefinition(),
                           XmlUtils.getLastChildElementNodeValue(rootEl, "dialogTitle")));
               // The accessibility title key is saved even when that child is absent, passing
               // saveAndReturnLocaleKey whatever value the lookup returned.
               modal.changeAccessibilityTitleKey(
                     PluginMigrationUtils.saveAndReturnLocaleKey(pluginBuilderConfig.getPluginDefaultBundleName(),
                           pluginBuilderConfig.getResourceDefinition(), XmlUtils
                                 .getLastChildElementNodeValue(rootEl, "dialogAccessibilityTitle")));

               PixelSize pixelSize = createPixelSize(size);
               if (pixelSize != null) {
                  modal.changeSize(pixelSize);
               }

               Action<? extends ActionTrigger> action = new Action<>(modal);
               // The action id is the uid taken from the menu reference, which equals the uid of
               // the matched ActionSpec.
               action.setId(actionId);
               action.changeLabelKey(
                     PluginMigrationUtils.saveAndReturnLocaleKey(pluginBuilderConfig.getPluginDefaultBundleName(),
                           pluginBuilderConfig.getResourceDefinition(),
                           XmlUtils.getLastChildElementNodeValue(actionSpecEl, "label")));

               // Label, icon and acceptsMultipleTargets come from the ActionSpec element, while
               // the modal's URL, title and size come from its delegate's object root.
               String iconReference = XmlUtils.getLastChildElementNodeValue(actionSpecEl, "icon");
               if (!PluginMigrationUtils.isStringEmpty(iconReference)) {
                  SpriteSheetIconReference spriteSheetIconRef = new SpriteSheetIconReference();

                  spriteSheetIconRef.name = PluginMigrationUtils
                        .saveAndReturnIconKey(pluginBuilderConfig.getPluginDefaultBundleName(),
                              pluginBuilderConfig.getResourceDefinition(), iconReference);
                  action.changeIcon(spriteSheetIconRef);
               }
               action.changeAcceptsMultipleTargets(Boolean
                     .valueOf(XmlUtils.getLastChildElementNodeValue(actionSpecEl, "acceptsMultipleTargets")));

               menuItemList.add(action);
            }
         } else if ("separator".equalsIgnoreCase(type)) {
            // A separator reference needs no lookup and is added in place, so it keeps its
            // position relative to the actions.
            menuItemList.add(new Separator());
         }
      }
   }

   private void addUnsupportedActionExtension(PluginBuilderConfig pluginBuilderConfig, ObjectType objectType,
         Element actionSpecEl, String className) {
      // The error message template is filled with the actions extension name, the object type's
      // vSphere types and the delegate class name. The rejected ActionSpec is reported as a
      // one-element list under the actions extension key.
      PluginManifestError error = PluginManifestError.ACTION_SPECS_UNSUPPORTED_ERR;
      String message = String.format(error.getMessage(), ExtensionType.ACTIONS.toString(),
            objectType.getVsphereObjectTypes(), className);

      PluginMigrationUtils.addToUnsupportedExtensions(pluginBuilderConfig, ExtensionType.ACTIONS.toString(),
            objectType, message, error.getErrorCode(), Collections.singletonList(actionSpecEl));
   }

   /**
    * Collects elements whose extension point is the actions extension point.
    */
   private List<Element> getActionElements(final List<Element> elements) {
      // Keeps elements whose extendedPoint equals the string form of ACTIONS exactly, using equals
      // rather than the matches check used in populateObjectScopeViews.
      List<Element> filteredActionElements = new ArrayList<>();
      for (Element element : elements) {
         String extendedPoint = XmlUtils.getChildElementNodeValue(element, "extendedPoint");
         if (extendedPoint.equals(ExtensionType.ACTIONS.toString())) {
            filteredActionElements.add(element);
         }
      }

      return filteredActionElements;
   }

   /**
    * Gets the ActionSpec elements set within object element of the action extension, filtered by the provided action id.
    */
   private Element getActionSpecElementById(final List<Element> actionElements,
         final String actionId) {
      // Iterate over the Actionspec element (delegates) and return action which is requested the menu by id
      for (Element actionElement : actionElements) {
         Element actionsEl = XmlUtils.getLastChildElementNode(actionElement,
               "object", "actions");

         if (actionsEl != null) {
            List<Element> actionSpecElements = XmlUtils.getChildElements(actionsEl,
                  "com.vmware.actionsfw.ActionSpec");
            for (Element actionSpecEl : actionSpecElements) {
               if (actionId.equals(XmlUtils.getChildElementNodeValue(actionSpecEl, "uid"))) {
                  return actionSpecEl;
               }
            }
         }
      }
      return null;
   }

   /**
    * Creates the PixelSize object that will be assigned to the Modal menu item.
    * @param dialogSize String coming from the HTML SDK plugin architecture defining the size of the action modal.
    * @return PixelSize object or null, if can't retrieve the size.
    */
   private PixelSize createPixelSize(final String dialogSize) {
      PixelSize pixelSize = null;
      if (!PluginMigrationUtils.isStringEmpty(dialogSize)) {
         pixelSize = new PixelSize();

         // For example, "400,300" gives width 400 and height 300, and "400,300,1" ignores the
         // third part. "400" still returns a PixelSize, but with neither dimension set. Parts are
         // parsed as-is, so "400, 300" throws NumberFormatException because of the space.
         String[] pixels = dialogSize.split(",");
         if (pixels.length >= 2) {
            pixelSize.changeWidth(Integer.parseInt(pixels[0]));
            pixelSize.changeHeight(Integer.parseInt(pixels[1]));
         }
      }

      return pixelSize;
   }

   private SpanSize createSpanSize(final Element summaryViewExtension) {
      // Both values are read along object/size/height and object/size/width under the extension,
      // taking the last match at each level.
      String height = XmlUtils.getLastChildElementNodeValue(
            summaryViewExtension,
            "object",
            "size",
            "height");

      String width = XmlUtils.getLastChildElementNodeValue(summaryViewExtension,
            "object",
            "size",
            "width");

      SpanSize spanSize = null;
      // A span is built only when both dimensions are present; otherwise null is returned.
      // Non-numeric text makes Integer.parseInt throw NumberFormatException.
      if (!PluginMigrationUtils.isStringEmpty(height) &&
            !PluginMigrationUtils.isStringEmpty(width)) {
         spanSize = new SpanSize();
         spanSize.changeHeight(Integer.parseInt(height));
         spanSize.changeWidth(Integer.parseInt(width));
      }

      return spanSize;
   }

   private void logUnsupportedObjectExtensions(final PluginBuilderConfig pluginBuilderConfig,
         final Map<ObjectType, List<Element>> unsupportedObjectExtensions) {
      // Emits one report for each vSphere type of each object type, and each report carries the
      // full list of unhandled elements for that object type.
      unsupportedObjectExtensions.forEach((objectType, elements) -> {
         String folderType = (String) objectType.getMetadata().get("folderType");
         objectType.getVsphereObjectTypes().forEach(vSphereObjectType -> {
            StringBuilder typeBuilder = new StringBuilder(vSphereObjectType);
            if (folderType != null) {
               // When the metadata has a folderType, it is appended to the name. For example,
               // vSphere type X with folderType Y gives the name "X - Y" and the extension info
               // "unsupported-object-extensions-X - Y".
               typeBuilder.append(" - ").append(folderType);
            }
            String name = typeBuilder.toString();
            String extensionInfo = String.format("unsupported-object-extensions-%s", name);
            PluginManifestError error = PluginManifestError.OBJECT_EXTENSIONS_UNSUPPORTED_ERR;
            String message = String.format(error.getMessage(), name);
            PluginMigrationUtils.addToUnsupportedExtensions(pluginBuilderConfig, extensionInfo,
                  objectType, message, error.getErrorCode(), elements);
         });
      });
   }

   /**
    * A scope is kept only when at least one of its configure category, monitor category, menu or
    * summary was set by the builders above.
    */
   private boolean isObjectScopeValid(final ObjectScope objectScope) {
      // if none of the ObjectScope's properties was initialized this means that
      // it contains no elements and no need for this ObjectScope to exist.
      if (objectScope == null) {
         return false;
      } else if (objectScope.configureCategory == null &&
            objectScope.monitorCategory == null &&
            objectScope.menu == null &&
            objectScope.summary == null) {
         return false;
      }

      return true;
   }
}
