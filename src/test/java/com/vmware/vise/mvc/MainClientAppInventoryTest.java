package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.tckiss.core.TcKissRegistryImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vim.UserSearchResult;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.common.api.filters.QueryFilterProvider;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The main client app's data, list, tree, task and mutation endpoints, through its own Spring
 * contexts, over an inventory served by a plug-in's data adapter: a root folder, a folder with a
 * datacenter, its folder of datastores, two datastores and a failed task.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("file:015_mvc/src/main/webapp")
@ContextHierarchy({
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/bundle-context.xml"),
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/servlet-context.xml") })
public class MainClientAppInventoryTest {

   private static final String DS1 = "urn:vri:Datastore:ds1";
   private static final String DS2 = "urn:vri:Datastore:ds2";

   private static final TestInventory _inventory = new TestInventory();

   @Autowired
   private WebApplicationContext _context;

   private MockMvc _mvc;

   /** The server base: the reporting database lies in its work folder. */
   @ClassRule
   public static TemporaryFolder _base = new TemporaryFolder();

   private static String _catalinaBase;

   @BeforeClass
   public static void fillInventory() {
      _catalinaBase = System.setProperty("catalina.base", _base.getRoot().getPath());
      UserSearchResult admin = new UserSearchResult();
      admin.setPrincipal("admin");
      Object root = _inventory.add(ref("Folder", "root"), "Folder", "name", "Root",
            "isRootFolder", true, "vsphere:userGroups", new UserSearchResult[] { admin });
      Object europe = _inventory.add(ref("Folder", "eu"), "Folder", "name", "Europe",
            "parent", root);
      Object dc = _inventory.add(ref("Datacenter", "dc1"), "Datacenter", "name", "DC1",
            "parent", europe);
      Object storage = _inventory.add(ref("Folder", "f1"), "Folder", "name", "Storage",
            "parent", dc);
      _inventory.add(ref("Datastore", "ds1"), "Datastore", "name", "local", "capacity", 100,
            "parent", storage);
      _inventory.add(ref("Datastore", "ds2"), "Datastore", "name", "shared", "capacity", 200,
            "parent", storage);
      // A failed task, its error caused by another.
      MethodFault fault = new MethodFault("Cannot rename");
      LocalizableMessageImpl message = new LocalizableMessageImpl();
      message.setMessage("The name is taken");
      fault.setFaultMessage(new LocalizableMessage[] { message });
      fault.setFaultCause(new MethodFault("Disk full"));
      ClientTaskInfo info = new ClientTaskInfo();
      info.error = fault;
      _inventory.add(new ManagedObjectReference("Task", "task-7", "vc-1"), "Task", "info", info);
   }

   @AfterClass
   public static void restoreBase() {
      if (_catalinaBase == null) {
         System.clearProperty("catalina.base");
      } else {
         System.setProperty("catalina.base", _catalinaBase);
      }
   }

   private static Object ref(String type, String id) {
      return DefaultUriSchemeUtil.createUri(type, id);
   }

   @Before
   public void setUp() {
      DataServiceExtensionRegistry registry = _context.getBean(DataServiceExtensionRegistry.class);
      registry.unregisterDataAdapter(_inventory);
      registry.registerDataAdapter(_inventory, new String[] { "Folder", "Datacenter", "Datastore", "Task" });
      _mvc = MockMvcBuilders.webAppContextSetup(_context).build();
   }

   private MockHttpServletResponse perform(RequestBuilder request) throws Exception {
      return _mvc.perform(request).andReturn().getResponse();
   }

   private JsonNode json(RequestBuilder request) throws Exception {
      MockHttpServletResponse response = perform(request);
      assertEquals(response.getContentAsString(), 200, response.getStatus());
      return new ObjectMapper().readTree(response.getContentAsByteArray());
   }

   private static RequestBuilder postJson(String url, String body) {
      return post(url).contentType(MediaType.APPLICATION_JSON).content(body);
   }

   @Test
   public void propertiesOfObjectsAndOfRelatedObjects() throws Exception {
      JsonNode ds1 = json(get("/data/properties/" + DS1).param("properties", "name,capacity"));
      assertEquals(DS1, ds1.get("id").asText());
      assertEquals("local", ds1.get("name").asText());
      assertEquals(100, ds1.get("capacity").asInt());
      JsonNode folder = json(get("/data/propertiesByRelation/" + DS1).param("relation", "parent")
            .param("targetType", "Folder").param("properties", "name"));
      assertEquals("Storage", folder.get(0).get("value").asText());
      // A parameter of a property reaches the adapter with it.
      JsonNode both = json(postJson("/data/multipleProperties", "{\"objectIds\":[\"" + DS1
            + "\",\"" + DS2 + "\"],\"properties\":[\"name\",\"greeting\"],\"params\":"
            + "[{\"propertyName\":\"greeting\",\"parameterType\":\"java.lang.String\","
            + "\"parameter\":\"Ann\"}]}"));
      assertEquals("shared", both.get(DS2).get("name").asText());
      assertEquals("Hello Ann from local", both.get(DS1).get("greeting").asText());
      assertEquals(400, perform(postJson("/data/multipleProperties", "{\"objectIds\":[\"" + DS1
            + "\",\"urn:vri:Folder:f1\"],\"properties\":[\"name\"]}")).getStatus());
   }

   @Test
   public void listOfARegisteredQueryFilterSortedAndPaged() throws Exception {
      // A plug-in exports the filter "datastoresOf": the datastores whose parent is the context
      // object, and of the given name when a parameter is given.
      GenericApplicationContext plugin = new GenericApplicationContext();
      plugin.setId("filter-plugin");
      plugin.getBeanFactory().registerSingleton("filters", new QueryFilterProvider() {
         public String[] getFilterIds() {
            return new String[] { "datastoresOf" };
         }

         public Filter getFilter(String filterId, Object[] args) {
            List<PropertyPredicate> predicates = new ArrayList<>();
            predicates.add(new PropertyPredicate("parent", ComparisonOperator.EQUAL,
                  URI.create((String) args[0])));
            if (args.length > 1) {
               predicates.add(new PropertyPredicate("name", ComparisonOperator.EQUAL,
                     ((String[]) args[1])[0]));
            }
            return new Filter(predicates, LogicalOperator.AND);
         }
      });
      RootBeanDefinition exporter = new RootBeanDefinition(TcKissRegistryImpl.class);
      exporter.getPropertyValues().add("exportedServices", Arrays.asList("filters"));
      plugin.registerBeanDefinition("tcKissRegistry", exporter);
      plugin.refresh();
      try {
         JsonNode page = json(get("/list/ex/").param("queryFilterId", "datastoresOf")
               .param("constraintObjectId", "urn:vri:Folder:f1").param("dataModels[]", "Datastore")
               .param("requestedProperties[]", "name", "parent").param("sort[0][field]", "name")
               .param("sort[0][dir]", "desc").param("skip", "1").param("take", "1"));
         assertEquals(1, page.get("data").size());
         assertEquals(2, page.get("totalResultCount").asInt());
         assertEquals(DS1, page.get("data").get(0).get("id").asText());
         assertEquals("urn:vri:Folder:f1", page.get("data").get(0).get("parent").asText());
         JsonNode named = json(get("/list/ex/").param("queryFilterId", "datastoresOf")
               .param("constraintObjectId", "urn:vri:Folder:f1").param("dataModels[]", "Datastore")
               .param("filterParams[]", "shared").param("requestedProperties[]", "name"));
         assertEquals(DS2, named.get("data").get(0).get("id").asText());
         assertEquals(1, named.get("totalResultCount").asInt());
      } finally {
         plugin.close();
      }
      assertEquals(400, perform(get("/list/ex/").param("queryFilterId", "noSuchFilter")
            .param("constraintObjectId", "urn:vri:Folder:f1").param("dataModels[]", "Datastore")
            .param("requestedProperties[]", "name")).getStatus());
      assertEquals(400, perform(get("/list/ex/").param("requestedProperties[]", "name")).getStatus());
   }

   @Test
   public void inventoryTreeRootAndPath() throws Exception {
      String storageTree = "vsphere.core.storageInventorySpec";
      JsonNode roots = json(get("/tree/root").param("treeId", storageTree));
      assertEquals(1, roots.size());
      assertEquals("Root", roots.get(0).get("text").asText());
      assertEquals("urn:vri:Folder:root", roots.get(0).get("objRef").asText());
      JsonNode path = json(get("/tree/path").param("treeId", storageTree)
            .param("rootRef", "urn:vri:Folder:root").param("objRef", DS1).param("options", "o"));
      assertEquals("o", path.get("options").asText());
      // The datacenter's folder is a step that may repeat (folders in folders).
      assertEquals("[[\"urn:vri:Folder:root\",\"urn:vri:Folder:eu\",\"urn:vri:Datacenter:dc1\",\""
            + DS1 + "\"]]",
            path.get("paths").toString());
   }

   @Test
   public void errorStackOfAFailedTask() throws Exception {
      JsonNode stack = json(get("/tasks/errorStack").param("taskId", "task-7")
            .param("serverGuid", "vc-1"));
      assertEquals("[\"Cannot rename\",\"The name is taken\",\"Disk full\"]", stack.toString());
      assertEquals(400, perform(get("/tasks/errorStack").param("taskId", "task-9")
            .param("serverGuid", "vc-1")).getStatus());
   }

   @Test
   public void validationThroughAMutationProvider() throws Exception {
      String spec = "com.vmware.vise.vim.users.UserDirectorySpec";
      JsonNode found = json(postJson("/mutation/validate/urn:vri:Folder:root?propertyObjectType="
            + spec, "{\"searchString\":\"adm\"}"));
      assertEquals("adm", found.get("result").get("searchString").asText());
      assertTrue(found.get("error").isNull());
      JsonNode missing = json(postJson("/mutation/validate/" + DS1 + "?propertyObjectType="
            + spec, "{\"searchString\":\"adm\"}"));
      assertEquals("adm", missing.get("error").get("principal").asText());
   }

   @Test
   public void validationOfSpecsOfAnUnknownTypeAnswersTheError() throws Exception {
      JsonNode results = json(postJson("/mutation/validateMultiSpec?propertyObjectType=no.such.Spec",
            "[{\"searchString\":\"adm\"}]"));
      assertEquals(1, results.size());
      assertTrue(results.get(0).get("error").toString(), results.get(0).hasNonNull("error"));
   }

   @Test
   public void aTypeNoMutationProviderTakesIsNotReadAsASpec() throws Exception {
      JsonNode result = json(postJson("/mutation/validateSpec?propertyObjectType=java.util.Date", "0"));
      assertEquals("java.util.Date is not a mutation spec type",
            result.get("error").get("message").asText());
   }
}
