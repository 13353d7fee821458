/*
 * Reads a plugin manifest XML document from a URL and turns it into a PluginManifest.
 * getPluginManifest parses the DOM once, reads the root attributes, and then passes the root
 * element to a separate reader for each kind of section: extension points, extensions, templates,
 * template instances, exported classes and dependencies. All of these readers receive the same
 * IdVersionPair, so every info object they create refers back to the same plugin. When the parser
 * is built with the H5 flag, each extension's object XML is rewritten as plain text with string
 * and regex replacements; extensions that cannot be converted are dropped with a warning. A
 * missing required id or attribute raises an IOException and stops the whole manifest.
 */
package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionPointInfo;
import com.vmware.vise.extensionfw.PluginDependency;
import com.vmware.vise.util.DocumentBuilderFactorySource;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.XMLUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses plugin manifest xml
 */
public class PluginManifestParser {
   /**
    * Used once per getPluginManifest call to create the DocumentBuilder; that builder also creates
    * the standalone document that holds the resources section.
    */
   private final DocumentBuilderFactorySource _builderFactorySource =
      DocumentBuilderFactorySource.INSTANCE;

   /**
    * When true, getPluginManifest may ignore the whole plugin, ".html" suffixes are stripped from
    * extended point ids, and extension object XML is rewritten. When false, each object element is
    * kept exactly as serialized.
    */
   private boolean _useH5MetadataParser;

   public PluginManifestParser(boolean useH5MetadataParser) {
      _useH5MetadataParser = useH5MetadataParser;
   }

   private static final Log _logger = LogFactory.getLog(PluginManifestParser.class);

   /**
    * Cuts everything from a column spec's closing tag to the end of its split chunk. DOTALL lets
    * .* span newlines, so trailing siblings and the closing tags of parent elements are removed as
    * well. For example, "<uid>a</uid>\n</com.vmware.ui.lists.ColumnDataSourceInfo>\n</Array>"
    * becomes "<uid>a</uid>\n".
    */
   private static final Pattern COLUMN_TAIL_PATTERN = Pattern.compile(
         "</com.vmware.ui.lists.ColumnDataSourceInfo>.*", Pattern.DOTALL);
   private static final Pattern ACTION_TAIL_PATTERN = Pattern.compile(
         "</com.vmware.actionsfw.ActionSpec>.*", Pattern.DOTALL);

   /**
    * These capture patterns have no DOTALL flag, so the greedy group runs from the opening tag to
    * the last '<' on that same line. For example, "<sortProperty>name</sortProperty>" yields
    * "name".
    */
   private static final Pattern PROP_PATTERN =
      Pattern.compile("<requestedProperties>(.*)<");
   private static final Pattern SORT_PATTERN =
      Pattern.compile("<sortProperty>(.*)<");
   private static final Pattern UID_PATTERN =
      Pattern.compile("<uid>(.*)<");
   private static final Pattern ACTIONURL_PATTERN =
      Pattern.compile("<actionUrl>(.*)<");
   private static final Pattern DIALOGTITLE_PATTERN =
      Pattern.compile("<dialogTitle>(.*)<");
   private static final Pattern DIALOGSIZE_PATTERN =
      Pattern.compile("<dialogSize>(.*)<");
   private static final Pattern DIALOGICON_PATTERN =
      Pattern.compile("<dialogIcon>(.*)<");

