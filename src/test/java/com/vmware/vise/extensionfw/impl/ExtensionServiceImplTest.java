package com.vmware.vise.extensionfw.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.tckiss.core.TcKissRegistryImpl;
import com.vmware.vise.extensionfw.BundleDeployer;
import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.extensionfw.ExtensionPersistenceProvider;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.extensionfw.PluginPackageStateInfo;
import com.vmware.vise.extensionfw.TomcatServiceRegistry;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.context.support.StaticApplicationContext;

/**
 * Plugin packages: deployment with events to the extension listeners, inventory, disable and
 * enable.
 */
public class ExtensionServiceImplTest {
   @Rule
   public TemporaryFolder _tmp = new TemporaryFolder();

   private final List<PluginPackageEvent> _events = new ArrayList<PluginPackageEvent>();
   private final ExecutorService _executor = Executors.newFixedThreadPool(2);
   private final ExtensionManager _em = ExtensionManager.getInstance();
   private final ExecutorService _oldExecutor = _em.getPackageDeployExecutorService();
   private final BundleDeployer _oldDeployer = _em.getBundleDeployer();
   private final OsgiUsageValidationService _oldValidation = _em.getUsageValidationService();
   private StaticApplicationContext _app;
   private ExtensionServiceImpl _service;
   private String _catalinaBase;

   @Before
   public void setUp() throws Exception {
      _catalinaBase = System.getProperty("catalina.base");
      System.setProperty("catalina.base", _tmp.newFolder("base").getPath());
      new File(_tmp.getRoot(), "base/webapps").mkdirs();

      // An application exporting a listener and a store of package states.
      _app = new StaticApplicationContext();
      _app.getBeanFactory().registerSingleton("listener", new ExtensionListener() {
         @Override
         public void handleEvent(PluginPackageEvent event) {
            _events.add(event);
         }
      });
      _app.getBeanFactory().registerSingleton("states", new States());
      _app.registerSingleton("tcKissRegistry", TcKissRegistryImpl.class, new MutablePropertyValues()
            .add("exportedServices", Arrays.asList("listener", "states")));
      _app.refresh();

      TomcatServiceRegistry serviceRegistry = new TomcatServiceRegistry();
      serviceRegistry.setRegistry(_app.getBean(TcKissRegistryImpl.class));
      _service = new ExtensionServiceImpl(serviceRegistry,
            new TcKissClassLoaderServiceImpl(serviceRegistry));
      _em.setPackageDeployExecutorService(_executor);
      _em.setBundleDeployer(new SimpleTomcatBundleDeployer(new TcKissPluginLoader()));
      ConfigurationService config = (ConfigurationService) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { ConfigurationService.class },
            (proxy, method, args) -> null);
      _em.setUsageValidationService(new OsgiUsageValidationService(config,
            new OsgiUsageValidationLogger(), _executor,
            Collections.<OsgiUsageValidationCheck>emptyList()));
   }

   @After
   public void tearDown() {
      _app.close();
      _executor.shutdown();
      _em.setPackageDeployExecutorService(_oldExecutor);
      _em.setBundleDeployer(_oldDeployer);
      _em.setUsageValidationService(_oldValidation);
      if (_catalinaBase == null) {
         System.clearProperty("catalina.base");
      } else {
         System.setProperty("catalina.base", _catalinaBase);
      }
   }

   @Test
   public void deploysPackagesAndDisablesAndEnablesThem() throws Exception {
      File script = writePackage("script", "com.test.script");
      Files.write(new File(script, "plugins/plugin.xml").toPath(),
            ("<plugin id=\"com.test.script.plugin\"><extensionPoint id=\"test.script.point\">"
                  + "<objectType class=\"java.lang.Object\"/></extensionPoint>"
                  + "<extension id=\"test.script.ext\"><extendedPoint>test.script.point"
                  + "</extendedPoint><object/></extension></plugin>")
                  .getBytes(StandardCharsets.UTF_8));
      File web = writePackage("web", "com.test.web");
      writeWar(new File(web, "plugins/web-ui.war"));

      Set<IdVersionPair> deployed = _service.addPluginPackages(new PluginPackageInfo[] {
         new PluginPackageInfo(script), new PluginPackageInfo(web) });

      IdVersionPair scriptRef = new IdVersionPair("com.test.script", "1.0.0");
      IdVersionPair webRef = new IdVersionPair("com.test.web", "1.0.0");
      assertEquals(2, deployed.size());
      assertTrue(deployed.contains(scriptRef) && deployed.contains(webRef));
      assertTrue(new File(_tmp.getRoot(), "base/webapps/web-ui.war").isFile());
      assertEquals("pluginPackageDeployed", _events.get(0).getType());
      assertEquals(2, _events.get(0).getPluginPackageInfos().length);
      assertEquals(1, _service.getExtensionInfos("test.script.point").length);

      _service.setPackageStates(new PluginPackageStateInfo[] { state(scriptRef, false) });
      assertEquals(Arrays.asList(webRef), refs(_service.getPluginPackageInfos()));
      assertEquals(Arrays.asList(scriptRef), refs(_service.getDisabledPluginPackageInfos()));
      assertEquals(0, _service.getExtensionInfos("test.script.point").length);

      _service.setPackageStates(new PluginPackageStateInfo[] { state(scriptRef, true) });
      assertEquals(2, _service.getPluginPackageInfos().length);
      assertEquals(1, _service.getExtensionInfos("test.script.point").length);
   }

   @Test
   public void skipsTheDisabledStateOfAPackageThatIsNotDeployed() throws Exception {
      _service.setPackageStates(new PluginPackageStateInfo[] {
         state(new IdVersionPair("com.test.removed", "1.0.0"), false) });
      assertEquals(0, _service.getDisabledPluginPackageInfos().length);
   }

   private File writePackage(String name, String id) throws Exception {
      File dir = _tmp.newFolder(name);
      new File(dir, "plugins").mkdirs();
      Files.write(new File(dir, "plugin-package.xml").toPath(), ("<pluginPackage type=\"html\" id=\""
            + id + "\" version=\"1.0.0\" name=\"" + name + "\" vendor=\"Test\"/>")
            .getBytes(StandardCharsets.UTF_8));
      return dir;
   }

   private static void writeWar(File war) throws Exception {
      Manifest manifest = new Manifest();
      Attributes attrs = manifest.getMainAttributes();
      attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      attrs.putValue("Bundle-SymbolicName", "com.test.web.ui");
      attrs.putValue("Bundle-Version", "1.0.0");
      attrs.putValue("Web-ContextPath", "web-ui");
      new JarOutputStream(new FileOutputStream(war), manifest).close();
   }

   private static PluginPackageStateInfo state(IdVersionPair ref, boolean enabled) {
      PluginPackageStateInfo state = new PluginPackageStateInfo();
      state.setPackageRef(ref);
      state.setState(enabled);
      return state;
   }

   private static List<IdVersionPair> refs(PluginPackageInfo[] infos) {
      List<IdVersionPair> result = new ArrayList<IdVersionPair>();
      for (PluginPackageInfo info : infos) {
         result.add(info.getPackageRef());
      }
      return result;
   }

   /** The package states, kept in memory. */
   private static class States implements ExtensionPersistenceProvider {
      private PluginPackageStateInfo[] _states = new PluginPackageStateInfo[0];

      @Override
      public void setPackageStates(PluginPackageStateInfo[] states) {
         _states = states;
      }

      @Override
      public PluginPackageStateInfo[] getPackageStates() {
         return _states;
      }
   }
}
