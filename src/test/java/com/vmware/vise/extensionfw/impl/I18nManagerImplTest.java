package com.vmware.vise.extensionfw.impl;

import static org.junit.Assert.assertEquals;

import com.vmware.tckiss.core.TcKissRegistryImpl;
import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.extensionfw.TomcatServiceRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The UI strings of a plug-in come from its default bundle under locales/, per locale.
 */
public class I18nManagerImplTest {
   @Rule
   public TemporaryFolder _tmp = new TemporaryFolder();

   @Test
   public void givesTheStringsOfThePluginsPerLocale() throws Exception {
      TomcatServiceRegistry serviceRegistry = new TomcatServiceRegistry();
      serviceRegistry.setRegistry(new TcKissRegistryImpl());
      ExtensionServiceImpl service = new ExtensionServiceImpl(serviceRegistry,
            new TcKissClassLoaderServiceImpl(serviceRegistry));
      File dir = _tmp.getRoot();
      write(dir, "plugin.xml", "<plugin id=\"test.i18n\" defaultBundle=\"strings\"><resources/></plugin>");
      write(dir, "locales/strings.properties", "move=Move\nicon=move-icon\n");
      write(dir, "locales/strings_de.properties", "move=Verschieben\n");
      BundleInfo bundle = new BundleInfo("test.i18n", "1.0.0", "test-i18n", dir, null, null);
      ExtensionManager.getInstance().bundleStarted(bundle,
            new File(dir, "plugin.xml").toURI().toURL());
      try {
         I18nManagerImpl i18n = new I18nManagerImpl(service);
         Map<String, String> english = i18n.getResourceMap(Locale.US).get("strings");
         Map<String, String> german = i18n.getResourceMap(Locale.GERMANY).get("strings");
         assertEquals("Move", english.get("move"));
         assertEquals("Verschieben", german.get("move"));
         assertEquals("move-icon", german.get("icon"));
      } finally {
         ExtensionManager.getInstance().bundleStopped(bundle);
      }
   }

   private static void write(File dir, String name, String text) throws Exception {
      File file = new File(dir, name);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }
}