   /**
    * Parses the plugin manifest and returns it
    * @param manifestURL - plugin manifest url to parse
    * @param defaultPluginId - default plugin id
    * @param defaultVersion - plugin version
    * @param metadataProperties - metadata properties name-value which
    * get assigned globally to all extensions.
    * @return PluginManifest - plugin manifest object, or null if the plugin is ignored
    * @throws IOException if it fails to parse the file
    */
   public PluginManifest getPluginManifest(URL manifestURL,
         String defaultPluginId, String defaultVersion,
         Map<String, String> metadataProperties)
         throws IOException {
      DocumentBuilder docBuilder;
      Document manifestDocument;
      Element docRootEl;
      // Any failure while creating the builder or parsing the URL is wrapped in an IOException, so
      // callers only need to handle one exception type.
      try {
         docBuilder = _builderFactorySource.createDocumentBuilder();

         manifestDocument = docBuilder.parse(manifestURL.toString());
         docRootEl = manifestDocument.getDocumentElement();
      } catch (Exception e) {
         throw new IOException(e);
      }

      PluginManifest result = new PluginManifest();
      // The root "id" attribute overrides the caller's default. Parsing fails only when both are
      // null.
      String pluginId = XMLUtil.getAttribute(docRootEl, "id");
      if (pluginId != null) {
         defaultPluginId = pluginId;
      }
      if (defaultPluginId == null) {
         throw new IOException("The plugin manifest at "
               + manifestURL + " should specify a plugin id attribute.");
      }
      // This single pair is shared by every extension point, extension, template and template
      // instance built below.
      IdVersionPair pluginInfo = new IdVersionPair(defaultPluginId, defaultVersion);

      // When the attribute is absent, pluginType keeps whatever default PluginManifest gives it.
      String pluginType = XMLUtil.getAttribute(docRootEl, "type");
      if (pluginType != null) {
         result.pluginType = pluginType;
      }
      result.pluginId = defaultPluginId;

      String securityPolicyURI = XMLUtil.getAttribute(docRootEl, "securityPolicyUri");
      result.securityPolicyURI = securityPolicyURI;
      String moduleURI = XMLUtil.getAttribute(docRootEl, "moduleUri");
      result.moduleURI = moduleURI;

      // Skip a plugin that has a moduleUri (i.e. creates an H5 Module),
      // but does not contain any HTML view or action.
      if (_useH5MetadataParser
            && moduleURI != null
            && !hasHtmlViewOrAction(docRootEl)) {
         _logger.warn("Ignoring plugin " + defaultPluginId +
               " because it doesn't contain any HTML view or action");
         // Returning here means none of the later sections are read, so an ignored plugin reports
         // no structural errors from the rest of its manifest.
         return null;
      }

      Element resEl = XMLUtil.getChildTag(docRootEl, "resources");
      if (resEl != null) {
         // importNode with deep=true copies the resources subtree into a new document whose root
         // is that copy, so resourceXml stands on its own, apart from the manifest document.
         Document resDoc = docBuilder.newDocument();
         Node impNode = resDoc.importNode(resEl, true);
         resDoc.appendChild(impNode);
         result.resourceXml = resDoc;
      }
      String defaultBundle = XMLUtil.getAttribute(docRootEl, "defaultBundle");
      result.defaultBundle = defaultBundle;

      List<ExtensionPointInfo> exPoints = getExtensionPointInfos(
            docRootEl, pluginInfo);
      result.extensionPoints = exPoints;

      // The manifest Document is passed along so addMetadata can create the metadata and property
      // elements it needs.
      List<ExtensionInfo> extensions = getExtensionInfos(
            docRootEl, pluginInfo, manifestDocument, metadataProperties);
      result.extensions = extensions;

      List<TemplateInfo> templates = getTemplateInfos(docRootEl, pluginInfo);
      result.templateInfos = templates;

      List<TemplateInstanceInfo> templateInstances = getTemplateInstanceInfos(
            docRootEl, pluginInfo);
      result.templateInstanceInfos = templateInstances;

      List<String> exportClasses = getExportedClasses(docRootEl);
      result.exportedClasses = exportClasses;
      Element depEl = XMLUtil.getChildTag(docRootEl, "dependencies");
      // The result is null both when there is no dependencies element and when it lists no
      // dependency.
      PluginDependency[] dependencies = getDependencies(depEl);
      result.dependencies = dependencies;

      result.metadata = PackageManifestParser.parseMetadata(docRootEl);
      return result;
   }

   /**
    * Returns true at the first extension whose serialized XML contains either class name anywhere,
    * whether in element content or in attributes. Returns false when the list is empty.
    */
   private boolean hasHtmlViewOrAction(Element docRoot) throws IOException {
      List<Element> extensionsEl = XMLUtil.getChildTags(docRoot, "extension");
      for (Element extensionEl : extensionsEl) {
         // Plain string search on the serialized extension instead of an XPath query
         String extensionXml = XMLUtil.xmlToString(extensionEl);
         if (extensionXml.contains("com.vmware.vsphere.client.htmlbridge.HtmlView")) {
            return true;
         }

         if (extensionXml.contains("com.vmware.vsphere.client.htmlbridge.HtmlActionDelegate")) {
            return true;
         }
      }

      return false;
   }

   /**
    * Parses extension-point nodes of manifest document
    * and extracts extension-point information in a list
    * @param docRootEl - plugin manifest document root element
    * @param pluginInfo - plugin info of the plugin manifest
    * @return List<ExtensionPointInfo>
    * @throws IOException if it cannot parse extension point info
    */
   public List<ExtensionPointInfo> getExtensionPointInfos(Element docRootEl,
         IdVersionPair pluginInfo) throws IOException {
      // Each extension point needs an id and an objectType child with a class attribute. The first
      // entry that lacks either one aborts the whole manifest.
      List<Element> exPointsEls =
         XMLUtil.getChildTags(docRootEl, "extensionPoint");
      List<ExtensionPointInfo> exPoints =
         new ArrayList<ExtensionPointInfo>(exPointsEls.size());
      for (Element exPointEl : exPointsEls) {
         // extract the id of the extension point
         String exPointId = XMLUtil.getAttribute(exPointEl, "id");
         if (exPointId == null) {
            throw new IOException("The extensionPoint tag should specify an id attribute.");
         }
         // extract the object type of the extension point
         String exPointObjectType = null;
         Element objectTypeEl = XMLUtil.getChildTag(exPointEl, "objectType");
         if (objectTypeEl != null) {
            exPointObjectType = XMLUtil.getAttribute(objectTypeEl, "class");
         }
         if (exPointObjectType == null) {
            throw new IOException(
                  "The extension-point " + exPointId +
                  " should specify an "
                  + "objectType tag with a class attribute.");
         }

         ExtensionPointInfo exPoint = new ExtensionPointInfo();
         exPoint.setId(exPointId);
         exPoint.setPluginRef(pluginInfo);
         exPoint.setObjectType(exPointObjectType);

         exPoints.add(exPoint);
      }

      return exPoints;
   }

