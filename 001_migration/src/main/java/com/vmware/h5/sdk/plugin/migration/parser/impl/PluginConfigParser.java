/*
 * Converts a plugin's XML descriptor into a PluginData model, writes it out, and reports the
 * extensions that could not be carried over. parse creates the file reader and writer and reads
 * the XML document. createPluginBuilderConfig then gathers extensions, template instances,
 * manifest, package, global views, object-type groupings, resources, id and default bundle into
 * one PluginBuilderConfig. A factory turns that config into PluginData, the writer serializes it,
 * and the unsupported entries held in the config are logged last. The reader and writer fields are
 * assigned only in parse, so the private helpers rely on parse running first. Exceptions are
 * logged and printed, never rethrown.
 */
package com.vmware.h5.sdk.plugin.migration.parser.impl;

import com.vmware.h5.sdk.plugin.migration.ExtensionType;
import com.vmware.h5.sdk.plugin.migration.UnsupportedExtensionInfo;
import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.h5.sdk.plugin.migration.factory.ModelFactoryNotFoundException;
import com.vmware.h5.sdk.plugin.migration.factory.ModelFactoryProvider;
import com.vmware.h5.sdk.plugin.migration.file.PluginConfigFileReader;
import com.vmware.h5.sdk.plugin.migration.file.PluginConfigFileWriter;
import com.vmware.h5.sdk.plugin.migration.model.Manifest;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.model.PluginPackage;
import com.vmware.h5.sdk.plugin.migration.model.ResourceDefinition;
import com.vmware.h5.sdk.plugin.migration.parser.Parser;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.h5.sdk.plugin.migration.utils.XmlUtils;
import com.vmware.vise.plugin.manifest.model.PluginData;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PluginConfigParser implements Parser {
    private Configuration configuration;

    /**
     * Assigned in parse and used by readPluginXmlDocument and createPluginBuilderConfig.
     */
    private PluginConfigFileReader pluginConfigFileReader;

    private PluginConfigFileWriter pluginConfigFileWriter;

    public PluginConfigParser(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void parse() {
        try {
            System.out.println("Starting the migration of plugin xml to json format");

            // Both must exist before readPluginXmlDocument, which reads through the reader and
            // logs parse errors through the writer.
            pluginConfigFileReader = new PluginConfigFileReader(configuration);
            pluginConfigFileWriter = new PluginConfigFileWriter(configuration);

            Document document = readPluginXmlDocument();
            // A null document means the read or parse failure was already logged, so nothing is
            // built or written.
            if (document == null) {
                return;
            }
            PluginBuilderConfig pluginBuilderConfig =
                    createPluginBuilderConfig(document);
            PluginData pluginData = buildPluginData(pluginBuilderConfig);
            serializePluginData(pluginData);
            // Runs last, after the config has passed through both createPluginBuilderConfig and
            // the model factory.
            logAllUnSupportedExtensions(pluginBuilderConfig);

        } catch (ModelFactoryNotFoundException ex) {
            // The writer is still null on a first call when constructing the reader or writer
            // failed, so the error then appears only in the stack trace.
            if (pluginConfigFileWriter != null) {
                pluginConfigFileWriter.logError(ex.getMessage());
            }
            ex.printStackTrace();
        } catch (Exception ex) {
            if (pluginConfigFileWriter != null) {
                pluginConfigFileWriter.logError(ex.getMessage());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Both maps are merged into one TreeMap ordered by the key type's natural ordering, so the
     * warnings come out sorted. A key that compares equal in both maps keeps the conditions list,
     * because that map is copied second. Each key produces one warning followed by one logged
     * message per element.
     */
    private void logAllUnSupportedExtensions(final PluginBuilderConfig pluginBuilderConfig) {
        // TreeMap keeps the entries sorted by key.
        Map<UnsupportedExtensionInfo, List<Element>> unsupportedMap = new TreeMap<>();

        unsupportedMap.putAll(pluginBuilderConfig.getUnsupportedExtensionsMap());
        unsupportedMap.putAll(pluginBuilderConfig.getUnsupportedConditionsMap());

        for (Map.Entry<UnsupportedExtensionInfo, List<Element>> entry : unsupportedMap.entrySet()) {
            pluginConfigFileWriter.logWarning(entry.getKey().getMessage());
            entry.getValue().stream().forEach(element -> pluginConfigFileWriter.logMessage(element));
        }

        // Printed whether or not any warning was written.
        System.out.println(String.format("report.txt is generated in the directory %s", configuration.getOutputDir()));
    }

    private void serializePluginData(final PluginData pluginData) {
        pluginConfigFileWriter.serializePluginData(pluginData);
    }

    /**
     * Parse the plugin xml main document element to extract all the extensions into a List of element
     * objects grouped by the extensionPointName as map key.
     *
     * @param docElement - main document element of plugin xml
     * @return extensions grouped by extensionPointName.
     */
    private Map<String, List<Element>> parseExtensions(final Element docElement) {
        return XmlUtils.getExtensionPointNameToChildExtensionElementsMap(docElement);
    }

    /**
     * Parse the plugin xml main element to extract all the templateInstances available in the plugin.
     *
     * @param docElement - main document element of plugin xml
     * @return templateInstances grouped by namespace.
     */
    private Map<String, List<Element>> parseTemplateInstances(final Element docElement) {
        return XmlUtils.getTemplateInstancesGroupedByNamespace(docElement);
    }

    private PluginData buildPluginData(final PluginBuilderConfig pluginBuilderConfig) throws Exception {
        // The factory is looked up by PluginData.class on every call. Failures from the lookup or
        // from createModel propagate to parse.
        return ModelFactoryProvider.getFactory(PluginData.class).createModel(pluginBuilderConfig);
    }

    /**
     * Build the required inputs for creating a PluginData object.
     *
     * @param document - document object
     * @throws Exception
     */
    private PluginBuilderConfig createPluginBuilderConfig(final Document document) throws Exception {

        Element docElement = document.getDocumentElement();

        PluginBuilderConfig pluginBuilderConfig = new PluginBuilderConfig();
        // Both unsupported maps are created before createObjectTypeExtensionsMap receives this
        // config, so any step that records into them finds a map instead of null.
        pluginBuilderConfig.setUnsupportedExtensionsMap(new HashMap<>());
        pluginBuilderConfig.setUnsupportedConditionsMap(new HashMap<>());

        // 1. Extract extensions from the plugin.xml
        Map<String, List<Element>> extensionsMap = parseExtensions(docElement);

        // 2. Extract templateInstances from the plugin.xml
        Map<String, List<Element>> templateInstancesMap = parseTemplateInstances(docElement);

        // 3. Read the manifest
        Manifest manifest = pluginConfigFileReader.getManifest();

        // 4. Read the plugin package
        PluginPackage pluginPackage = pluginConfigFileReader.getPluginPackage();

        // 5. Extract global views map
        pluginBuilderConfig.setGlobalViewExtensionsMap(getGlobalViewExtensionsMap(extensionsMap));

        Map<ObjectType, List<Element>> objectTypeExtensionsMap = PluginMigrationUtils
                .createObjectTypeExtensionsMap(extensionsMap, templateInstancesMap,
                        pluginBuilderConfig);

        pluginBuilderConfig.setObjectTypeExtensionsMap(objectTypeExtensionsMap);
        pluginBuilderConfig.setManifest(manifest);
        pluginBuilderConfig.setPluginPackage(pluginPackage);
        pluginBuilderConfig.setConfiguration(configuration);
        pluginBuilderConfig.setResourceDefinition(getResourceDefinition(docElement));
        pluginBuilderConfig.setPluginId(getPluginId(docElement));
        pluginBuilderConfig.setPluginDefaultBundleName(getPluginDefaultBundle(docElement));

        return pluginBuilderConfig;
    }

    private String getPluginId(Element docElement) {
        // The escaped dot matches only literal dots, so an id of com.example.plugin becomes
        // com_example_plugin.
        return XmlUtils.getAttributeValue(docElement, "id").replaceAll("\\.", "_");
    }

    private String getPluginDefaultBundle(Element docElement) {
        return XmlUtils.getAttributeValue(docElement, "defaultBundle");
    }

    /**
     * Reads the locale resource and css dependency definitions from the plugin xml.
     *
     * @param docElement
     */
    private ResourceDefinition getResourceDefinition(final Element docElement) {
        // baseUrl of the resources element becomes the folder name, and the text of its resource
        // child becomes the base file name. For baseUrl locales and resource com_vmware_samples,
        // both strings are stored unchanged.
        Element resourceElement = XmlUtils.getChildElement(docElement, "resources");
        String resourceFolderName = XmlUtils.getAttributeValue(resourceElement, "baseUrl");
        String baseResourceFileName = XmlUtils.getChildElementNodeValue(resourceElement, "resource");

        // Find the last depending css file
        Element cssDependencyElement = XmlUtils.getLastChildElementNode(docElement, "dependencies", "dependency");
        // Stays null when there is no dependency; otherwise only the last dependency's uri is
        // kept.
        String cssFilePath = null;
        if (cssDependencyElement != null) {
            cssFilePath = XmlUtils.getAttributeValue(cssDependencyElement, "uri");
        }

        ResourceDefinition resourceDefinition = new ResourceDefinition();
        resourceDefinition.setLocaleResourceFolderName(resourceFolderName);
        resourceDefinition.setBaseLocaleResourceFileName(baseResourceFileName);
        resourceDefinition.setPluginCssResourceName(cssFilePath);
        return resourceDefinition;
    }

    /**
     * Extract global views extensions from the navigator, shortcut and global view extensions.
     *
     * @param extensionsMap - map containing the extensions for relevant extensionPointNames
     */
    private Map<String, List<Element>> getGlobalViewExtensionsMap(final Map<String, List<Element>> extensionsMap) {
        // LinkedHashMap keeps ids in the order they first appear. Navigator and shortcut elements
        // are keyed by the navigationTargetUid of their last object child, and global view
        // elements by their own id, so an entry whose target equals a view's id joins that view's
        // list. Other extension points are ignored.
        Map<String, List<Element>> globalViewsExtensionsMap = new LinkedHashMap<>();
        Set<Map.Entry<String, List<Element>>> entries = extensionsMap.entrySet();
        for (Map.Entry<String, List<Element>> entry : entries) {
            if (ExtensionType.NAVIGATOR.toString().equals(entry.getKey())
                    || ExtensionType.SHORTCUTS.toString().equals(entry.getKey())) {
                populateGlobalViewsExtensionMap(globalViewsExtensionsMap, entry.getValue(),
                        (element) -> XmlUtils.getLastChildElementNodeValue(element, "object", "navigationTargetUid"));
            } else if (ExtensionType.GLOBAL_VIEWS.toString().equals(entry.getKey())) {
                populateGlobalViewsExtensionMap(globalViewsExtensionsMap, entry.getValue(),
                        (element) -> XmlUtils.getAttributeValue(element, "id"));
            }
        }
        return globalViewsExtensionsMap;
    }

    private void populateGlobalViewsExtensionMap(final Map<String, List<Element>> globalViewsExtensionsMap,
            final List<Element> elements,
            final Function<Element, String> function) {
        for (Element element : elements) {
            String id = function.apply(element);
            // Elements with the same key are appended to one list in the order they are met. If
            // the key function returns null, those elements share the null key, which
            // LinkedHashMap accepts.
            globalViewsExtensionsMap.computeIfAbsent(id, o -> new ArrayList<>()).add(element);
        }
    }

    /**
     * Returns null after logging when the file cannot be read or parsed with one of the caught
     * checked exceptions; any other exception propagates to parse.
     */
    private Document readPluginXmlDocument() {
        Document document = null;
        try {
            File pluginXmlFile = pluginConfigFileReader.getPluginXmlFile();
            document = XmlUtils.getDocumentForFile(pluginXmlFile);
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            ex.printStackTrace();
            pluginConfigFileWriter.logError(String.format("Unable to parse xml file %s", ex.getMessage()));
        }
        return document;
    }
}
