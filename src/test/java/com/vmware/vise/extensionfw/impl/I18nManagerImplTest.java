package com.vmware.vise.extensionfw.impl;

import static org.junit.Assert.assertEquals;

import com.vmware.tckiss.core.TcKissRegistryImpl;
import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.extensionfw.TomcatServiceRegistry;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/**
 * The UI strings of a plug-in come from its default bundle under locales/, per locale.
 */
public class I18nManagerImplTest {

   @Test
   public void givesTheStringsOfThePluginsPerLocale() throws Exception {
      TomcatServiceRegistry serviceRegistry = new TomcatServiceRegistry();
      serviceRegistry.setRegistry(new TcKissRegistryImpl());
      ExtensionServiceImpl service = new ExtensionServiceImpl(serviceRegistry,
            new TcKissClassLoaderServiceImpl(serviceRegistry));
      File dir = new File("server/webapps/sample-plugin");
      BundleInfo bundle = new BundleInfoLoader().getBundleInfo(dir);
      ExtensionManager.getInstance().bundleStarted(bundle,
            new File(dir, "plugin.xml").toURI().toURL());
      try {
         I18nManagerImpl i18n = new I18nManagerImpl(service);
         Map<String, String> english = i18n.getResourceMap(Locale.US).get("sample");
         Map<String, String> german = i18n.getResourceMap(Locale.GERMANY).get("sample");
         assertEquals("Move to folder", english.get("action.move.label"));
         assertEquals("In Ordner verschieben", german.get("action.move.label"));
         assertEquals("sample-node-icon", german.get("sampleIcon"));
      } finally {
         ExtensionManager.getInstance().bundleStopped(bundle);
      }
   }
}
