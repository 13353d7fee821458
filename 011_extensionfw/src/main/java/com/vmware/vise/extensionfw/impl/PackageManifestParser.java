package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.DocumentBuilderFactorySource;
import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parser for the plugin-package.xml which are used to describe
 * a plugin package.
 * <p/>
 * The plugin-package.xml files can be used to specify the following:
 * <p/>
 * <pre>
 * - File root: 
 *   The root tag for the file
 *
 * - Id: 
 *   The id for the extension
 *
 * - Version:
 *   The version for the extension, in the form 'major.minor.micro.build'
 *   (i.e. 4, 4.5, 4.5.1 or 4.5.1.123).
 *
 * - Type: (optional)
 *   The package type; 'html' is the only recognized value.
 *
 * - Name:
 *   The name for the extension (to be used for display purposes)
 *
 * - Vendor:
 *   The vendor for the extension
 *
 * - Description:
 *   The description for the extension (to be used for display purposes)
 *
 * - IconUri: (optional)
 *   The path of the icon file, relative to the plugin-package.xml location.
 *
 * - Dependencies: (optional)
 *   A list of external extensions that are required by this extension.
 * --   PluginPackage: 
 *       The id for the extension that is required by this extensions. The
 *       id attribute of the pluginPackage tag in the Dependencies tag must be specified.
 *
 * --   Version: (optional)
 *       The required version of the dependent extension. If not 
 *       specified, any version can resolve the dependency. The versions 
 *       must be specified in the form 'major.minor.revision.buildNumber'.
 *
 * --   Match: (optional)
 *       The match criteria for the external extension's version. Values can be 
 *       'equal', 'greaterThan' , 'greaterOrEqual', 'lessThan' and 'lessOrEqual'. The
 *       default match criteria is 'greaterOrEqual'.
 * 
 * - Metadata:
 *    Extension metadata - custom attributes. Contains list of property tags
 *    each containing an attribute (name /value pair)    
 * 
 * - External plugins: (optional)
 *    Plugins that are not included in the extension but are dependent on it,
 *    should be placed here and can be retrieved later by other plugins. 
 * --   Plugin:
 *       Each plugin tag specifies url attribute which should point to the
 *       location in the web-application from which the plugin can be retrieved.
 *
 * - Bundles order: (optional)
 *    Specifies the order in which the extension bundles should be registered in the 
 *    Extension Manager.
 *    It ISN'T mandatory for all extension bundles to be listed here.
 * --   Bundle:
 *       Each bundle tag contains an id attribute that corresponds to an OSGi bundle id.
 * </pre>
 * 
 * <p>Example plugin-package.xml file</p>
 * <pre>
 * {@code
 *
 * <pluginPackage id="com.example.myextension"
 *                version="3.5" 
 *                name="My sample extension" 
 *                description="an extension that does something">
 *    <dependencies>
 *       <pluginPackage id="com.vmware.vsphere.client"
 *               match="greaterOrEqual"
 *               version="1.0"/>
 *    </dependencies>
 *    <metadata>
 *       <property name="prop1" value="value1"/>
 *       <property name="prop2" value="value2"/>
 *       <property name="prop3" value="value3"/>
 *       <property name="prop4" value="value4"/>
 *    </metadata>
 *    <externalPlugins>
 *       <plugin url="/plugins/external/ext1/"/>
 *       <plugin url="/plugins/external/ext2/"/>
 *       <plugin url="/plugins/external/ext3/"/>
 *    </externalPlugins>
 *    <bundlesOrder>
 *       <bundle id="com.example.mybundle.a3"/>
 *       <bundle id="com.example.mybundle.b2"/>
 *       <bundle id="com.example.mybundle.c1"/>
 *    </bundlesOrder>
 * </pluginPackage>
 * }
 * </pre>
 */
public class PackageManifestParser {
   private static final String VALUE_ATTRIBUTENAME = "value";
   private static final String NAME_ATTRIBUTENAME = "name";
   private static final String PROPERTY_TAGNAME = "property";
   private static final String METADATA_TAGNAME = "metadata";
   private static final String TYPE_ATTRIBUTENAME = "type";
   
   private static final Log _logger = LogFactory.getLog(PackageManifestParser.class);
   private final DocumentBuilderFactorySource _builderFactorySource 
      = DocumentBuilderFactorySource.INSTANCE;

   /**
    * Reused across parse calls. _file always holds the file of the latest call and is read by the
    * helpers below.
    */
   private DocumentBuilder _builder;
   private File _file;

