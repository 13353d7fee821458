package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.util.session.SessionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
 * The tasks, events, triggered alarms and configuration issues of the example VC
 * (stubs/data/vc/vc1.local.json) for a logged-in user, as /ui's monitor endpoints answer them;
 * the plug-in deployment events that the session's start posts to the VC.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("file:015_mvc/src/main/webapp")
@ContextHierarchy({
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/bundle-context.xml"),
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/servlet-context.xml") })
public class VcMonitorJobsTest {
   private static final String GUID = "11111111-1111-1111-1111-111111111111";
   private static final String UID = "urn:vmomi:%s:" + GUID;

   /** The folder of VcSessionJobsTest's servers. */
   @ClassRule
   public static TemporaryFolder _tmp = VcSessionJobsTest._tmp;

   @Autowired
   private WebApplicationContext _context;

   @Autowired
   private DataService _dataService;

   private MockMvc _mvc;
   private MockHttpSession _session;

   /** The example VCs, their plug-in served from this machine, as VcSessionJobsTest has them. */
   @BeforeClass
   public static void setUpServers() throws Exception {
      VcSessionJobsTest.setUpServers();
   }

   @AfterClass
   public static void stopServer() throws Exception {
      VcSessionJobsTest.stopServer();
   }

   /** reader@vsphere.local's session, as VcSessionJobsTest starts it. */
   @Before
   public void logIn() throws Exception {
      VcSessionJobsTest login = new VcSessionJobsTest();
      _context.getAutowireCapableBeanFactory().autowireBean(login);
      login.logIn();
      _session = (MockHttpSession) SessionUtil.getHttpSession(false);
      _mvc = MockMvcBuilders.webAppContextSetup(_context).build();
   }

   private JsonNode getJson(String url) throws Exception {
      MockHttpServletResponse response = _mvc.perform(get(url).session(_session)).andReturn()
            .getResponse();
      assertEquals(response.getContentAsString(), 200, response.getStatus());
      return new ObjectMapper().readTree(response.getContentAsByteArray());
   }

   private static List<String> values(JsonNode array, String field) {
      List<String> values = new ArrayList<String>();
      for (JsonNode item : array) {
         values.add(item.get(field).asText());
      }
      return values;
   }

   /** Newest first, by state; the updates poller's query gets the same tasks. */
   @Test
   public void recentTasksByState() throws Exception {
      JsonNode all = getJson("/tasks/recenttasks?taskState=all");
      assertEquals("[task-2, task-1, task-3]", values(all, "key").toString());
      assertEquals("[RUNNING, ERROR, SUCCESS]", values(all, "state").toString());
      assertEquals(100, all.get(2).get("progress").asInt());
      assertEquals("[task-2]", values(getJson("/tasks/recenttasks?taskState=running"), "key").toString());
      assertEquals("[task-1]", values(getJson("/tasks/recenttasks?taskState=failed"), "key").toString());

      Class<?> updates = Class.forName("com.vmware.vise.data.updates.impl.UpdatesUtil");
      Method recentTasks = updates.getDeclaredMethod("getQuerySpecForRecentTasks");
      recentTasks.setAccessible(true);
      List<String> uids = new ArrayList<String>();
      for (ResultItem item : _dataService.getData((RequestSpec) recentTasks.invoke(null)).resultSet[0].items) {
         uids.add(((ClientTaskInfo) item.properties[0].value).taskUid);
      }
      uids.sort(null);
      assertEquals("[" + String.format(UID, "Task:task-1") + ", " + String.format(UID, "Task:task-2")
            + ", " + String.format(UID, "Task:task-3") + "]", uids.toString());
   }

   /** The tasks of one object, and pages of all. */
   @Test
   public void tasksOfAnObjectPaged() throws Exception {
      JsonNode vm21 = getJson("/tasks/?objectId=" + String.format(UID, "VirtualMachine:vm-21"));
      assertEquals("[task-1]", values(vm21, "key").toString());
      assertEquals(String.format(UID, "VirtualMachine:vm-21"), vm21.get(0).get("entityUid").asText());
      assertEquals("[task-3]", values(getJson("/tasks/?objectId="
            + String.format(UID, "VirtualMachine:vm-20")), "key").toString());
      assertEquals("[task-3]", values(getJson("/tasks/?pageSize=2&requestedPage=1"), "key").toString());
   }

   /** Events of an object and below it, of a VC, of a task's chain, as EventFormatter fills them. */
   @Test
   public void eventsOfObjectServerAndChain() throws Exception {
      JsonNode vm = getJson("/events?objectId=" + String.format(UID, "VirtualMachine:vm-21"));
      assertEquals(1, vm.size());
      JsonNode event = vm.get(0);
      assertEquals("administrator@vsphere.local could not rename {vm.name} in {datacenter.name}:"
            + " the name is taken", event.get("linkableFormattedMessage").asText());
      assertEquals("vm-21", event.get("linkableEntities").get("vm.name").get("entity").get("value")
            .asText());
      assertEquals("Error", event.get("categoryName").asText());
      assertEquals(String.format(UID, "VirtualMachine:vm-21"), event.get("targetEntityId").asText());
      assertEquals("administrator@vsphere.local could not rename the virtual machine: the name is taken",
            event.get("contextSensitiveMessage").asText());
      assertTrue(event.get("taskInfoName").asText().startsWith("VirtualMachine.rename"));
      // the datacenter's events include those of the objects below it (in the order of their
      // uids, as the data service sorts them); a chain has its own
      assertEquals("[1, 2, 3, 4]", values(getJson("/events?objectId="
            + String.format(UID, "Datacenter:datacenter-2")), "key").toString());
      assertEquals("[2]", values(getJson("/events?chainId=2"), "key").toString());
      assertEquals(0, getJson("/events?serverGuid=22222222-2222-2222-2222-222222222222").size());
   }

   /** The session's start posts the deployment of the VC's plug-in to the VC's event manager. */
   @Test
   public void pluginDeploymentEventsReachTheVc() throws Exception {
      List<String> messages = values(getJson("/events?serverGuid=" + GUID), "fullFormattedMessage");
      assertTrue(messages.toString(),
            messages.contains("Deployment of plug-in VC plug-in version 1.0.0 started."));
   }

   @Test
   public void triggeredAlarmsAllAndOfAnEntity() throws Exception {
      JsonNode all = getJson("/alarms");
      assertEquals(1, all.size());
      assertEquals("Virtual machine CPU usage", all.get(0).get("description").asText());
      assertEquals("web01", all.get(0).get("entityName").asText());
      assertEquals("red", all.get(0).get("details").asText());
      assertEquals(1, getJson("/entityAlarms?objectId=" + String.format(UID, "VirtualMachine:vm-20")).size());
      assertEquals(0, getJson("/entityAlarms?objectId=" + String.format(UID, "VirtualMachine:vm-21")).size());
   }

   @Test
   public void configurationIssuesOfAnEntity() throws Exception {
      JsonNode host = getJson("/issues?objectId=" + String.format(UID, "HostSystem:host-9"));
      assertEquals(1, host.get("totalMatchedObjectCount").asInt());
      JsonNode issue = host.get("summaryItemSpecs").get(0);
      assertEquals("esx1.vc1.local has no redundant management network", issue.get("description").asText());
      assertEquals(String.format(UID, "HostSystem:host-9"), issue.get("entityId").asText());
      assertEquals(0, getJson("/issues?objectId=" + String.format(UID, "VirtualMachine:vm-20"))
            .get("totalMatchedObjectCount").asInt());
      // without objectId, the issues of every object are asked for
      JsonNode all = getJson("/issues");
      assertEquals(all.get("summaryItemSpecs").size(), all.get("totalMatchedObjectCount").asInt());
   }
}
