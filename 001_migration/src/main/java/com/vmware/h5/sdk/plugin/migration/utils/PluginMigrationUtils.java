package com.vmware.h5.sdk.plugin.migration.utils;

import com.vmware.h5.sdk.plugin.migration.ExtensionType;
import com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants;
import com.vmware.h5.sdk.plugin.migration.UnsupportedExtensionInfo;
import com.vmware.h5.sdk.plugin.migration.error.PluginManifestError;
import com.vmware.h5.sdk.plugin.migration.model.Manifest;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.model.ResourceDefinition;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers of the plugin manifest conversion.
 */
public class PluginMigrationUtils {

   /**
    * Extension points of one object type, e.g. "vsphere.core.vm.monitorViews"; group 1 names the
    * object type.
    */
   private static final Pattern OBJECT_EXTENSION_POINT = Pattern.compile("vsphere\\.core\\.(\\w+)\\..+");

   /**
    * A locale or icon reference to a resource key, "#{key}" or "#{bundle:key}".
    */
   private static final Pattern RESOURCE_REFERENCE = Pattern.compile("#\\{(?:[^:}]*:)?([^}]+)\\}");

   /**
    * The object type names used in the object extension points.
    */
   private static final Map<String, ObjectType> EXTENSION_POINT_OBJECT_TYPES = new HashMap<>();

   static {
      EXTENSION_POINT_OBJECT_TYPES.put("vm", ObjectType.VM);
      EXTENSION_POINT_OBJECT_TYPES.put("host", ObjectType.HOST);
      EXTENSION_POINT_OBJECT_TYPES.put("cluster", ObjectType.CLUSTER);
      EXTENSION_POINT_OBJECT_TYPES.put("datacenter", ObjectType.DATACENTER);
      EXTENSION_POINT_OBJECT_TYPES.put("datastore", ObjectType.DATASTORE);
      EXTENSION_POINT_OBJECT_TYPES.put("network", ObjectType.NETWORK);
      EXTENSION_POINT_OBJECT_TYPES.put("dvs", ObjectType.DVS);
      EXTENSION_POINT_OBJECT_TYPES.put("dvPortgroup", ObjectType.DV_PORTGROUP);
      EXTENSION_POINT_OBJECT_TYPES.put("resourcePool", ObjectType.RESOURCE_POOL);
      EXTENSION_POINT_OBJECT_TYPES.put("vApp", ObjectType.VAPP);
   }

   public static boolean isStringEmpty(final String value) {
      return value == null || value.isEmpty();
   }

   public static void printPluginManifestConverterHelp() {
      System.out.println(PluginMigratorConstants.HELP_TEXT);
   }

   /**
    * Sorts the extensions that belong to an inventory object type by that type: the type is the one
    * named by the extension's metadata/objectType, else the one in its extension point
    * (vsphere.core.&lt;type&gt;.*). The global views, navigator nodes and shortcuts are left to
    * the home scope. An object extension with more metadata than its object type (property
    * conditions, privileges) is converted without it and reported (ERR_1004). The template
    * instances, and the extensions in their namespaces, are reported (ERR_1005); any other
    * extension is reported under its extension point (ERR_1001).
    *
    * @return the extensions per object type, in document order.
    */
   public static Map<ObjectType, List<Element>> createObjectTypeExtensionsMap(
         final Map<String, List<Element>> extensionsMap,
         final Map<String, List<Element>> templateInstancesMap,
         final PluginBuilderConfig pluginBuilderConfig) {
      Map<ObjectType, List<Element>> objectTypeExtensionsMap = new LinkedHashMap<>();
      Map<String, List<Element>> namespaceExtensionsMap = new LinkedHashMap<>();
      templateInstancesMap.forEach((namespace, elements) ->
            namespaceExtensionsMap.put(namespace, new ArrayList<>(elements)));

      for (Map.Entry<String, List<Element>> entry : extensionsMap.entrySet()) {
         String extensionPoint = entry.getKey();
         if (ExtensionType.GLOBAL_VIEWS.matches(extensionPoint)
               || ExtensionType.NAVIGATOR.matches(extensionPoint)
               || ExtensionType.SHORTCUTS.matches(extensionPoint)) {
            continue;
         }

         List<Element> unsupportedElements = new ArrayList<>();
         for (Element extension : entry.getValue()) {
            ObjectType objectType = getObjectType(extensionPoint, extension);
            if (objectType != null) {
               objectTypeExtensionsMap.computeIfAbsent(objectType, k -> new ArrayList<>()).add(extension);
               addIfConditionsPresent(pluginBuilderConfig, extension, objectType);
            } else {
               unsupportedElements.add(extension);
            }
         }

         if (unsupportedElements.isEmpty()) {
            continue;
         }
         String namespace = templateInstancesMap.keySet().stream()
               .filter(ns -> ns != null && extensionPoint.startsWith(ns + "."))
               .findFirst().orElse(null);
         if (namespace != null) {
            namespaceExtensionsMap.get(namespace).addAll(unsupportedElements);
         } else {
            PluginManifestError error = PluginManifestError.GENERAL_UNSUPPORTED_ERR;
            addToUnsupportedExtensions(pluginBuilderConfig, extensionPoint,
                  String.format(error.getMessage(), extensionPoint), error.getErrorCode(),
                  unsupportedElements);
         }
      }

      PluginManifestError error = PluginManifestError.EXTENSIONS_UNSUPPORTED_ERR;
      namespaceExtensionsMap.forEach((namespace, elements) ->
            addToUnsupportedExtensions(pluginBuilderConfig, String.valueOf(namespace),
                  error.getMessage(), error.getErrorCode(), elements));

      return objectTypeExtensionsMap;
   }

