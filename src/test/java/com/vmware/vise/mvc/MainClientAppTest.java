package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.tckiss.core.Application;
import com.vmware.tckiss.core.TcKissRegistryImpl;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.io.File;
import java.net.URI;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * The main client app's endpoints, through its own Spring contexts, with the server base's
 * sample plug-in and a test plug-in loaded the way the container reports deployed web apps.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("file:015_mvc/src/main/webapp")
@ContextHierarchy({
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/bundle-context.xml"),
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/servlet-context.xml") })
public class MainClientAppTest {

   @Autowired
   private WebApplicationContext _context;

   private MockMvc _mvc;

   @ClassRule
   public static TemporaryFolder _base = new TemporaryFolder();

   private static String _catalinaBase;

   /**
    * A server base holding the sample plug-in and a test plug-in, both reported to the container
    * layer as deployed web apps.
    */
   @BeforeClass
   public static void deployPlugins() throws Exception {
      File webapps = _base.newFolder("webapps");
      FileSystemUtils.copyRecursively(new File("server/webapps/sample-plugin"),
            new File(webapps, "sample-plugin"));
      FileSystemUtils.copyRecursively(
            new File("src/test/resources/com/vmware/vise/mvc/evaluation-plugin"),
            new File(webapps, "evaluation-plugin"));
      _catalinaBase = System.setProperty("catalina.base", _base.getRoot().getPath());
      ClassLoader loader = MainClientAppTest.class.getClassLoader();
      TcKissRegistryImpl.addApplication(new Application("/sample-plugin", null, loader));
      TcKissRegistryImpl.addApplication(
            new Application("/evaluation-plugin", new String[] { "sample-plugin" }, loader));
   }

   @AfterClass
   public static void removePlugins() {
      TcKissRegistryImpl.removeApplication("evaluation-plugin");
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

   private JsonNode getJson(String url, int expectedStatus) throws Exception {
      MockHttpServletResponse response = _mvc.perform(get(url)).andReturn().getResponse();
      assertEquals(response.getContentAsString(), expectedStatus, response.getStatus());
      return new ObjectMapper().readTree(response.getContentAsByteArray());
   }

   @Test
   public void extensionsOfAPoint() throws Exception {
      JsonNode rules = getJson("/extensions/vise.h5.dragAndDrop.rules/none", 200);
      assertEquals("samplenode", rules.get(0).get("dragObjectType").asText());
      // The type filter keeps the actions of the context object's type and the global ones.
      JsonNode actions = getJson("/extensions/vise.actions.specs/urn:vri:samplenode:1", 200);
      assertEquals(2, actions.size());
      assertTrue(actions.toString().contains("\"com.example.sample.actions.move\""));
      JsonNode other = getJson("/extensions/vise.actions.specs/urn:vri:other:1", 200);
      assertEquals("[\"com.example.sample.actions.create\"]", other.findValues("uid").toString());
   }

   @Test
   public void unknownExtensionPointIsABadRequest() throws Exception {
      JsonNode error = getJson("/extensions/no.such.point/none", 400);
      assertEquals(IllegalArgumentException.class.getName(), error.get("error").asText());
   }

   @Test
   public void stringsOfTheRequestedLocale() throws Exception {
      JsonNode strings = getJson("/i18n/resources?locale=de_DE", 200);
      assertEquals("Beispielknoten", strings.get("sample").get("objectType.label").asText());
   }

   @Test
   public void objectTypeAndDragAndDropRules() throws Exception {
      JsonNode type = getJson("/objectTypes/samplenode", 200);
      assertEquals("samplenode", type.get("types").get(0).asText());
      JsonNode rules = getJson("/dragAndDrop/rules", 200);
      assertEquals("com.example.sample.actions.move",
            rules.get("samplenode").get("actionUid").asText());
   }

   @Test
   public void configuration() throws Exception {
      JsonNode config = getJson("/configuration/", 200);
      assertEquals("false", config.get("configParams").get("local.development").asText());
   }

   @Test
   public void menuAndActionEvaluation() throws Exception {
      JsonNode menus = getJson("/actionsService/menus/vise.menus.context.solutionMenus", 200);
      assertEquals("com.example.sample.actions.move",
            menus.get(0).get("children").get(0).get("id").asText());
      JsonNode evaluation = getJson("/actionsService/actions/evaluations/"
            + "com.example.sample.actions.move?targetUids=urn:vri:samplenode:1", 200);
      assertTrue(evaluation.get("available").asBoolean());
   }

   @Test
   public void unknownMenuIsABadRequest() throws Exception {
      JsonNode error = getJson("/actionsService/menus/vise.menus.context.solutionMenus/no.such.menu", 400);
      assertEquals(IllegalArgumentException.class.getName(), error.get("error").asText());
   }

   @Test
   public void actionAvailabilityIsReadThroughTheDataService() throws Exception {
      // A data adapter of the type "testnode" whose objects are ready when their id is "on".
      _context.getBean(DataServiceExtensionRegistry.class).registerDataAdapter(request -> {
         ResultSet result = new ResultSet();
         CompositeConstraint targets = (CompositeConstraint) request.querySpec[0].resourceSpec.constraint;
         result.items = new ResultItem[targets.nestedConstraints.length];
         for (int i = 0; i < result.items.length; i++) {
            URI uri = (URI) ((ObjectIdentityConstraint) targets.nestedConstraints[i]).target;
            PropertyValue ready = new PropertyValue();
            ready.resourceObject = uri;
            ready.propertyName = "ready";
            ready.value = uri.toString().endsWith(":on");
            result.items[i] = new ResultItem();
            result.items[i].resourceObject = uri;
            result.items[i].properties = new PropertyValue[] { ready };
         }
         Response response = new Response();
         response.resultSet = new ResultSet[] { result };
         return response;
      }, new String[] { "testnode" });
      JsonNode evaluation = getJson("/actionsService/actions/evaluations/com.test.actions.start"
            + "?targetUids=urn:vri:testnode:on&targetUids=urn:vri:testnode:off", 200);
      assertTrue(evaluation.get("available").asBoolean());
      JsonNode statuses = evaluation.get("evaluationStatuses");
      assertTrue(statuses.get("urn:vri:testnode:on").get("available").asBoolean());
      assertFalse(statuses.get("urn:vri:testnode:off").get("available").asBoolean());
   }
}
