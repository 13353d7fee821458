package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.vmware.tckiss.core.Application;
import com.vmware.tckiss.core.TcKissRegistryImpl;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.AuthSessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSessionEvent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * The main client app for a user of the example VC (stubs/data/vc/vc1.local.json) whose VC group
 * is in the session, as the login leaves it: actions are available by the user's privileges on
 * the VC's objects and their states, the VC's registered plug-in is deployed when the session
 * starts, a failed task gives its error stack, a user search is validated against the VC's
 * users and the linked 6.0 VC's storage tree comes from its inventory service. The plug-in
 * package is served over HTTP from this machine.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("file:015_mvc/src/main/webapp")
@ContextHierarchy({
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/bundle-context.xml"),
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/servlet-context.xml") })
public class VcSessionJobsTest {
   private static final String GUID = "11111111-1111-1111-1111-111111111111";
   private static final String VM = "urn:vmomi:VirtualMachine:%s:" + GUID;

   @ClassRule
   public static TemporaryFolder _tmp = new TemporaryFolder();

   private static HttpServer _packageServer;
   private static boolean _namespaceSet;

   @Autowired
   private WebApplicationContext _context;

   @Autowired
   private ServiceRegistry _registry;

   private MockMvc _mvc;
   private MockHttpSession _session;

   /**
    * The sample plug-in deployed; the VC files with their plug-in URL on a local server that
    * serves the zipped package; a configuration that allows HTTP downloads.
    */
   @BeforeClass
   public static void setUpServers() throws Exception {
      // the VC types' namespace, set once per process (by the search service in the product)
      if (!ManagedObjectUtil.isDefaultNamespace("vim25")) {
         ManagedObjectUtil.setDefaultNamespace("vim25");
         _namespaceSet = true;
      }
      File base = _tmp.newFolder("base");
      FileSystemUtils.copyRecursively(new File("server/webapps/sample-plugin"),
            new File(_tmp.newFolder("base", "webapps"), "sample-plugin"));
      System.setProperty("catalina.base", base.getPath());
      TcKissRegistryImpl.addApplication(new Application("/sample-plugin", null,
            VcSessionJobsTest.class.getClassLoader()));

      byte[] zip = zip(new File("stubs/data/vc/plugin-packages/com.example.vcplugin").toPath());
      _packageServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      _packageServer.createContext("/vc-packages/com.example.vcplugin.zip", exchange -> {
         exchange.sendResponseHeaders(200, zip.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(zip);
         }
      });
      _packageServer.start();
      File vcDir = _tmp.newFolder("vc");
      for (String host : new String[] { "vc1.local", "vc2.local" }) {
         String json = new String(Files.readAllBytes(new File("stubs/data/vc", host + ".json").toPath()),
               StandardCharsets.UTF_8).replace("https://localhost:9443/",
               "http://localhost:" + _packageServer.getAddress().getPort() + "/")
               .replace("vecs:MACHINE_SSL_CERT", "");
         Files.write(new File(vcDir, host + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
      }
      System.setProperty("vc.standin.dir", vcDir.getPath());
      // the trust store of the connections: an empty local one
      File appData = _tmp.newFolder("clientAppData");
      File trust = new File(appData, "trust.jks");
      KeyStore store = KeyStore.getInstance("JKS");
      store.load(null, null);
      try (OutputStream out = new FileOutputStream(trust)) {
         store.store(out, "changeit".toCharArray());
      }
      Files.write(new File(appData, "webclient.properties").toPath(), ("allowHttp=true\n"
            + "keystore.jks.path=" + trust.getPath() + "\nkeystore.jks.password=changeit\n")
            .getBytes(StandardCharsets.UTF_8));
      System.setProperty("clientAppDataFolder", appData.getPath());
   }

   @AfterClass
   public static void stopServer() throws Exception {
      _packageServer.stop(0);
      TcKissRegistryImpl.removeApplication("sample-plugin");
      SessionUtil.setHttpSession(null);
      for (String property : new String[] { "catalina.base", "vc.standin.dir", "clientAppDataFolder" }) {
         System.clearProperty(property);
      }
      if (_namespaceSet) {
         Field field = ManagedObjectUtil.class.getDeclaredField("_defaultNamespace");
         field.setAccessible(true);
         field.set(null, null);
      }
   }

   /** reader@vsphere.local's VC group and sign-in token in a new session, whose listeners have run. */
   @Before
   public void logIn() throws Exception {
      _mvc = MockMvcBuilders.webAppContextSetup(_context).build();
      _session = new MockHttpSession();
      logIn(_session, _registry, "reader@vsphere.local", "Reader!23");
   }

   /** The user's VC group of vc1.local and sign-in token in the session, whose listeners have run. */
   static LinkedVcGroupImpl logIn(MockHttpSession session, ServiceRegistry registry, String user,
         String password) throws Exception {
      SessionUtil.setHttpSession(session);
      // the session reaches the inventory search's worker threads through the request
      MockHttpServletRequest request = new MockHttpServletRequest();
      request.setSession(session);
      SessionUtil.setHttpRequest(request);
      AuthSessionUtil.setSsoToken(DefaultTokenFactory.createToken("<saml:Assertion"
            + " xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion' ID='t-1'><saml:Subject><saml:NameID>"
            + user + "</saml:NameID></saml:Subject><saml:Conditions"
            + " NotBefore='2000-01-01T00:00:00Z' NotOnOrAfter='2999-01-01T00:00:00Z'/></saml:Assertion>",
            null), session);
      SessionUtil.associateSessionWithClientId(session, UUID.randomUUID().toString());
      LoginSpec spec = new LoginSpec();
      spec.serviceUrl = "vc1.local";
      spec.userName = user;
      spec.password = password;
      spec.locale = "en";
      LinkedVcGroupImpl group = new LinkedVcGroupImpl(spec);
      group.login();
      VimSessionUtil.getLinkedVcGroupRegistry(session).getUtils().addStartupLinkedVcGroup(group);
      SessionUtil.setData("USER_NAME", user);
      for (Object listener : registry.getServices(UserSessionListener.class.getName())) {
         ((UserSessionListener) listener).sessionStarted(new HttpSessionEvent(session), Locale.US);
      }
      return group;
   }

   private JsonNode getJson(String url) throws Exception {
      return json(get(url));
   }

   private JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
      MockHttpServletResponse response = _mvc.perform(request.session(_session)).andReturn()
            .getResponse();
      assertEquals(response.getContentAsString(), 200, response.getStatus());
      return new ObjectMapper().readTree(response.getContentAsByteArray());
   }

   @Test
   public void vcPluginIsDeployedForTheSession() throws Exception {
      JsonNode all = getJson("/allExtensions");
      assertTrue(all.toString(), all.toString().contains("com.example.vcplugin.actions.powerOn"));
   }

   @Test
   public void actionsFollowPrivilegesAndDisabledMethods() throws Exception {
      String powerOn = "/actionsService/actions/evaluations/com.example.vcplugin.actions.powerOn"
            + "?targetUids=" + String.format(VM, "vm-21") + "&targetUids=" + String.format(VM, "vm-20");
      JsonNode statuses = getJson(powerOn).get("evaluationStatuses");
      assertTrue(statuses.toString(), statuses.get(String.format(VM, "vm-21")).get("available").asBoolean());
      // vm-20 is on: its PowerOnVM_Task is disabled
      assertFalse(statuses.get(String.format(VM, "vm-20")).get("available").asBoolean());
      // the user's role lacks VirtualMachine.Inventory.Delete
      JsonNode delete = getJson("/actionsService/actions/evaluations/com.example.vcplugin.actions.delete"
            + "?targetUids=" + String.format(VM, "vm-21"));
      assertFalse(delete.toString(), delete.get("available").asBoolean());
   }

   @Test
   public void errorStackOfAFailedTaskOfTheVc() throws Exception {
      assertEquals("[\"The name 'web01' already exists.\",\"Another object in the folder has that"
            + " name.\",\"web01 is taken by vm-20\"]",
            getJson("/tasks/errorStack?taskId=task-1&serverGuid=" + GUID).toString());
   }

   @Test
   public void userValidationSearchesTheUsersOfTheVc() throws Exception {
      String url = "/mutation/validate/urn:vmomi:UserDirectory:UserDirectory:" + GUID
            + "?propertyObjectType=com.vmware.vise.vim.users.UserDirectorySpec";
      JsonNode found = json(post(url).contentType(MediaType.APPLICATION_JSON)
            .content("{\"searchString\":\"admin\",\"findUsers\":true}"));
      assertTrue(found.toString(), found.get("error").isNull());
      JsonNode missing = json(post(url).contentType(MediaType.APPLICATION_JSON)
            .content("{\"searchString\":\"nobody\",\"findUsers\":true}"));
      assertEquals("nobody", missing.get("error").get("principal").asText());
   }

   /** The storage tree of the linked 6.0 VC vc2.local, through its inventory service. */
   @Test
   public void storageTreeRootAndPathOfTheLinkedVc() throws Exception {
      String vc2 = ":22222222-2222-2222-2222-222222222222";
      JsonNode roots = getJson("/tree/root?treeId=vsphere.core.storageInventorySpec");
      assertEquals(roots.toString(), "urn:vmomi:Folder:group-d1" + vc2, roots.get(0).get("objRef").asText());
      assertEquals("[[\"urn:vmomi:Folder:group-d1" + vc2 + "\",\"urn:vmomi:Datacenter:datacenter-3" + vc2
            + "\",\"urn:vmomi:Datastore:datastore-14" + vc2 + "\"]]",
            getJson("/tree/path?treeId=vsphere.core.storageInventorySpec&objRef=urn:vmomi:Datastore:datastore-14"
            + vc2).get("paths").toString());
   }

   /** The folders among the root folder's children: none, the folder itself not included. */
   @Test
   public void relatedObjectsLeaveOutTheObjectItself() throws Exception {
      assertEquals("[]", getJson("/data/propertiesByRelation/urn:vmomi:Folder:group-d1:" + GUID
            + "?relation=childEntity&targetType=Folder&properties=name").toString());
   }

   private static byte[] zip(Path dir) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
         for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
            zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
            zip.write(Files.readAllBytes(file));
            zip.closeEntry();
         }
      }
      return bytes.toByteArray();
   }
}
