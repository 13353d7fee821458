package com.vmware.vise.extensionfw.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.tckiss.core.Application;
import com.vmware.tckiss.core.TcKissRegistryImpl;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.extensionfw.TomcatServiceRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plug-in web applications reach the extension manager through the container registry: they are
 * loaded in dependency order and unloaded with their application.
 */
public class TcKissPluginLoaderTest {
   @Rule
   public TemporaryFolder _tmp = new TemporaryFolder();

   private final TcKissRegistryImpl _registry = new TcKissRegistryImpl();
   private final TcKissPluginLoader _loader = new TcKissPluginLoader();
   private final ExtensionManager _em = ExtensionManager.getInstance();
   private final ClassLoader _cl = getClass().getClassLoader();
   private String _catalinaBase;

   @Before
   public void setUp() throws Exception {
      _catalinaBase = System.getProperty("catalina.base");
      System.setProperty("catalina.base", _tmp.getRoot().getPath());
      TomcatServiceRegistry serviceRegistry = new TomcatServiceRegistry();
      serviceRegistry.setRegistry(_registry);
      new ExtensionServiceImpl(serviceRegistry, new TcKissClassLoaderServiceImpl(serviceRegistry));
      _loader.setRegistry(_registry);
      _loader.afterPropertiesSet();
   }

   @After
   public void tearDown() throws Exception {
      _loader.destroy();
      if (_catalinaBase == null) {
         System.clearProperty("catalina.base");
      } else {
         System.setProperty("catalina.base", _catalinaBase);
      }
   }

   @Test
   public void loadsThePluginOfAnAddedApplicationAndUnloadsItWithTheApplication()
         throws Exception {
      writePlugin("loaded");
      TcKissRegistryImpl.addApplication(new Application("/loaded", null, _cl));
      try {
         assertNotNull(_em.getExtensionPointInfo("test.loaded.point"));
         assertEquals("test.loaded.ext", _em.getExtensionInfos("test.loaded.point")[0].getId());
      } finally {
         TcKissRegistryImpl.removeApplication("loaded");
      }
      assertNull(_em.getExtensionPointInfo("test.loaded.point"));
      assertEquals(0, _em.getExtensionInfos("test.loaded.point").length);
   }

   @Test
   public void queuesAPluginUntilTheApplicationItNeedsIsLoaded() throws Exception {
      writePlugin("first");
      writePlugin("second");
      TcKissRegistryImpl.addApplication(new Application("/second", new String[] { "first" }, _cl));
      try {
         assertNull(_em.getExtensionPointInfo("test.second.point"));
         TcKissRegistryImpl.addApplication(new Application("/first", null, _cl));
         assertNotNull(_em.getExtensionPointInfo("test.first.point"));
         assertNotNull(_em.getExtensionPointInfo("test.second.point"));
      } finally {
         TcKissRegistryImpl.removeApplication("second");
         TcKissRegistryImpl.removeApplication("first");
      }
   }

   @Test
   public void doesNotLoadARemovedApplicationWhenTheApplicationItWaitedForIsLoaded()
         throws Exception {
      writePlugin("needed");
      writePlugin("dropped");
      TcKissRegistryImpl.addApplication(new Application("/dropped", new String[] { "needed" }, _cl));
      TcKissRegistryImpl.removeApplication("dropped");
      TcKissRegistryImpl.addApplication(new Application("/needed", null, _cl));
      try {
         assertNotNull(_em.getExtensionPointInfo("test.needed.point"));
         assertNull(_em.getExtensionPointInfo("test.dropped.point"));
      } finally {
         TcKissRegistryImpl.removeApplication("needed");
      }
   }

   @Test
   public void keepsExtensionsThatNameEachOtherAsPredecessor() throws Exception {
      writePlugin("cycle");
      Files.write(new File(_tmp.getRoot(), "webapps/cycle/plugin.xml").toPath(),
            ("<plugin id=\"test.cycle\"><extensionPoint id=\"test.cycle.point\"><objectType "
                  + "class=\"java.lang.Object\"/></extensionPoint>" + extension("a", "b")
                  + extension("b", "a") + "</plugin>").getBytes(StandardCharsets.UTF_8));
      TcKissRegistryImpl.addApplication(new Application("/cycle", null, _cl));
      try {
         assertEquals(2, _em.getExtensionInfos("test.cycle.point").length);
      } finally {
         TcKissRegistryImpl.removeApplication("cycle");
      }
   }

