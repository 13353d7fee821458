package com.vmware.vise.vim.extension.h5;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.scriptPlugin.ScriptPluginServiceImpl;

/**
 * Conversion of a VC script plug-in (script.xml) into a plug-in package of the HTML client.
 */
public class H5VcScriptPluginTransformerTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** The VC that serves the script plug-in; only its id and URL are read. */
   private static VcService vc(final String guid, final String url) {
      return (VcService) Proxy.newProxyInstance(VcService.class.getClassLoader(),
            new Class<?>[] { VcService.class }, (proxy, method, args) -> {
               switch (method.getName()) {
                  case "getServiceGuid": return guid;
                  case "getServiceUrl": return url;
                  default: throw new UnsupportedOperationException(method.getName());
               }
            });
   }

   @Test
   public void homeViewOfAScriptPluginBecomesAGlobalViewAndShortcut() throws Exception {
      Document script = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
            new ByteArrayInputStream(("<scriptConfiguration version='2.1'>"
                  + "<key>com.example.script</key><name>Example</name>"
                  + "<vendor>Example Inc.</vendor><description>Example scripts</description>"
                  + "<extension parent='HomeView.Home'>"
                  + "<title>Report</title>"
                  + "<url>https://*/scripts/report.html</url>"
                  + "<icon>https://*/scripts/report.png</icon>"
                  + "</extension>"
                  + "</scriptConfiguration>").getBytes(StandardCharsets.UTF_8)));
      File plugin = tmp.newFile("plugin.xml");
      File pluginPackage = tmp.newFile("plugin-package.xml");
      ScriptPluginServiceImpl scriptPluginService = new ScriptPluginServiceImpl();

      new H5VcScriptPluginTransformer(scriptPluginService,
            vc("vc-guid-1", "https://vc1.example.com:443/sdk"),
            new FileWriter(plugin), new FileWriter(pluginPackage))
            .processXml(script, "example");

      XPath xpath = XPathFactory.newInstance().newXPath();
      Document pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginPackage);
      assertEquals("com.example.script", xpath.evaluate("/pluginPackage/@id", pkg));
      assertEquals("2.1", xpath.evaluate("/pluginPackage/@version", pkg));
      assertEquals("Example", xpath.evaluate("/pluginPackage/@name", pkg));
      assertEquals("Example Inc.", xpath.evaluate("/pluginPackage/@vendor", pkg));

      Document h5 = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(plugin);
      String view = "/plugin/extension[extendedPoint='vise.global.views']";
      String id = xpath.evaluate(view + "/@id", h5);
      assertEquals("com.example.script.1.0", id);
      assertEquals("Report", xpath.evaluate(view + "/object/name", h5));
      // "*" in the script's URLs is the host of the VC that serves the plug-in
      String url = "https://vc1.example.com/scripts/report.html";
      assertEquals(url, xpath.evaluate(view + "/object/metadata/entry[key='scriptUrl']/value", h5));
      String shortcut = "/plugin/extension[extendedPoint='vise.home.shortcuts']";
      assertEquals(id, xpath.evaluate(shortcut + "/object/targetViewUid", h5));
      assertEquals("https://vc1.example.com/scripts/report.png",
            xpath.evaluate(shortcut + "/object/icon", h5));
      // the view finds its script URL by extension and VC
      assertEquals(url, scriptPluginService.getProperty(id + "vc-guid-1"));
   }

   @Test
   public void eachCustomAttributeKeepsItsOwnValue() throws Exception {
      Document script = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
            new ByteArrayInputStream(("<scriptConfiguration version='1.0'>"
                  + "<key>com.example.vmscript</key><name>VM scripts</name>"
                  + "<extension parent='InventoryView.VirtualMachine'>"
                  + "<title>Owner</title><url>https://*/scripts/owner.html</url>"
                  + "<customAttribute name='owner'>ops</customAttribute>"
                  + "<customAttribute name='tier'>gold</customAttribute>"
                  + "</extension>"
                  + "</scriptConfiguration>").getBytes(StandardCharsets.UTF_8)));
      File plugin = tmp.newFile("plugin.xml");

      new H5VcScriptPluginTransformer(new ScriptPluginServiceImpl(),
            vc("vc-guid-1", "https://vc1.example.com:443/sdk"),
            new FileWriter(plugin), new FileWriter(tmp.newFile("plugin-package.xml")))
            .processXml(script, "vmscript");

      Document h5 = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(plugin);
      XPath xpath = XPathFactory.newInstance().newXPath();
      String metadata = "/plugin/extension[extendedPoint='vsphere.core.vm.scriptPluginViews']/metadata";
      assertEquals("ops", xpath.evaluate(metadata + "/owner", h5));
      assertEquals("gold", xpath.evaluate(metadata + "/tier", h5));
   }
}