   /**
    * Parses extension nodes of manifest document
    * and extracts extension information in a list
    * @param docRootEl - plugin manifest document root element
    * @param pluginInfo - plugin info of the plugin manifest
    * @param manifestDocument - the whole manifest document
    * @param metadataProperties - metadata properties name-value which gets assigned globally to all extensions.
    * @return List<ExtensionInfo>
    * @throws IOException if its not able to extract extension info
    */
   public List<ExtensionInfo> getExtensionInfos(Element docRootEl,
         IdVersionPair pluginInfo, Document manifestDocument, Map<String, String> metadataProperties)
         throws IOException {
      List<Element> extensionsEl =
         XMLUtil.getChildTags(docRootEl, "extension");
      List<ExtensionInfo> extensions =
         new ArrayList<ExtensionInfo>(extensionsEl.size());
      for (Element extensionEl : extensionsEl) {
         String extensionId = XMLUtil.getAttribute(extensionEl, "id");
         if (extensionId == null) {
            throw new IOException("The extension tag should specify an extension id.");
         }

         // getTagValues searches every descendant, not only direct children, and returns null
         // rather than an empty array when no extendedPoint element has a value. That null is what
         // this check relies on.
         String[] extendedPtIds = getTagValues(extensionEl, "extendedPoint");
         if (extendedPtIds == null) {
            throw new IOException("The extension tag should specify an extendedPoint tag.");
         }

         if (_useH5MetadataParser) {
            // strip the ".html" suffix from extended point ids
            for (int i = 0; i < extendedPtIds.length; ++i) {
               // For example, "vsphere.core.vm.summaryView.html" becomes
               // "vsphere.core.vm.summaryView". Ids without the suffix are left unchanged.
               final String viewIdFE = extendedPtIds[i];
               if (viewIdFE.endsWith(".html")) {
                  extendedPtIds[i] = viewIdFE.substring(0,
                        viewIdFE.lastIndexOf(".html"));
               }
            }
         }

         Element objectEl = XMLUtil.getChildTag(extensionEl, "object");
         if (objectEl == null) {
            throw new IOException("The extension tag should have a nested object tag.");
         }
         // The type attribute is read and then removed from the live DOM element, so the
         // serialized object XML below does not carry it. hasHtmlViewOrAction has already scanned
         // the unmodified tree.
         String objectType = XMLUtil.getAttribute(objectEl, "type");
         objectEl.removeAttribute("type");
         String objectClassStr = XMLUtil.xmlToString(objectEl);

         // Invariant: pairs is assigned in exactly the branches that set useExtensionId to false,
         // so the loop at the end never sees a null pairs list.
         boolean useExtensionId = true;
         List<Pair<String, String>> pairs = null;
         // This covers H5->H5 and Flex->H5 extension conversions
         if (_useH5MetadataParser) {
            // The branches are tested in order and the first match wins. Only the first extended
            // point id is compared, so any further ids do not affect which conversion is chosen.
            if (objectClassStr.contains("<componentClass")) { // Flex->H5 views/actions
               objectClassStr = convertComponentClassXml(objectClassStr, extensionId, pluginInfo);
               if (objectClassStr == null) { // a Flex view that cannot be run inside the sandbox
                  _logger.warn("Ignoring Flex view id " + extensionId
                     + " in plugin " + pluginInfo.getId());
                  continue;
               }
            } else if (objectClassStr.contains("com.vmware.ui.lists.ColumnContainer")) {
               // multiple column extensions to be created
               // which have suffix param after extensionId
               pairs = convertColumnContainerXml(objectClassStr, extensionId);
               useExtensionId = false;
            } else if (extendedPtIds[0].equals("vise.actions.sets")) {
               // convert Flex actions
               if (!objectClassStr.contains("com.vmware.vsphere.client.htmlbridge.HtmlActionDelegate")) {
                  _logger.warn("Ignoring Flex actions set id " + extensionId
                     + " in plugin " + pluginInfo.getId());
                  continue;
               }

               // The actionUrl path is rewritten before the set is split, so every ActionSpec
               // taken from it gets the converted URL.
               objectClassStr =
                  convertRootPath(objectClassStr, "<actionUrl>", extensionId, pluginInfo);
               // must be separate pairs of <uid, objectstring> per
               // ActionSpec
               pairs = convertActionSet(objectClassStr, extensionId);
               useExtensionId = false;
               // actions sets are registered as action specs
               extendedPtIds = new String[]{"vise.actions.specs"};
            } else if (extendedPtIds[0].equals("vsphere.core.menus.solutionMenus")) {
               // The rewritten menu is registered under a different extension point id, replacing
               // every id that was declared.
               objectClassStr = convertSolutionMenus(objectClassStr, extensionId, pluginInfo);
               extendedPtIds = new String[]{"vise.menus.context.solutionMenus"};
            } else if (extendedPtIds[0].equals("vise.relateditems.specs")) {
               objectClassStr = convertRelatedItems(objectClassStr);
            }
         }

         if (useExtensionId) {
            final ExtensionInfo extension = createExtensionInfo(extensionEl,
                  extensionId, extendedPtIds, pluginInfo, objectType, objectClassStr);
            // attach metadata to extension info from extension descriptor
            addMetadata(extension, manifestDocument, extensionEl,
                  metadataProperties);
            extensions.add(extension);
         } else {
            // When the conversion found no column or action spec, pairs is empty and this
            // extension element produces no ExtensionInfo at all.
            for (Pair<String, String> pair : pairs) {
               String objXmlStr = pair.second;
               // The generated id comes from the pair: "extensionId_N" for columns, or the
               // ActionSpec uid for actions. The original extension id is not used.
               final ExtensionInfo extension = createExtensionInfo(extensionEl, pair.first, extendedPtIds,
                     pluginInfo, objectType, objXmlStr);
               // attach metadata to extension info from extension descriptor
               addMetadata(extension, manifestDocument, extensionEl,
                     metadataProperties);
               extensions.add(extension);
            }
         }
      }
      return extensions;
   }

