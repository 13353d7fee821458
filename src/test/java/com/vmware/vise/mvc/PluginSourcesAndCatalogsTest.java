package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.sun.net.httpserver.HttpServer;
import com.vmware.tckiss.core.Application;
import com.vmware.tckiss.core.TcKissRegistryImpl;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.ZipUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * The plug-in sources and strings of a session of the main client app: the plug-in registered in
 * the lookup service (stubs/data/lookup) and the script plug-in that the example VC registers
 * are deployed when a session starts, a disabled package's extensions go and come back, a new
 * session gets the UI strings of its locale and the VC's message catalogs localize privilege
 * names, and a login leaves out the VCs whose versions the client package does not support.
 * The packages are served over HTTP from this machine.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("file:015_mvc/src/main/webapp")
@ContextHierarchy({
   @ContextConfiguration({ "file:015_mvc/src/main/webapp/WEB-INF/spring/bundle-context.xml",
         "file:015_mvc/src/main/webapp/WEB-INF/spring/security-context.xml" }),
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/servlet-context.xml") })
public class PluginSourcesAndCatalogsTest {
   private static final String PACKAGES = "stubs/data/vc/plugin-packages/";

   @ClassRule
   public static TemporaryFolder _tmp = new TemporaryFolder();

   private static HttpServer _server;

   private MockMvc _mvc;

   @Autowired
   private WebApplicationContext _context;

   /**
    * A local HTTP server with the lookup-service package and the script; the VC files and a
    * lookup-service registration that name it; the machine certificate the lookup service
    * presents, trusted by the client; the VC's catalogs served by the VC stand-in.
    */
   @BeforeClass
   public static void setUpServers() throws Exception {
      ManagedObjectUtil.setDefaultNamespace("vim25");
      _server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      _server.createContext("/vc-packages/", exchange -> {
         File file = new File(PACKAGES + new File(exchange.getRequestURI().getPath()).getName());
         byte[] body = file.getName().endsWith(".zip")
               ? zip(file.getPath().replaceAll("\\.zip$", ""))
               : Files.readAllBytes(file.toPath());
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      _server.start();
      String local = "http://localhost:" + _server.getAddress().getPort() + "/";
      File vcDir = _tmp.newFolder("vc");
      for (String host : new String[] { "vc1.local", "vc2.local" }) {
         String json = new String(Files.readAllBytes(new File("stubs/data/vc", host + ".json").toPath()),
               StandardCharsets.UTF_8).replace("https://localhost:9443/", local)
               .replace("vecs:MACHINE_SSL_CERT", "");
         Files.write(new File(vcDir, host + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
      }
      FileSystemUtils.copyRecursively(new File("stubs/data/vc/catalogs"), new File(vcDir, "catalogs"));
      File registrations = _tmp.newFile("registrations.properties");
      String lines = new String(Files.readAllBytes(new File("stubs/data/lookup/registrations.properties")
            .toPath()), StandardCharsets.UTF_8).replace("https://localhost:9443/", local);
      Files.write(registrations.toPath(), lines.replace("vecs:MACHINE_SSL_CERT com.example", "- com.example")
            .getBytes(StandardCharsets.UTF_8));
      TestMachine.trustMachineCertificate(_tmp, "allowHttp=true\n");
      MixedUtil.CLIENT_APP_DATA_FOLDER = System.getProperty("clientAppDataFolder");
      File base = _tmp.newFolder("base");
      FileSystemUtils.copyRecursively(new File("server/webapps/sample-plugin"),
            new File(_tmp.newFolder("base", "webapps"), "sample-plugin"));
      System.setProperty("catalina.base", base.getPath());
      TcKissRegistryImpl.addApplication(new Application("/sample-plugin", null,
            PluginSourcesAndCatalogsTest.class.getClassLoader()));
      System.setProperty("vc.standin.dir", vcDir.getPath());
      System.setProperty("lookup.registrations.file", registrations.getPath());
      System.setProperty("httpclient", "com.vmware.vim.vmomi.client.impl.InMemoryVcCatalogs");
   }

   @AfterClass
   public static void stopServer() {
      _server.stop(0);
      SessionUtil.setHttpSession(null);
   }

   /** A new session of the VC's reader in the locale: a login through web.xml's filters. */
   private MockHttpSession logIn(Locale locale) throws Exception {
      MvcResult result = logIn(locale, "");
      assertEquals(302, result.getResponse().getStatus());
      MockHttpSession session = (MockHttpSession) result.getRequest().getSession(false);
      SessionUtil.setHttpSession(session);
      return session;
   }

   /** A login to the VC of the address (empty: the default VC). */
   private MvcResult logIn(Locale locale, String serviceUrl) throws Exception {
      _mvc = MainClientAppLoginTest.mvc(_context);
      Base64.Encoder base64 = Base64.getEncoder();
      return _mvc.perform(post("/login").session(new MockHttpSession())
            .param("locale", locale.toString()).param("j_serviceUrl", serviceUrl)
            .param("username", base64.encodeToString("reader@vsphere.local".getBytes(StandardCharsets.UTF_8)))
            .param("password", base64.encodeToString("Reader!23".getBytes(StandardCharsets.UTF_8))))
            .andReturn();
   }

   private String allExtensions(MockHttpSession session) throws Exception {
      return _mvc.perform(get("/allExtensions").session(session)).andReturn().getResponse()
            .getContentAsString();
   }

   private void setState(MockHttpSession session, boolean enabled) throws Exception {
      _mvc.perform(post("/persistence/save")
            .session(session).contentType(MediaType.APPLICATION_JSON)
            .content("{\"metadata\":{\"uid\":\"client.package.states\"},"
                  + "\"value\":\"com.example.lsplugin:1.0.0:" + enabled + "\"}"));
   }

   @Test
   public void lookupServiceAndScriptPluginsAreDeployedForTheSession() throws Exception {
      String all = allExtensions(logIn(Locale.US));
      assertTrue(all, all.contains("com.example.lsplugin.actions.report"));
      // the script's menu action, as the transformer names it
      assertTrue(all, all.contains("com.example.scriptplugin3.actionSets"));
   }

   /** The state is read when a session starts: a new session sees the change. */
   @Test
   public void disabledPackageLeavesAndComesBackWhenEnabled() throws Exception {
      setState(logIn(Locale.US), false);
      MockHttpSession disabled = logIn(Locale.US);
      assertFalse(allExtensions(disabled).contains("com.example.lsplugin.actions.report"));
      setState(disabled, true);
      assertTrue(allExtensions(logIn(Locale.US)).contains("com.example.lsplugin.actions.report"));
   }

   @Test
   public void newSessionGetsTheStringsAndCatalogOfItsLocale() throws Exception {
      String key = "privilege.VirtualMachine.Interact.PowerOn.label";
      logIn(Locale.GERMANY);
      assertEquals("Einschalten", LocalizationUtil.getLocalizedMessage(key, null));
      Field resources = _context.getBean("i18nManager").getClass().getDeclaredField("_resourcesByBundleByLocales");
      resources.setAccessible(true);
      assertTrue(((Map<?, ?>) resources.get(_context.getBean("i18nManager"))).containsKey("de_DE"));
      logIn(Locale.US);
      assertEquals("Power on", LocalizationUtil.getLocalizedMessage(key, null));
   }

   /**
    * The client package com.vmware.vsphere.client declares the VC versions it supports: a login
    * to another VC is refused, and a login's group leaves such peers out.
    */
   @Test
   @DirtiesContext
   public void vcsOutsideTheClientsSupportedVersionsAreLeftOut() throws Exception {
      File pkg = _tmp.newFolder("client");
      new File(pkg, "plugins").mkdirs();
      Files.write(new File(pkg, "plugins/plugin.xml").toPath(),
            "<plugin id=\"com.vmware.vsphere.client.plugin\"/>".getBytes(StandardCharsets.UTF_8));
      Files.write(new File(pkg, "plugin-package.xml").toPath(), ("<pluginPackage type=\"html\""
            + " id=\"com.vmware.vsphere.client\" version=\"1.0.0\"><metadata><property"
            + " name=\"supportedServerVersions\" value=\"6.0\"/></metadata></pluginPackage>")
            .getBytes(StandardCharsets.UTF_8));
      _context.getBean(ExtensionService.class).addPluginPackages(new PluginPackageInfo[] {
         new PluginPackageInfo(pkg) });
      assertEquals(401, logIn(Locale.US, "https://vc1.local/sdk").getResponse().getStatus());
      MvcResult result = logIn(Locale.US, "https://vc2.local/sdk");
      assertEquals(302, result.getResponse().getStatus());
      LinkedVcGroup group = VimSessionUtil.getLinkedVcGroupRegistry(result.getRequest().getSession(false))
            .getUtils().getStartupLinkedVcGroups()[0];
      assertEquals(1, group.getVcServices().size());
      assertTrue(group.getVcServices().iterator().next().getServiceUrl().contains("vc2.local"));
   }

   /** The folder zipped, its files at the top. */
   private static byte[] zip(String dir) throws java.io.IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
         ZipUtil.addFileToZip("", dir, true, zip);
      } catch (Exception e) {
         throw new java.io.IOException(e);
      }
      return bytes.toByteArray();
   }
}
