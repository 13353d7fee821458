package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.tckiss.core.Application;
import com.vmware.tckiss.core.TcKissRegistryImpl;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The main client app's endpoints, through its own Spring contexts, with the server base's
 * sample plug-in loaded the way the container reports a deployed web app.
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

   private static String _catalinaBase;

   @BeforeClass
   public static void deploySamplePlugin() {
      _catalinaBase = System.setProperty("catalina.base", "server");
      TcKissRegistryImpl.addApplication(new Application("/sample-plugin", null,
            MainClientAppTest.class.getClassLoader()));
   }

   @AfterClass
   public static void removeSamplePlugin() {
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
}