   /**
    * Hosted point ids and preceding ids are read from the original extension element, so every
    * extension split from one element gets the same values. Either may be null when those tags are
    * absent.
    */
   private ExtensionInfo createExtensionInfo(Element extensionEl, String extensionId, String[] extendedPtIds,
      IdVersionPair pluginInfo, String objectType, String objectClassStr) throws IOException {
      String[] hostedPointsIds = getTagValues(extensionEl, "hostedPoint");
      final ExtensionInfo extension = new ExtensionInfo();
      extension.setId(extensionId);
      extension.setExtendedPointIds(extendedPtIds);
      extension.setHostedPointsIds(hostedPointsIds);
      extension.setPluginRef(pluginInfo);
      extension.setObjectType(objectType);
      extension.setObjectXmlStr(objectClassStr);
      Set<String> precedingExtensionIds =
         getPrecedingExtensions(extensionEl);
      extension.setPrecedingIds(precedingExtensionIds);

      return extension;
   }

   /**
    * When global properties are given, they are appended as child elements to a copy of the
    * extension's own metadata element. If the extension has none, a new detached element is
    * used instead. If there are no properties and no metadata element, the extension gets no
    * metadata string.
    */
   private void addMetadata(ExtensionInfo extensionInfo, Document manifest, Element extensionEl,
      Map<String, String> metadataProperties) throws IOException {
      Element metadataEl = XMLUtil.getChildTag(extensionEl, "metadata");
      if (metadataProperties != null) {
         if (metadataEl == null) {
            metadataEl = manifest.createElement("metadata");
         } else {
            // The element is cloned because addMetadata runs once for each extension split from
            // the same element. Appending to the original element would pile up duplicate
            // properties and would change the manifest DOM.
            metadataEl = (Element) metadataEl.cloneNode(true);
         }
         for (Map.Entry<String, String> metadataProperty : metadataProperties.entrySet()) {
            // Each map key becomes an element name, so a key that is not a valid XML name makes
            // createElement throw a DOMException.
            Element metadataPropertyElement = manifest.createElement(metadataProperty.getKey());
            metadataPropertyElement.appendChild(manifest.createTextNode(metadataProperty.getValue()));
            metadataEl.appendChild(metadataPropertyElement);
         }
      }
      if (metadataEl != null) {
         String metadataStr = XMLUtil.xmlToString(metadataEl);
         extensionInfo.setMetadataXmlStr(metadataStr);
      }
   }

   private String convertSolutionMenus(String objectClassStr, String extensionId, IdVersionPair pluginInfo) {

      // replaceAll treats its first argument as a regex, so the dots in the class name below match
      // any character. Each children element gets a MENU type before it, and the Array wrappers
      // are removed so the menu items sit directly under children.
      objectClassStr = objectClassStr.replaceAll("<children>", "<type>MENU</type>\n  <children>");
      objectClassStr = objectClassStr.replaceAll("<Array>", "");
      objectClassStr = objectClassStr.replaceAll("</Array>", "");

      // Each menu item spec element is renamed to object, and the action and separator type values
      // are then upper-cased. For example, "<type>action</type>" becomes "<type>ACTION</type>".
      objectClassStr = objectClassStr.replaceAll("com.vmware.actionsfw.ActionMenuItemSpec", "object");


      objectClassStr = objectClassStr.replaceAll("<type>action</type>", "<type>ACTION</type>");
      objectClassStr = objectClassStr.replaceAll("<type>separator</type>", "<type>SEPARATOR</type>");
      return objectClassStr;
   }