   /**
    * Parses given plugin-package.xml file.
    * 
    * @param xmlFile plugin-package.xml file
    * @param packageInfo the PackageInfo object already read by 
    * package listers and/or extension keys
    * @return plugin package manifest data
    * @throws IOException if file is not a valid plugin-package.xml file
    */
   public PackageManifest parse(File xmlFile, PluginPackageInfo packageInfo) throws IOException {
      // Set before parsing so that icon lookup and error messages refer to this file.
      _file = xmlFile;
      Element docElement;
      try {
         if (_builder == null) {
            _builder = _builderFactorySource.createDocumentBuilder();
         }
         Document document = _builder.parse(xmlFile);
         docElement = document.getDocumentElement();
      } catch (Exception e) {
         throw new IOException(e);
      }

      PackageManifest pkg = new PackageManifest();

      // pluginPackage tag - id
      final String expectedId = packageInfo.getId();
      final String idAttr = XMLUtil.getAttribute(docElement, "id");
      if (expectedId == null && idAttr == null) {
         throw new IOException("Missing pluginPackage id attribute in " + xmlFile);
      }
      // The registered id wins over the file's id attribute. A mismatch only logs a warning, and
      // the file's id is used only when no id is registered.
      if (expectedId != null) {
         pkg.packageId = expectedId;
         if (idAttr != null && !idAttr.equals(expectedId)) {
            _logger.warn("Plugin id mismatch between the registered extension key (" 
                  + expectedId + ")\nand the id specified in plugin-package.xml (" 
                  + idAttr + "). The registration id will be used but you should keep them " 
                  + "in sync.");
         }
      } else {
         pkg.packageId = idAttr;
      }

      // pluginPackage tag - version
      final String expectedVersion = packageInfo.getVersion();
      final String versionAttr = XMLUtil.getAttribute(docElement, "version");
      if (expectedVersion == null && versionAttr == null) {
         throw new IOException("Missing pluginPackage version attribute in " + xmlFile);
      }
      // Same precedence as the id: the registered version wins, and the file's attribute is only a
      // fallback.
      if (expectedVersion != null) {
         pkg.version = expectedVersion;
         if (versionAttr != null && !versionAttr.equals(expectedVersion)) {
            _logger.warn("Plugin version mismatch for " + expectedId 
                  + " between the plugin registration info (" + expectedVersion + ")\n"
                  + "and the version specified in plugin-package.xml (" + versionAttr + "). "
                  + "The registration version will be used but you should keep them in sync.");
         }
      } else {
         pkg.version = versionAttr;
      }
      // Only the chosen version is validated. An invalid file attribute passes when a registered
      // version overrides it.
      if (!Version.isValidVersion(pkg.version)) {
         throw new IOException("Invalid plugin package version for " + pkg.packageId 
               + "\n Format should be 'major.minor.micro.build' (i.e. 4, 4.5, 4.5.1 or "
               + "4.5.1.123). Got this instead: " + pkg.version);
      }

      // pluginPackage tag - type
      final String typeAttr = XMLUtil.getAttribute(docElement, TYPE_ATTRIBUTENAME);
      // Matched ignoring case and stored in canonical form, e.g. "HTML" becomes "html". Any other
      // value leaves type null.
      if (typeAttr != null && typeAttr.equalsIgnoreCase(PackageManifest.TYPE_HTML)) {
         pkg.type = PackageManifest.TYPE_HTML;
      }
      
      // Unlike id and version, the file's name attribute overrides the registered name.
      // Description works the same way.
      pkg.name = packageInfo.getName();
      final String nameAttr = XMLUtil.getAttribute(docElement, "name");
      if (nameAttr != null) {
         pkg.name = nameAttr;
      }

      // pluginPackage tag - vendor
      pkg.vendor = packageInfo.getVendor();
      // Vendor uses the registration-first order: the file's vendor attribute is read only when
      // none is registered.
      if (pkg.vendor == null) {
         pkg.vendor = XMLUtil.getAttribute(docElement, "vendor");
      }

      // pluginPackage tag - description
      pkg.description = packageInfo.getDescription();
      final String descriptionAttr = XMLUtil.getAttribute(docElement, "description");
      if (descriptionAttr != null) {
         pkg.description = descriptionAttr;
      }
      
      // pluginPackage tag - icon
      byte[] icon = packageInfo.getIcon();
      // The icon file is read only when the registration supplies no icon.
      if (icon == null) {
         icon = getPluginIcon(docElement);
      }
      pkg.icon = icon;
      
      // pluginPackage.metadata tag
      pkg.metadata = parseMetadata(docElement);
      
      // pluginPackage.dependencies tag
      pkg.dependencies = parseDependencies(docElement);

      // pluginPackage.externalPlugins tag
      pkg.externalPluginURLs = parseExternalPlugins(docElement);
      
      // pluginPackage.bundlesOrder tag
      pkg.orderedBundleIds = parseBundlesOrder(docElement);

      return pkg;
   }

   /**
    * Returns null when there is no iconUri or when reading fails. The failure is logged and never
    * aborts parsing. The path is resolved against the manifest's directory, e.g. iconUri
    * "img/a.png" next to /p/plugin-package.xml gives /p/img/a.png.
    */
   private byte[] getPluginIcon(Element docElement) {
      try {
         String uri = XMLUtil.getAttribute(docElement, "iconUri");
         if (uri == null) {
            return null;
         }
         File iconFile = new File(_file.getParent(), uri);
         return FileUtil.readFile(iconFile);
      } catch (Exception e) {
         _logger.error(e);
         return null;
      }
   }