   /**
    * Records the key of a localized text, "#{key}" or "#{bundle:key}", for the manifest's
    * localization definitions. The key's values are read from the locale files of the default
    * bundle (defaultBundle).
    *
    * @return the key, or the text itself when it refers to no key.
    */
   public static String saveAndReturnLocaleKey(final String defaultBundle,
         final ResourceDefinition resourceDefinition, final String text) {
      String key = getResourceKey(text);
      if (key == null) {
         return text;
      }
      resourceDefinition.getLocaleDefinitionPropertyKeys().add(key);
      return key;
   }

   /**
    * Records an icon, "#{key}", "#{bundle:key}" or a plain name, for the icon sprite sheet.
    *
    * @return the name of the icon in the sprite sheet.
    */
   public static String saveAndReturnIconKey(final String defaultBundle,
         final ResourceDefinition resourceDefinition, final String icon) {
      String key = getResourceKey(icon);
      if (key == null) {
         key = icon;
      }
      resourceDefinition.getIconDefinitionPropertyKeys().add(key);
      return key;
   }

   /**
    * @return the uri of the first url element under the given view or action element, see
    *         getUri(Manifest, String).
    */
   public static String getUri(final Manifest manifest, final Element element) {
      if (element == null) {
         return null;
      }
      NodeList urls = element.getElementsByTagName("url");
      return urls.getLength() == 0 ? null : getUri(manifest, urls.item(0).getTextContent().trim());
   }

   /**
    * Makes a url of the plugin's web context relative to it:
    * "/vsphere-client/sample/resources/main.html" with the Web-ContextPath "vsphere-client/sample"
    * gives "resources/main.html". Other urls stay as they are.
    */
   public static String getUri(final Manifest manifest, final String url) {
      if (isStringEmpty(url)) {
         return null;
      }
      String contextPath = manifest == null ? null : manifest.getWebContextPath();
      if (isStringEmpty(contextPath)) {
         return url;
      }
      String prefix = "/" + contextPath.replaceAll("^/+|/+$", "") + "/";
      return url.startsWith(prefix) ? url.substring(prefix.length()) : url;
   }

   /**
    * Adds the elements to the report entry of the extension.
    */
   public static void addToUnsupportedExtensions(final PluginBuilderConfig pluginBuilderConfig,
         final String extensionInfo, final String message, final String errorCode,
         final List<Element> elements) {
      addToUnsupportedExtensions(pluginBuilderConfig, extensionInfo, null, message, errorCode, elements);
   }

   /**
    * Adds the elements to the report entry of the extension and object type.
    */
   public static void addToUnsupportedExtensions(final PluginBuilderConfig pluginBuilderConfig,
         final String extensionInfo, final ObjectType objectType, final String message,
         final String errorCode, final List<Element> elements) {
      pluginBuilderConfig.getUnsupportedExtensionsMap()
            .computeIfAbsent(new UnsupportedExtensionInfo(extensionInfo, objectType, message, errorCode),
                  k -> new ArrayList<>())
            .addAll(elements);
   }

   private static ObjectType getObjectType(final String extensionPoint, final Element extension) {
      String typeName = XmlUtils.getLastChildElementNodeValue(extension, "metadata", "objectType");
      if (!isStringEmpty(typeName)) {
         for (ObjectType objectType : ObjectType.values()) {
            if (objectType.getVsphereObjectTypes().contains(typeName)) {
               return objectType;
            }
         }
         return null;
      }
      Matcher matcher = OBJECT_EXTENSION_POINT.matcher(extensionPoint);
      return matcher.matches() ? EXTENSION_POINT_OBJECT_TYPES.get(matcher.group(1)) : null;
   }

   private static void addIfConditionsPresent(final PluginBuilderConfig pluginBuilderConfig,
         final Element extension, final ObjectType objectType) {
      Element metadata = XmlUtils.getLastChildElementNode(extension, "metadata");
      if (metadata == null) {
         return;
      }
      for (Node node = metadata.getFirstChild(); node != null; node = node.getNextSibling()) {
         if (node instanceof Element && !"objectType".equals(node.getNodeName())) {
            PluginManifestError error = PluginManifestError.CONSTRAINTS_UNSUPPORTED_ERR;
            List<Element> elements = new ArrayList<>();
            elements.add(extension);
            pluginBuilderConfig.getUnsupportedConditionsMap().put(
                  new UnsupportedExtensionInfo(XmlUtils.getAttributeValue(extension, "id"), objectType,
                        error.getMessage(), error.getErrorCode()), elements);
            return;
         }
      }
   }

   private static String getResourceKey(final String text) {
      if (text == null) {
         return null;
      }
      Matcher matcher = RESOURCE_REFERENCE.matcher(text.trim());
      return matcher.matches() ? matcher.group(1).trim() : null;
   }
}