   /**
    * When no RelationSpec is present, the string is returned unchanged. Otherwise the
    * relationSpecs wrapper is dropped and each spec element is renamed in its place. For example,
    * "<relationSpecs><...RelationSpec>x</...RelationSpec></relationSpecs>" becomes
    * "<relationSpecs>x</relationSpecs>", with one such element per spec.
    */
   private String convertRelatedItems(String objectClassStr) {
      final String RELATED_ITEM_SPEC_CLASS = "com.vmware.ui.relateditems.model.RelationSpec";

      if (! objectClassStr.contains(RELATED_ITEM_SPEC_CLASS)) {
         return objectClassStr;
      }

      // flatten the relationSpecs list and use the element name for each spec
      String withoutOpenTags = objectClassStr.replaceAll("<relationSpecs>", "");
      String withoutTags = withoutOpenTags.replaceAll("</relationSpecs>", "");
      String converted = withoutTags.replaceAll(RELATED_ITEM_SPEC_CLASS, "relationSpecs");
      return converted;
   }

   private String convertComponentClassXml(String objectClassStr,
         String extensionId, IdVersionPair pluginInfo) {

      // only HTML sandbox views are converted
      final boolean isHtmlView = objectClassStr
            .contains("com.vmware.vsphere.client.htmlbridge.HtmlView");
      if (isHtmlView) {

         // The component class element becomes contentSpec. An object element directly followed by
         // root is removed, and the matching closing pair is replaced with a sandbox flag, so the
         // children of root end up directly inside contentSpec, followed by
         // "<sandbox>true</sandbox>".
         objectClassStr = objectClassStr.replaceAll("componentClass", "contentSpec");
         objectClassStr = objectClassStr.replaceAll("<object>[\\s]*<root>", "");
         objectClassStr = objectClassStr.replaceAll("</root>[\\s]*</object>", "<sandbox>true</sandbox>");

         objectClassStr = convertRootPath(objectClassStr, "<url>", extensionId, pluginInfo);

      } else if (objectClassStr.contains("<componentClass")) {

         // return null to skip Flex views/actions
         return null;
      }

      return objectClassStr;
   }

   /**
    * Only paths that appear directly after openTag are rewritten. For example, with "<url>",
    * "<url>/vsphere-client/p/index.html" becomes "<url>/ui/p/index.html". In both other cases a
    * warning is logged and the string is returned unchanged.
    */
   private String convertRootPath(String objectClassStr, String openTag, String extensionId, IdVersionPair pluginInfo) {
      String flexPath = openTag + "/vsphere-client/";
      String h5Path = openTag +  "/ui/";
      if (objectClassStr.contains(flexPath)) {
         // user may prefer to put the full path for H5 views, for Flex compatibility put /vsphere-client
         objectClassStr = objectClassStr.replaceAll(flexPath, h5Path);
      } else {
         if (objectClassStr.contains(h5Path)) { // URL path used /ui/ instead of /vsphere-client, this breaks Flex
            _logger.warn("Plugin '" + pluginInfo.getId() + "' should not hard-code URL path '/ui/'" +
               " in extension: " + extensionId  + ",\n it should either be a relative path (plugin-name/...)," +
               " or start with /vsphere-client/plugin-name for Flex client compatibility.");
         } else {
            // the URL path lacks /vsphere-client/
            _logger.warn("Plugin '" + pluginInfo.getId() + "' is missing URL path '/vsphere-client/'" +
               " in extension: " + extensionId  + ",\n this is required for Flex client compatibility.");
         }
      }

      return objectClassStr;
   }