   /**
    * Values are always non-null strings. A property without a value becomes "", but a property
    * without a name fails the whole parse. With duplicate names the last one wins.
    * getElementsByTagName matches property tags at any depth under metadata, not only direct
    * children.
    */
   static Map<String, Object> parseMetadata(Element pluginPackageRoot) throws IOException {
      Element metadataRoot = XMLUtil.getChildTag(pluginPackageRoot, METADATA_TAGNAME);
      Map<String, Object> result = new HashMap<String, Object>();
      if (metadataRoot == null) {
         return result;
      }
      NodeList metadata = metadataRoot.getElementsByTagName(PROPERTY_TAGNAME);
      if (metadata == null) {
         return result;
      }
      int num = metadata.getLength();
      for (int i = 0; i < num; i++) {
         Element property = (Element) metadata.item(i);
         String name = XMLUtil.getAttribute(property, NAME_ATTRIBUTENAME);
         String value = XMLUtil.getAttribute(property, VALUE_ATTRIBUTENAME);
         if (name == null) {
            throw new IOException("Properties must have a name attribute " +
            		"(In the metadata element of the pluginPackage ");
         }
         if (value == null) {
            _logger.warn("Found a property with no value.");
            value = "";
         }
         result.put(name, value);
      }
      return result;
   }

   /**
    * An id is required. A version is optional, but when present it must be valid. A missing match
    * defaults to "greaterOrEqual". The match value itself is not checked here.
    */
   private List<PackageDependency> parseDependencies(Element pluginPackageRoot) 
         throws IOException {
      Element dependencyRoot = XMLUtil.getChildTag(pluginPackageRoot, 
            "dependencies");
      
      if (dependencyRoot == null) {
         // Shared immutable empty list, so callers must not add to the result.
         return Collections.emptyList();
      }
      NodeList elemsPlugins = 
            dependencyRoot.getElementsByTagName("pluginPackage");
      int num = elemsPlugins.getLength();
      List<PackageDependency> result = new ArrayList<PackageDependency>(num);
      for (int i = 0; i < num; i++) {
         Element elemPlugin = (Element) elemsPlugins.item(i);
         PackageDependency d = new PackageDependency();

         d.id = XMLUtil.getAttribute(elemPlugin, "id");
         if (d.id == null) {
            throw new IOException("The pluginPackage tag in dependencies should specify " +
                  "an id attribute.");
         }

         d.version = XMLUtil.getAttribute(elemPlugin, "version");
         if (d.version != null && !Version.isValidVersion(d.version)) {
            throw new IOException("The versions specified  in " + _file +
                  " should be in the form 'major.minor.revision.buildNumber'.");
         }
         
         d.matchPolicy = XMLUtil.getAttribute(elemPlugin, "match");
         if (d.matchPolicy == null) {
            d.matchPolicy = "greaterOrEqual";
         }
         result.add(d);
      }
      return result;
   }

   private List<String> parseExternalPlugins(Element pluginPackageRoot) throws IOException {
      Element externalPluginsRoot = XMLUtil.getChildTag(pluginPackageRoot, 
            "externalPlugins");
      if (externalPluginsRoot == null) {
         return Collections.emptyList();
      }
      NodeList pluginsList = externalPluginsRoot.getElementsByTagName("plugin");
      int num = pluginsList.getLength();
      List<String> urlList = new ArrayList<String>(num);
      for (int i = 0; i < num; i++) {
         Element plugin = (Element) pluginsList.item(i);
         String url = XMLUtil.getAttribute(plugin, "url");
         if (url == null) {
            throw new IOException("The plugin tag in externalPlugins should specify " +
            		"a url attribute.");
         }
         // URLs are normalized to end with a slash, e.g. "/plugins/external/ext1" becomes
         // "/plugins/external/ext1/".
         if (!url.endsWith("/")) {
            url += "/";
         }
         
         urlList.add(url);
      }
      
      return urlList;
   }

   /**
    * Document order is kept and duplicates are kept. The ids are not checked against the package's
    * bundles.
    */
   private List<String> parseBundlesOrder(Element pluginPackageRoot) throws IOException {
      Element bundlesOrderRoot = XMLUtil.getChildTag(pluginPackageRoot, 
              "bundlesOrder");
      if (bundlesOrderRoot == null) {
         return Collections.emptyList();
      }
      NodeList bundleList = bundlesOrderRoot.getElementsByTagName("bundle");
      int num = bundleList.getLength();
      List<String> bundleIdList = new ArrayList<String>(num);
      for (int i = 0; i< num; i++) {
         Element bundle = (Element) bundleList.item(i);
         String id = XMLUtil.getAttribute(bundle, "id");
         if (id == null) {
            throw new IOException("The bundle tag in bundlesOrder should specify " +
            		"an id attribute.");
         }
         
         bundleIdList.add(id);
      }
      
      return bundleIdList;
   }
}
