/*
 * Rewrites a parsed plugin.xml into a new plugin.xml file. processXml writes an XML declaration
 * and the plugin opening tag, with its original attributes plus type='flex'. It then handles each
 * child of plugin in document order. Extension elements go to the handler ExtensionHandlerFactory
 * picks for each extendedPoint, resources go to ResourcesTransformer, templateInstance goes to the
 * template handler, and anything else is copied unchanged. The closing tag is written last, and
 * the finished file is then pretty-formatted in place.
 */
package com.vmware.vise.vim.extension.flex;

import com.vmware.vise.util.XMLUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * plugin.xml processor class
 */
public class H5VcFlexPluginTransformer {

   private static final Log _logger =
         LogFactory.getLog(H5VcFlexPluginTransformer.class);

   private static final ExtensionHandlerFactory factory =
         ExtensionHandlerFactory.getInstance();

   private final ResourcesTransformer _resourcesTransformer;

   private static final String pluginType = "flex";

   public H5VcFlexPluginTransformer() {
      this(null);
   }

   public H5VcFlexPluginTransformer(JarFile warFile) {
      _resourcesTransformer = new ResourcesTransformer(warFile);
   }

   public void processXml(Document originalDoc,
         File targetFile) throws Exception {

      // The UTF-8 writer matches the encoding named in the declaration written next.
      FileWriter toProduce = new FileWriter(targetFile, StandardCharsets.UTF_8);
      try {

      toProduce.append("<?xml version='1.0' encoding='UTF-8'?>");
      // Normalizing merges adjacent text nodes, so the first child of an extendedPoint holds its
      // whole name when it is read below.
      originalDoc.getDocumentElement().normalize();

      // Retrieve plugin node
      Element docElt = (Element) originalDoc
            .getElementsByTagName("plugin")
            .item(0);

      processPluginElement(docElt, toProduce);

      NodeList childElts = docElt.getChildNodes();

      for (int i = 0; i < childElts.getLength(); i++) {
         Node child = childElts.item(i);

         String tagName = child.getNodeName();
         if (tagName.equals("extension")) {
            NodeList extendedPoints =
                  ((Element) child).getElementsByTagName("extendedPoint");
            // The handler runs once per extendedPoint under the extension, so an extension naming
            // two points has its transformed output appended twice.
            for (int k = 0; k < extendedPoints.getLength(); k++) {
               Element ex = (Element) extendedPoints.item(k);
               String extensionPoint = ex.getChildNodes().item(0).getNodeValue();
               ExtensionHandler handler = factory.getExtensionHandler(extensionPoint);
               String ret = handler.handle(extensionPoint, (Element) child);
               toProduce.append(ret);
            }

         } else if (tagName.equals("resources")) {
            String pluginId = docElt.getAttribute("id");
            toProduce.append(
                  _resourcesTransformer.processResources(targetFile, pluginId));

         } else if (tagName.equals("templateInstance")) {
            ExtensionHandler handler =
                  factory.getTemplateInstanceHandler();
            String ret = handler.handle("", (Element) child);
            toProduce.append(ret);
         } else {
            // everything else maps to themselves
            toProduce.append(XMLUtil.xmlToString(child, true));
         }
      }

      // Closes the tag opened by processPluginElement, which writes only the opening tag.
      toProduce.append("</plugin>");
      } finally {
         // The writer is closed before formatting so the formatter reads the fully written file.
         toProduce.close();
      }
      try {
         XMLUtil.prettyFormatXml(targetFile);
      } catch (Exception e) {
         // A formatting failure is only logged and not rethrown.
         _logger.warn("Error in pretty formatting " + targetFile.getPath());
      }
   }

   private void processPluginElement(Element docElt, FileWriter toProduce)
         throws IOException {
      // It will build the plugin element with the attributes available in the
      // source plugin.xml file and append a new attribute for plugin type
      Map<String, String> newAttrs = new HashMap<String, String>();
      newAttrs.put("type", pluginType);
      StringBuffer buff = new StringBuffer();
      DefaultExtensionHandler.appendElementOnly(docElt, newAttrs, buff);
      toProduce.append(buff.toString());
   }
}