   private List<Pair<String, String>> convertActionSet(String xmlSet, String extensionId) {
      List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
      final String ACTIONSPEC_TAG = "<com.vmware.actionsfw.ActionSpec>";
      // split drops the opening tags, so element 0 holds the text before the first spec (the set
      // wrapper) and each later element starts just inside one ActionSpec.
      final String[] xmlActions = xmlSet.split(ACTIONSPEC_TAG);
      // split cuts the array into pieces, skip first
      for (int i = 1; i < xmlActions.length; ++i) {
         final String xmlAction =
            ACTION_TAIL_PATTERN.matcher(xmlActions[i]).replaceAll("");

         // A spec without a uid or an actionUrl is logged and skipped rather than failing the
         // manifest. The dialog title, size and icon are optional.
         Matcher m = UID_PATTERN.matcher(xmlAction);
         if (!m.find()) {
            _logger.error("Skipping ActionSpec because <uid> is missing" +
                  ", in extension " + extensionId);
            continue;
         }
         String uid = m.group(1);
         List<Pair<String, String>> additionalData =
               new ArrayList<Pair<String, String>>();
         m = ACTIONURL_PATTERN.matcher(xmlAction);
         if (!m.find()) {
            _logger.error("Skipping ActionSpec because <actionUrl> is missing" +
                  ", in extension " + extensionId);
            continue;
         }
         additionalData.add(new Pair<String, String>("actionUrl", m.group(1)));
         m = DIALOGTITLE_PATTERN.matcher(xmlAction);
         if (m.find()) {
            additionalData.add(new Pair<String, String>("dialogTitle", m.group(1)));
         }
         m = DIALOGSIZE_PATTERN.matcher(xmlAction);
         if (m.find()) {
            additionalData.add(new Pair<String, String>("dialogSize", m.group(1)));
         }
         m = DIALOGICON_PATTERN.matcher(xmlAction);
         if (m.find()) {
            additionalData.add(new Pair<String, String>("dialogIcon", m.group(1)));
         }

         // The spec's own children are followed by an additionalData map. For "<uid>a.b</uid>" and
         // "<actionUrl>/ui/x.html</actionUrl>", the result holds one entry with key "actionUrl"
         // and value "/ui/x.html", and the HTML delegate is named as the invoker.
         String additionalDataStr = xmlAction + "\n<additionalData>";
         for(Pair<String, String> p : additionalData) {
            additionalDataStr += "\n<entry><key>" + p.first + "</key>";
            additionalDataStr += "\n<value>" + p.second + "</value></entry>";
         }
         additionalDataStr += "\n</additionalData>";
         additionalDataStr += "\n<invoker>com.vmware.vsphere.client.htmlbridge.HtmlActionDelegate</invoker>";

         // Because the pattern ends in "conditionalProperty>", it matches both the opening and the
         // closing tag, and renames the pair together.
         additionalDataStr = additionalDataStr.replaceAll(
               "conditionalProperty>", "availabilityProperty>");

         // Each spec is wrapped into its own complete XML document whose root is object. The pair
         // then binds the uid to that document, and the uid becomes the extension id.
         additionalDataStr =
               "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<object>" + additionalDataStr + "\n</object>";

         final Pair<String, String> pair = new Pair<String, String>(uid,
            additionalDataStr);
         pairs.add(pair);
      }

      return pairs;
   }

   private List<Pair<String, String>> convertColumnContainerXml(String xmlList, String extensionId) {
      List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
      final String COLUMNSPEC_TAG = "<com.vmware.ui.lists.ColumnDataSourceInfo>";
      // As in convertActionSet, element 0 of the split is the container text before the first
      // column and is skipped. Every later chunk yields exactly one column, so suffix always
      // equals i.
      final String[] xmlColumns = xmlList.split(COLUMNSPEC_TAG);
      // split cuts the array into pieces, skip first
      int suffix = 1;
      for (int i = 1; i < xmlColumns.length; ++i) {
         String xmlColumn =
            COLUMN_TAIL_PATTERN.matcher(xmlColumns[i]).replaceAll("");
         // Unwraps one String child of requestedProperties that sits on a single line. The
         // trailing '<' consumed by the pattern is put back in the replacement. For example,
         // "<requestedProperties>\n<String>name</String>\n</requestedProperties>" becomes
         // "<requestedProperties>name</requestedProperties>".
         if (xmlColumn.contains("<String>")) {
            xmlColumn = xmlColumn.replaceAll(
                  "<requestedProperties>[\\s]*<String>(.*)</String>[\\s]*<",
                  "<requestedProperties>$1<");
         }

         // Name columns get multiple properties and an object-name renderer,
         // other columns get a text renderer
         final Matcher m2 = PROP_PATTERN.matcher(xmlColumn);
         // This only matches when the captured property is exactly "name". In that case the single
         // request expands into four properties plus the object-name renderer.
         if (m2.find() && "name".equals(m2.group(1))) {
            xmlColumn = xmlColumn.replace("<requestedProperties>name" +
                  "</requestedProperties>", "<requestedProperties>id</requestedProperties>" +
                  "\n<requestedProperties>primaryIconId</requestedProperties>" +
                  "\n<requestedProperties>name</requestedProperties>" +
                  "\n<requestedProperties>labelIds</requestedProperties>" +
                  "\n<columnRenderer>object-name</columnRenderer>");
         } else {
            // String.replace changes every occurrence, so each requestedProperties closing tag is
            // followed by a text renderer element.
            xmlColumn = xmlColumn.replace("</requestedProperties>",
                  "</requestedProperties>\n<columnRenderer>text</columnRenderer>");
         }

         final Matcher m1 = SORT_PATTERN.matcher(xmlColumn);
         // A column sorted by "name" gets a fixed width of 250 and becomes the default sort
         // column.
         if (m1.find() && "name".equals(m1.group(1))) {
            xmlColumn += "\n<width>250</width>";
            xmlColumn += "\n<sortedByDefault>true</sortedByDefault>";
         }

         xmlColumn = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<object>" +
               xmlColumn + "\n</object>";
         // The ids are numbered from 1 in document order, for example "myExt_1" and "myExt_2" for
         // two columns.
         String newExtensionId = extensionId + '_' + suffix++;
         final Pair<String, String> pair = new Pair<String, String>(
            newExtensionId, xmlColumn);
         pairs.add(pair);
      }

      return pairs;
   }

