package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupImpl;

import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The example plug-in's navigator, related items, toolbar and icons, the VC plug-in's actions
 * without targets, the categories of the linked VC's inventory service and the ping of the user
 * session, for administrator@vsphere.local with the example VC's group in the session (the
 * servers of {@link VcSessionJobsTest}).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("file:015_mvc/src/main/webapp")
@ContextHierarchy({
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/bundle-context.xml"),
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/servlet-context.xml") })
public class SamplePluginJobsTest {
   private static final String GUID = "11111111-1111-1111-1111-111111111111";
   private static final String FOLDER = "urn:vmomi:Folder:group-s5:" + GUID;

   @Autowired
   private WebApplicationContext _context;

   @Autowired
   private ServiceRegistry _registry;

   private MockMvc _mvc;
   private MockHttpSession _session;
   private LinkedVcGroupImpl _group;

   @BeforeClass
   public static void setUpServers() throws Exception {
      VcSessionJobsTest._tmp.create();
      VcSessionJobsTest.setUpServers();
   }

   @AfterClass
   public static void stopServers() throws Exception {
      VcSessionJobsTest.stopServer();
      VcSessionJobsTest._tmp.delete();
   }

   @Before
   public void logIn() throws Exception {
      _mvc = MockMvcBuilders.webAppContextSetup(_context).build();
      _session = new MockHttpSession();
      _group = VcSessionJobsTest.logIn(_session, _registry, "administrator@vsphere.local", "Admin!23");
   }

   private JsonNode getJson(String url) throws Exception {
      MockHttpServletResponse response = _mvc.perform(get(url).session(_session)).andReturn()
            .getResponse();
      assertEquals(response.getContentAsString(), 200, response.getStatus());
      return new ObjectMapper().readTree(response.getContentAsByteArray());
   }

   @Test
   public void navigatorRootHasTwoNodesAndANodeThatCannotBeFocusedOpensTheRoot()
         throws Exception {
      JsonNode root = getJson("/navigator/node");
      assertEquals("com.example.sample.navigator.root", root.get("uid").asText());
      assertEquals(2, root.get("children").size());
      assertEquals("com.example.sample.navigator.hosts", root.get("children").get(1).get("uid").asText());
      JsonNode navigation = getJson("/navigator/navigate/com.example.sample.hostList");
      assertEquals("com.example.sample.navigator.root", navigation.get("uid").asText());
      assertEquals("com.example.sample.navigator.hosts",
            navigation.get("viewState").get("selectedNodeId").asText());
   }

   /** The folder's datastores through its relation set's view, its list and its simple spec. */
   @Test
   public void relatedItemsOfTheFolder() throws Exception {
      JsonNode list = getJson("/relateditems/list/" + FOLDER
            + "?relationsViewId=com.example.sample.folderRelationsView");
      assertEquals("com.example.sample.datastoreList", list.get(0).get("listSpec").get("uid").asText());
      // the relation's list hosts no columns: the default properties
      assertEquals("[ds1, ds2]", getJson("/relateditems/com.example.sample.folderDatastores/" + FOLDER)
            .findValuesAsText("name").toString());
      assertEquals(2, getJson("/relateditems/simple/" + FOLDER).get(0).get("relatedItems").size());
   }

   @Test
   public void iconAndLabelOfAVcObject() throws Exception {
      JsonNode datastore = getJson("/data/properties/urn:vmomi:Datastore:datastore-11:" + GUID
            + "?properties=primaryIconId,labelIds");
      assertEquals("sample:datastoreIcon", datastore.get("primaryIconId").asText());
      assertEquals("sample:datastoreLabel", datastore.get("labelIds").asText());
   }

   @Test
   public void toolbarOfTheVmListHoldsItsGlobalAction() throws Exception {
      assertEquals("[\"com.example.sample.actions.create\"]",
            getJson("/actionsService/toolbar?listViewId=com.example.sample.vmList").findValues("id").toString());
   }

   @Test
   public void vmActionsWithoutTargetObjects() throws Exception {
      JsonNode actions = getJson("/actionsService/actions/descriptions?targetTypes=VirtualMachine"
            + "&globalActions=exclude");
      assertEquals(2, actions.size());
      assertTrue(actions.toString(), actions.toString().contains("com.example.vcplugin.actions.delete"));
   }

   @Test
   public void categoriesOfTheLinkedVcWithTheirObjectTypes() throws Exception {
      JsonNode tier = getJson("/categories").get(0);
      assertEquals("tier", tier.get("categoryName").asText());
      assertEquals("[\"VirtualMachine\",\"HostSystem\"]", tier.get("associableEntityTypes").toString());
   }

   @Test
   public void pingKeepsTheVcSessionAlive() throws Exception {
      Calendar before = _group.getStartUpVcService().getUserSession().lastActiveTime;
      Thread.sleep(5);
      assertEquals(200, _mvc.perform(get("/usersession/ping").session(_session)).andReturn()
            .getResponse().getStatus());
      assertTrue(_group.getStartUpVcService().getUserSession().lastActiveTime.after(before));
   }
}
