package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.WebApplicationContext;

/**
 * Roles, privileges and permissions through the main client app's own contexts, logged in to the
 * example VCs: on the platform path (the authorization service stand-in, found through the lookup
 * service; permissions.mode unset) and on the VC path (permissions.mode=legacy).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("file:015_mvc/src/main/webapp")
@ContextHierarchy({
   @ContextConfiguration({ "file:015_mvc/src/main/webapp/WEB-INF/spring/bundle-context.xml",
         "file:015_mvc/src/main/webapp/WEB-INF/spring/security-context.xml" }),
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/servlet-context.xml") })
public class RolesPermissionsJobsTest {
   private static final String G = ":11111111-1111-1111-1111-111111111111";
   private static final String FOLDER = "urn:vmomi:Folder:group-d1" + G;
   private static final String VM = "urn:vmomi:VirtualMachine:vm-22" + G;
   private static final String ROOT = "urn:vri:acl%3ARootPermissionNode:root";
   private static final String SPECS = "com.vmware.vise.vim.security.data.";

   @Autowired
   private WebApplicationContext _context;

   private MockMvc _mvc;

   /** The machine certificate and settings of the login test (its folder made here). */
   @BeforeClass
   public static void machine() throws Exception {
      MainClientAppLoginTest._base.create();
      MainClientAppLoginTest.machine();
   }

   @AfterClass
   public static void removeFolder() {
      MainClientAppLoginTest._base.delete();
   }

   @Before
   public void setUp() throws Exception {
      _mvc = MainClientAppLoginTest.mvc(_context);
   }

   private MockHttpSession login(String user, String password) throws Exception {
      Base64.Encoder b64 = Base64.getEncoder();
      return (MockHttpSession) _mvc.perform(post("/login").session(new MockHttpSession())
            .param("username", b64.encodeToString(user.getBytes(StandardCharsets.UTF_8)))
            .param("password", b64.encodeToString(password.getBytes(StandardCharsets.UTF_8))))
            .andReturn().getRequest().getSession(false);
   }

   private MockHttpSession admin() throws Exception {
      return login("administrator@vsphere.local", "Admin!23");
   }

   private JsonNode json(MockHttpServletRequestBuilder request, MockHttpSession session)
         throws Exception {
      MockHttpServletResponse response = _mvc.perform(request.session(session)).andReturn()
            .getResponse();
      assertEquals(response.getContentAsString(), 200, response.getStatus());
      return new ObjectMapper().readTree(response.getContentAsByteArray());
   }

   /** The error message of a mutation of the object, or null when it succeeded. */
   private String apply(String objectId, String spec, String json, MockHttpSession session)
         throws Exception {
      JsonNode result = json(post("/mutation/apply/" + objectId).param("propertyObjectType", SPECS + spec)
            .contentType(MediaType.APPLICATION_JSON).content(json), session);
      return result.get("error").isNull() ? null : result.get("error").get("message").asText();
   }

   /** The same on the global root, whose id a path cannot carry. */
   private String applyOnRoot(String spec, String json, MockHttpSession session) throws Exception {
      JsonNode result = json(post("/mutation/applyOnMultiEntity").param("objectIds", ROOT)
            .param("propertyObjectType", SPECS + spec).contentType(MediaType.APPLICATION_JSON)
            .content(json), session).get(0);
      return result.get("error").isNull() ? null : result.get("error").get("message").asText();
   }

   private JsonNode property(String objectId, String property, MockHttpSession session)
         throws Exception {
      return json(post("/data/multipleProperties").contentType(MediaType.APPLICATION_JSON).content(
            "{\"objectIds\":[\"" + objectId + "\"],\"properties\":[\"" + property + "\"]}"), session)
            .get(objectId).get(property);
   }

   /** principal:roleId (id) of each permission of the object. */
   private String permissions(String objectId, MockHttpSession session) throws Exception {
      StringBuilder text = new StringBuilder();
      for (JsonNode info : property(objectId, "entityPermission", session)) {
         JsonNode p = info.get("permission");
         text.append(p.get("principal").asText()).append(':').append(p.get("roleId").asText())
               .append(" (").append(p.get("id").asText()).append(") ");
      }
      return text.toString();
   }

   /** The id of the principal's permission with the role in a text of {@link #permissions}. */
   private static String id(String permissions, String principalRole) {
      int start = permissions.indexOf(principalRole + " (") + principalRole.length() + 2;
      return permissions.substring(start, permissions.indexOf(')', start));
   }

   private String roleId(String name, MockHttpSession session) throws Exception {
      for (JsonNode role : property(FOLDER, "rolesInfo", session)) {
         if (role.get("name").asText().equals(name)) {
            return role.get("id").asText() + " " + role.get("privilegeIds");
         }
      }
      return null;
   }

   @Test
   public void rolesAreCreatedEditedAndDeletedAndTheReaderIsRefused() throws Exception {
      MockHttpSession admin = admin();
      String name = "Auditor" + System.nanoTime();
      assertEquals(null, apply(FOLDER, "CreateRoleSpec",
            "{\"roleName\":\"" + name + "\",\"privileges\":[\"System.View\"]}", admin));
      assertEquals("A role with this name already exists.", apply(FOLDER, "CreateRoleSpec",
            "{\"roleName\":\"" + name + "\",\"privileges\":[]}", admin));
      String id = roleId(name, admin).split(" ")[0];
      assertEquals(null, apply(FOLDER, "EditRoleSpec", "{\"roleId\":\"" + id + "\",\"roleName\":\""
            + name + "x\",\"roleDescription\":\"\",\"privileges\":[\"System.View\",\"System.Read\"]}", admin));
      assertEquals(id + " [\"System.View\",\"System.Read\"]", roleId(name + "x", admin));
      assertEquals("You are not authorized to perform this operation.", apply(FOLDER, "RemoveRoleSpec",
            "{\"roleId\":\"" + id + "\"}", login("reader@vsphere.local", "Reader!23")));
      assertEquals(null, apply(FOLDER, "RemoveRoleSpec", "{\"roleId\":\"" + id + "\"}", admin));
      assertEquals(null, roleId(name + "x", admin));
      assertEquals("The role does not exist.", apply(FOLDER, "RemoveRoleSpec",
            "{\"roleId\":\"" + id + "\"}", admin));
   }

   @Test
   public void permissionOfAVcObjectOnThePlatformPath() throws Exception {
      MockHttpSession admin = admin();
      assertEquals(null, apply(VM, "UpdatePermissionsSpec", "{\"permissions\":[{\"principal\":"
            + "\"reader@vsphere.local\",\"group\":false,\"roleId\":\"-1\",\"propagate\":false}]}", admin));
      String added = permissions(VM, admin);
      assertTrue(added, added.startsWith("reader@vsphere.local:-1 ("));
      String id = id(added, "reader@vsphere.local:-1");
      assertEquals(null, apply(VM, "UpdatePermissionsSpec", "{\"permissions\":[{\"id\":\"" + id
            + "\",\"principal\":\"reader@vsphere.local\",\"roleId\":\"1001\",\"propagate\":true}]}", admin));
      assertTrue(permissions(VM, admin).startsWith("reader@vsphere.local:1001 (" + id + ")"));
      String remove = "{\"permission\":{\"id\":\"" + id + "\",\"principal\":\"reader@vsphere.local\"}}";
      assertEquals(null, apply(VM, "RemovePermissionSpec", remove, admin));
      assertFalse(permissions(VM, admin).contains("(" + id + ")"));
      assertEquals("The permission does not exist.", apply(VM, "RemovePermissionSpec", remove, admin));
   }

   @Test
   public void permissionOfAVcObjectOnTheVcPath() throws Exception {
      ConfigurationService settings = _context.getBean(ConfigurationService.class);
      settings.addProperty("permissions.mode", "legacy");
      try {
         MockHttpSession admin = admin();
         assertEquals(null, apply(VM, "UpdatePermissionsSpec", "{\"permissions\":[{\"principal\":"
               + "\"reader@vsphere.local\",\"group\":false,\"roleId\":\"-1\",\"propagate\":false}]}", admin));
         assertTrue(permissions(VM, admin).startsWith("reader@vsphere.local:-1 (null)"));
         JsonNode forRole = json(post("/data/propertiesWithParameters/" + FOLDER)
               .param("properties", "vsphere:permissionForRole").contentType(MediaType.APPLICATION_JSON)
               .content("[{\"propertyName\":\"vsphere:permissionForRole\",\"parameterType\":"
               + "\"flex.messaging.io.amf.ASObject\",\"parameter\":{\"roleId\":\"-1\"}}]"), admin)
               .get("vsphere:permissionForRole");
         assertTrue(forRole.toString(), forRole.get("names").toString().contains("\"name\":\"db01\""));
         String remove = "{\"permission\":{\"principal\":\"reader@vsphere.local\",\"group\":false}}";
         assertEquals(null, apply(VM, "RemovePermissionSpec", remove, admin));
         assertFalse(permissions(VM, admin).contains("reader@vsphere.local:-1"));
         assertTrue(apply(VM, "RemovePermissionSpec", remove, admin).startsWith("No permission of"));
      } finally {
         settings.addProperty("permissions.mode", "auto");
      }
   }

   @Test
   public void globalRootAnswersAndItsPermissionsChange() throws Exception {
      MockHttpSession admin = admin();
      assertEquals("Global Permissions", property(ROOT, "name", admin).asText());
      assertTrue(property(ROOT, "grantedPrivileges", admin).toString().contains("Authorization.ModifyRoles"));
      assertTrue(property(ROOT, "rolesInfo", admin).toString().contains("\"name\":\"VM operator\""));
      assertEquals(ROOT, property("urn:vri:vsphere%3AvSphereClientInstance:c", "roleProviders", admin)
            .get(0).get("provider").asText());
      assertEquals(null, applyOnRoot("UpdatePermissionsSpec", "{\"permissions\":[{\"principal\":"
            + "\"reader@vsphere.local\",\"group\":false,\"roleId\":\"1001\",\"propagate\":true}]}", admin));
      String id = id(permissions(ROOT, admin), "reader@vsphere.local:1001");
      assertEquals(null, applyOnRoot("RemovePermissionSpec", "{\"permission\":{\"id\":\"" + id
            + "\",\"principal\":\"reader@vsphere.local\"}}", admin));
      assertFalse(permissions(ROOT, admin).contains("reader@vsphere.local"));
   }

   @Test
   public void privilegeCacheKeepsTheGrantedPrivilegesUntilRefreshed() throws Exception {
      MockHttpSession admin = admin();
      MockHttpSession reader = login("reader@vsphere.local", "Reader!23");
      assertEquals("[]", property(ROOT, "grantedPrivileges", reader).toString());
      applyOnRoot("UpdatePermissionsSpec", "{\"permissions\":[{\"principal\":\"reader@vsphere.local\","
            + "\"group\":false,\"roleId\":\"1001\",\"propagate\":true}]}", admin);
      try {
         assertEquals("[]", property(ROOT, "grantedPrivileges", reader).toString());
         assertTrue(json(post("/mutation/validateOnMultiEntity").param("objectIds", ROOT)
               .param("propertyObjectType", SPECS + "RefreshPrivilegeCacheSpec")
               .contentType(MediaType.APPLICATION_JSON).content("{}"), reader).get(0).get("error").isNull());
         assertTrue(property(ROOT, "grantedPrivileges", reader).toString().contains("System.View"));
      } finally {
         String id = id(permissions(ROOT, admin), "reader@vsphere.local:1001");
         applyOnRoot("RemovePermissionSpec", "{\"permission\":{\"id\":\"" + id + "\"}}", admin);
      }
   }

   /** A refusal of the system privileges on one object is not kept for an object the user may view. */
   @Test
   public void systemPrivilegesComeWhereTheUserMayViewAfterARefusal() throws Exception {
      MockHttpSession reader = login("reader@vsphere.local", "Reader!23");
      assertEquals(0, property(ROOT, "systemPrivileges", reader).get("privilegeData").size());
      assertTrue(property(VM, "systemPrivileges", reader).get("privilegeData").size() > 0);
   }
}