   /**
    * Gets list of values of a tag
    * @param element - a DOM element
    * @param tagName - name of the child tag
    * @return String[]
    */
   private String[] getTagValues(Element element, String tagName) {
      // getElementsByTagName searches all descendants in document order. Elements whose value is
      // null are dropped. Returns null instead of an empty array when nothing is left, and callers
      // treat that null as "tag missing".
      NodeList nodeL = element.getElementsByTagName(tagName);
      int len = nodeL.getLength();
      if (len == 0) {
         return null;
      }
      List<String> tagValues = new ArrayList<String>(len);
      for (int i = 0; i < len; ++i) {
         Element el = (Element) nodeL.item(i);
         String value = XMLUtil.getTagValue(el);
         if (value != null) {
            tagValues.add(value);
         }
      }
      if (tagValues.isEmpty()) {
         return null;
      }
      return tagValues.toArray(new String[]{});
   }

   /**
    * Gets Set of preceding extension Ids
    * @param element - a DOM element
    * @return Set<String>
    */
   private Set<String> getPrecedingExtensions(Element element)
   {
      // Returns null when there is no precedingExtension element, but an empty set when such
      // elements exist and none has a value. Duplicate ids collapse into one.
      NodeList nodeL =
         element.getElementsByTagName("precedingExtension");
      int len = nodeL.getLength();
      if (len == 0) {
         return null;
      }
      Set<String> tagValues = new HashSet<String>(len);
      for (int i = 0; i < len; ++i) {
         Element el = (Element) nodeL.item(i);
         String value = XMLUtil.getTagValue(el);
         if (value != null) {
            tagValues.add(value);
         }
      }
      return tagValues;
   }

   /**
    * Gets list of templates
    * @param docRootEl - document root element
    * @param pluginInfo - plugin info of the plugin manifest
    * @return list of templates
    * @throws IOException if it cannot extract template info
    */
   private List<TemplateInfo> getTemplateInfos(Element docRootEl, IdVersionPair pluginInfo) throws IOException {

      // The whole template element is serialized, including its variable declarations. The
      // inheritedTemplate child is optional.
      List<Element> templates = XMLUtil.getChildTags(docRootEl, "template");
      List<TemplateInfo> templatesInfo = new ArrayList<TemplateInfo>(templates.size());

      for(Element template : templates) {
         String id = XMLUtil.getAttribute(template, "id");
         if (id == null) {
            throw new IOException("The template tag should specify a template id.");
         }

         String inheritedTemplateId = XMLUtil.getChildTagValue(template, "inheritedTemplate");
         String templateXmlStr = XMLUtil.xmlToString(template);
         // The variables are collected from any depth inside the template, and the result is null
         // when the template declares none.
         TemplateVariableInfo[] variables = getTemplateVariableInfos(template);

         TemplateInfo templateInfo = new TemplateInfo();
         templateInfo.setId(id);
         templateInfo.setInheritedTemplateId(inheritedTemplateId);
         templateInfo.setPluginRef(pluginInfo);
         templateInfo.setVariableInfos(variables);
         templateInfo.setTemplateXmlStr(templateXmlStr);
         templatesInfo.add(templateInfo);
      }

      return templatesInfo;
   }

   /**
    * Gets list of template instances from plugin manifest xml
    * @param docRootEl - document root element
    * @param pluginInfo - plugin info of the plugin manifest
    * @return list of template instances
    * @throws IOException if it cannot parse the template instance info
    */
   private List<TemplateInstanceInfo> getTemplateInstanceInfos(Element docRootEl,
         IdVersionPair pluginInfo) throws IOException {
      // Both the id attribute and the templateId child are required. The variables and excluded
      // extension ids are optional and may be null.
      List<Element> templateInstancesEl =
            XMLUtil.getChildTags(docRootEl, "templateInstance");
      List<TemplateInstanceInfo> templateInstances =
            new ArrayList<TemplateInstanceInfo>(templateInstancesEl.size());

      for(Element templateInstanceEl : templateInstancesEl) {
         String id = XMLUtil.getAttribute(templateInstanceEl, "id");
         if (id == null) {
            throw new IOException("The templateInstance tag should specify an id attribute.");
         }

         String templateId = XMLUtil.getChildTagValue(templateInstanceEl, "templateId");
         if (templateId == null) {
            throw new IOException("The templateInstance tag should specify a templateId child node.");
         }

         Pair<String, String>[] variableNameValues =
               getTemplateInstanceVariables(templateInstanceEl);

         String[] excludedExtensionIds =
               getTagValues(templateInstanceEl, "excludedExtension");

         TemplateInstanceInfo templateInstance = new TemplateInstanceInfo();
         templateInstance.setId(id);
         templateInstance.setTemplateId(templateId);
         templateInstance.setPluginRef(pluginInfo);
         templateInstance.setVariableNameValues(variableNameValues);
         templateInstance.setExcludedExtensionIds(excludedExtensionIds);
         templateInstances.add(templateInstance);
      }

      return templateInstances;
   }

