package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.tckiss.core.Application;
import com.vmware.tckiss.core.TcKissRegistryImpl;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * The main client app's start page, navigation, user-data and user-session endpoints, through its own Spring
 * contexts, with the server base's sample plug-in loaded.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("file:015_mvc/src/main/webapp")
@ContextHierarchy({
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/bundle-context.xml"),
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/servlet-context.xml") })
public class MainClientAppMoreTest {

   private static final String SERVER_OBJECT_VIEWS = "vsphere.core.inventory.serverObjectViewsExtension";

   @Autowired
   private WebApplicationContext _context;

   private MockMvc _mvc;

   @ClassRule
   public static TemporaryFolder _base = new TemporaryFolder();

   private static String _catalinaBase;

   @BeforeClass
   public static void deployPlugin() throws Exception {
      File webapps = _base.newFolder("webapps");
      FileSystemUtils.copyRecursively(new File("server/webapps/sample-plugin"),
            new File(webapps, "sample-plugin"));
      _catalinaBase = System.setProperty("catalina.base", _base.getRoot().getPath());
      TcKissRegistryImpl.addApplication(new Application("/sample-plugin", null,
            MainClientAppMoreTest.class.getClassLoader()));
   }

   @AfterClass
   public static void removePlugin() {
      TcKissRegistryImpl.removeApplication("sample-plugin");
      if (_catalinaBase == null) {
         System.clearProperty("catalina.base");
      } else {
         System.setProperty("catalina.base", _catalinaBase);
      }
   }

   @Before
   public void setUp() {
      _mvc = MockMvcBuilders.webAppContextSetup(_context).build();
   }

   private MockHttpServletResponse get200(String url) throws Exception {
      MockHttpServletResponse response = _mvc.perform(get(url)).andReturn().getResponse();
      assertEquals(response.getContentAsString(), 200, response.getStatus());
      return response;
   }

   private JsonNode getJson(String url) throws Exception {
      return new ObjectMapper().readTree(get200(url).getContentAsByteArray());
   }

   @Test
   public void startPageAndNamespaceScript() throws Exception {
      MvcResult page = _mvc.perform(get("/").param("stylesheet", "dark")).andReturn();
      assertEquals("/WEB-INF/views/index.jsp", page.getResponse().getForwardedUrl());
      assertEquals("dark", page.getModelAndView().getModel().get("stylesheet"));
      assertEquals("[]", page.getModelAndView().getModel().get("angularModules"));
      MvcResult script = _mvc.perform(get("/cache/h5-namespace-init")).andReturn();
      assertEquals("/WEB-INF/views/h5-namespace-init.jsp", script.getResponse().getForwardedUrl());
      String strings = (String) script.getModelAndView().getModel().get("languageResource");
      assertTrue(strings, strings.contains("\"objectType.label\":\"Sample node\""));
   }

   @Test
   public void navigationDataOfAnExtension() throws Exception {
      JsonNode node = getJson("/navigation/data/com.example.sample.objectType");
      assertEquals("com.example.sample.objectType", node.get("extensionObject").get("uid").asText());
      assertEquals(0, node.get("children").size());
      assertEquals(-1, node.get("childIndexToActivate").asInt());
   }

   @Test
   public void navigatorOpensAnObjectOrTellsItIsNotFound() throws Exception {
      // A data adapter of the type "navnode" that knows the objects whose id ends with "on".
      _context.getBean(DataServiceExtensionRegistry.class).registerDataAdapter(request -> {
         Object target = ((ObjectIdentityConstraint) request.querySpec[0].resourceSpec.constraint).target;
         ResultSet result = new ResultSet();
         result.items = new ResultItem[0];
         if (target.toString().endsWith("on")) {
            ResultItem item = new ResultItem();
            item.resourceObject = target;
            result.items = new ResultItem[] { item };
         }
         Response response = new Response();
         response.resultSet = new ResultSet[] { result };
         return response;
      }, new String[] { "navnode" });
      JsonNode found = getJson("/navigator/navigate/" + SERVER_OBJECT_VIEWS + "?context=urn:vri:navnode:on");
      assertEquals("resources/ui/views/objectnavigator/RelatedItemsView.html",
            found.get("viewSpec").get("url").asText());
      JsonNode missing = getJson("/navigator/navigate/" + SERVER_OBJECT_VIEWS + "?context=urn:vri:navnode:off");
      assertEquals("resources/ui/views/objectnavigator/error/ObjectNotFound.html",
            missing.get("viewSpec").get("url").asText());
   }

   @Test
   public void userDataIsSavedFoundAndRemoved() throws Exception {
      _mvc.perform(post("/persistence/save").contentType(MediaType.APPLICATION_JSON)
            .content("{\"metadata\":{\"uid\":\"grid.columns\",\"path\":\"vm\"},\"value\":{\"width\":3}}"));
      String query = "/persistence/data?key=uid&value=grid.&op=STARTS_WITH&path=";
      JsonNode found = getJson(query + "vm");
      assertEquals(1, found.size());
      assertEquals(3, found.get(0).get("value").get("width").asInt());
      assertEquals(0, getJson(query + "host").size());
      _mvc.perform(delete("/persistence/remove").param("uid", "grid.columns"));
      assertEquals(0, getJson(query + "vm").size());
      // Removing it again is an error of the store.
      assertEquals(500, _mvc.perform(delete("/persistence/remove").param("uid", "grid.columns"))
            .andReturn().getResponse().getStatus());
   }

   @Test
   public void userSessionCheckWithoutALogin() throws Exception {
      assertEquals("", get200("/usersession").getContentAsString());
      // The callback keeps only word characters, dots and dollar signs.
      assertEquals("\na.b$cx(false)",
            get200("/usersession/checkUserSession?callback=a.b$c();x").getContentAsString());
   }
}