   @Test
   public void unloadsTheRightPluginOfBundlesWithoutAContextPath() throws Exception {
      for (String name : new String[] { "one", "two" }) {
         writePlugin(name);
         Files.write(new File(_tmp.getRoot(), "webapps/" + name + "/META-INF/MANIFEST.MF").toPath(),
               ("Manifest-Version: 1.0\nBundle-SymbolicName: test." + name
                     + "\nBundle-Version: 1.0.0\n").getBytes(StandardCharsets.UTF_8));
         TcKissRegistryImpl.addApplication(new Application("/" + name, null, _cl));
      }
      try {
         TcKissRegistryImpl.removeApplication("two");
         assertNotNull(_em.getExtensionPointInfo("test.one.point"));
         assertNull(_em.getExtensionPointInfo("test.two.point"));
      } finally {
         TcKissRegistryImpl.removeApplication("two");
         TcKissRegistryImpl.removeApplication("one");
      }
   }

   @Test
   public void insertsATemplateValueWithADollarSignAsItIs() throws Exception {
      writePlugin("tmpl");
      Files.write(new File(_tmp.getRoot(), "webapps/tmpl/plugin.xml").toPath(),
            ("<plugin id=\"test.tmpl\"><extensionPoint id=\"test.tmpl.point\"><objectType "
                  + "class=\"java.lang.Object\"/></extensionPoint><template id=\"test.tmpl.t\">"
                  + "<variable name=\"price\"/><extension id=\"test.tmpl.ext\"><extendedPoint>"
                  + "test.tmpl.point</extendedPoint><object><label>${price}</label></object>"
                  + "</extension></template><templateInstance id=\"test.tmpl.i\"><templateId>"
                  + "test.tmpl.t</templateId><variable name=\"price\" value=\"$5\"/>"
                  + "</templateInstance></plugin>").getBytes(StandardCharsets.UTF_8));
      TcKissRegistryImpl.addApplication(new Application("/tmpl", null, _cl));
      try {
         assertTrue(_em.getExtensionInfos("test.tmpl.point")[0].getObjectXmlStr()
               .contains("<label>$5</label>"));
      } finally {
         TcKissRegistryImpl.removeApplication("tmpl");
      }
   }

   @Test
   public void usesTheTemplateDefaultForAVariableGivenWithoutAValue() throws Exception {
      writePlugin("dflt");
      Files.write(new File(_tmp.getRoot(), "webapps/dflt/plugin.xml").toPath(),
            ("<plugin id=\"test.dflt\"><extensionPoint id=\"test.dflt.point\"><objectType "
                  + "class=\"java.lang.Object\"/></extensionPoint><template id=\"test.dflt.t\">"
                  + "<variable name=\"size\" defaultValue=\"large\"/><extension id=\"test.dflt.ext\">"
                  + "<extendedPoint>test.dflt.point</extendedPoint><object><label>${size}</label>"
                  + "</object></extension></template><templateInstance id=\"test.dflt.i\"><templateId>"
                  + "test.dflt.t</templateId><variable name=\"size\"/></templateInstance></plugin>")
                  .getBytes(StandardCharsets.UTF_8));
      TcKissRegistryImpl.addApplication(new Application("/dflt", null, _cl));
      try {
         assertTrue(_em.getExtensionInfos("test.dflt.point")[0].getObjectXmlStr()
               .contains("<label>large</label>"));
      } finally {
         TcKissRegistryImpl.removeApplication("dflt");
      }
   }

   private static String extension(String id, String after) {
      return "<extension id=\"test.cycle." + id + "\"><extendedPoint>test.cycle.point</extendedPoint>"
            + "<precedingExtension>test.cycle." + after + "</precedingExtension><object/></extension>";
   }

   private void writePlugin(String name) throws Exception {
      File dir = new File(_tmp.getRoot(), "webapps/" + name);
      new File(dir, "META-INF").mkdirs();
      Files.write(new File(dir, "META-INF/MANIFEST.MF").toPath(),
            ("Manifest-Version: 1.0\nBundle-SymbolicName: test." + name
                  + "\nBundle-Version: 1.0.0\nWeb-ContextPath: " + name + "\n")
                  .getBytes(StandardCharsets.UTF_8));
      Files.write(new File(dir, "plugin.xml").toPath(),
            ("<plugin id=\"test." + name + "\"><extensionPoint id=\"test." + name
                  + ".point\"><objectType class=\"java.lang.Object\"/></extensionPoint>"
                  + "<extension id=\"test." + name + ".ext\"><extendedPoint>test." + name
                  + ".point</extendedPoint><object/></extension></plugin>")
                  .getBytes(StandardCharsets.UTF_8));
   }
}