   /**
    * gets an array of exported classes
    * @param docRootEl - document root element
    * @return <code>List<String></code> list of exported classes
    */
   private List<String> getExportedClasses(Element docRootEl) {
      final Element exportEl =
         XMLUtil.getChildTag(docRootEl, "export");
      // Returns an empty list, not null, when there is no export element. getDependencies, by
      // contrast, returns null in the same situation.
      if (exportEl == null) {
         return Collections.emptyList();
      }
      final NodeList classNodeL =
         exportEl.getElementsByTagName("class");
      final int len = classNodeL.getLength();
      final List<String> classNames = new ArrayList<String>(len);
      for (int i = 0; i < len; ++i) {
         final Element el = (Element) classNodeL.item(i);
         String className = XMLUtil.getAttribute(el, "name");
         classNames.add(className);
      }
      return classNames;
   }

   /**
    * gets an array of plugin dependencies
    * @param depEl element
    * @return PluginDependency[] plugin dependencies
    * @throws IOException if it fails to parse dependency information
    */
   private PluginDependency[] getDependencies(Element depEl) throws IOException {
      // Every dependency must have both type and uri. The first one missing either attribute
      // aborts the manifest.
      if (depEl == null) {
         return null;
      }
      NodeList nodeL =
         depEl.getElementsByTagName("dependency");
      int len = nodeL.getLength();
      List<PluginDependency> dependencies = new ArrayList<PluginDependency>(len);
      for (int i = 0; i < len; ++i) {
         Element el = (Element) nodeL.item(i);
         String type = XMLUtil.getAttribute(el, "type");
         String uri = XMLUtil.getAttribute(el, "uri");
         if (type == null || uri == null) {
            throw new IOException("The dependency tag should specify" +
                  " a type and uri attributes.");
         }
         PluginDependency dep = new PluginDependency(type, uri);
         dependencies.add(dep);
      }
      if (dependencies.isEmpty()) {
         return null;
      }
      return dependencies.toArray(new PluginDependency[]{});
   }

   private TemplateVariableInfo[] getTemplateVariableInfos(Element element)
         throws IOException {
      NodeList nodeL = element.getElementsByTagName("variable");
      int len = nodeL.getLength();
      List<TemplateVariableInfo> variables = new ArrayList<TemplateVariableInfo>(len);
      for (int i = 0; i < len; ++i) {
         Element el = (Element) nodeL.item(i);
         String name = XMLUtil.getAttribute(el, "name");
         if (name == null) {
            throw new IOException("The variable tag should specify a name attribute.");
         }
         // true is passed as the fallback for the required flag, and defaultValue may be null.
         boolean required = XMLUtil.getBooleanAttribute(el, "required", true);
         String defaultValue = XMLUtil.getAttribute(el, "defaultValue");
         TemplateVariableInfo variableInfo = new TemplateVariableInfo(name);
         variableInfo.setRequired(required);
         variableInfo.setDefaultValue(defaultValue);
         variables.add(variableInfo);
      }
      if (variables.isEmpty()) {
         return null;
      }
      return variables.toArray(new TemplateVariableInfo[]{});
   }

   /**
    * Returns the name/value pairs in document order. A variable without a value attribute keeps
    * whatever getAttribute returns, and only a missing name throws.
    */
   private Pair<String, String>[] getTemplateInstanceVariables(Element element)
         throws IOException {
      NodeList nodeL = element.getElementsByTagName("variable");
      int len = nodeL.getLength();
      List<Pair<String, String>> variables =
            new ArrayList<Pair<String, String>>(len);
      for (int i = 0; i < len; ++i) {
         Element el = (Element) nodeL.item(i);
         String name = XMLUtil.getAttribute(el, "name");
         if (name == null) {
            throw new IOException("The variable tag should specify a name attribute.");
         }
         String value = XMLUtil.getAttribute(el, "value");
         Pair<String, String> variable = new Pair<String, String>(name, value);
         variables.add(variable);
      }
      if (variables.isEmpty()) {
         return null;
      }
      // A raw Pair array is created because Java cannot instantiate an array of a parameterized
      // type. It is returned through an unchecked conversion.
      return variables.toArray(new Pair[]{});
   }
}
