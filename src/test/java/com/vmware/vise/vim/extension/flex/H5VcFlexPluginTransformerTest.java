package com.vmware.vise.vim.extension.flex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Conversion of a Flex plug-in's plugin.xml into the HTML client's extension points.
 */
public class H5VcFlexPluginTransformerTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private static Document parse(String xml) throws Exception {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
   }

   @Test
   public void viewsPointAtTheFlexPageAndOtherExtensionsKeepTheirContent() throws Exception {
      Document flex = parse("<plugin id='com.example.flex' defaultBundle='example'>"
            + "<extension id='com.example.vm.summary'>"
            + "<extendedPoint>vsphere.core.vm.summarySectionViews</extendedPoint>"
            + "<object><name>#{summary.title}</name><icon>#{summaryIcon}</icon>"
            + "<componentClass className='com.example.SummaryView'/></object>"
            + "</extension>"
            + "<extension id='com.example.custom'>"
            + "<extendedPoint>com.example.points</extendedPoint>"
            + "<object><label>Custom</label><icon>#{customIcon}</icon></object>"
            + "</extension>"
            + "<dependencies><dependency type='css' uri='x.css'/></dependencies>"
            + "</plugin>");
      File target = tmp.newFile("plugin.xml");

      new H5VcFlexPluginTransformer().processXml(flex, target);

      Document h5 = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(target);
      XPath xpath = XPathFactory.newInstance().newXPath();
      assertEquals("flex", xpath.evaluate("/plugin/@type", h5));
      assertEquals("com.example.flex", xpath.evaluate("/plugin/@id", h5));

      String view = "/plugin/extension[@id='com.example.vm.summary']";
      assertEquals("vsphere.core.vm.summarySectionViews",
            xpath.evaluate(view + "/extendedPoint", h5));
      assertEquals("#{summary.title}", xpath.evaluate(view + "/object/name", h5));
      assertEquals("resources/ui/views/flex/FlexView.html", xpath.evaluate(view + "/object/url", h5));
      assertEquals("icon-summaryIcon", xpath.evaluate(view + "/object/icon", h5));
      assertEquals("com.example.vm.summary",
            xpath.evaluate(view + "/object/metadata/entry[key='extensionId']/value", h5));

      // an extension point without a handler of its own keeps its content, icons become classes
      String custom = "/plugin/extension[@id='com.example.custom']";
      assertEquals("Custom", xpath.evaluate(custom + "/object/label", h5));
      assertEquals("icon-customIcon", xpath.evaluate(custom + "/object/icon", h5));
      assertEquals("x.css", xpath.evaluate("/plugin/dependencies/dependency/@uri", h5));
   }

   @Test
   public void attributeValuesWithApostrophesAndAmpersandsStayWellFormed() throws Exception {
      Document flex = parse("<plugin id='com.example.flex'>"
            + "<extension id='com.example.custom'>"
            + "<extendedPoint>com.example.points</extendedPoint>"
            + "<object><action label=\"Tom's &amp; Jerry's\"/></object>"
            + "</extension></plugin>");
      File target = tmp.newFile("plugin.xml");

      new H5VcFlexPluginTransformer().processXml(flex, target);

      Document h5 = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(target);
      assertEquals("Tom's & Jerry's", XPathFactory.newInstance().newXPath()
            .evaluate("/plugin/extension/object/action/@label", h5));
   }
}
