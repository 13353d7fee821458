package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.security.SessionManagementFilter;
import com.vmware.vise.util.i18n.I18nFilter;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.AuthSessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.sso.SsoService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.servlet.Filter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Login to the main client app through its own contexts and filters: the sign-in service found
 * through the lookup-service stand-in, the users of stubs/data/sso and the example VCs of
 * stubs/data/vc (vc1.local linked with vc2.local).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("file:015_mvc/src/main/webapp")
@ContextHierarchy({
   @ContextConfiguration({ "file:015_mvc/src/main/webapp/WEB-INF/spring/bundle-context.xml",
         "file:015_mvc/src/main/webapp/WEB-INF/spring/security-context.xml" }),
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/servlet-context.xml") })
public class MainClientAppLoginTest {

   private static final String VC1 = "11111111-1111-1111-1111-111111111111";

   @ClassRule
   public static TemporaryFolder _base = new TemporaryFolder();

   @Autowired
   private WebApplicationContext _context;

   private MockMvc _mvc;

   /**
    * The machine certificate that the lookup service presents (in the certificate-store
    * stand-in), trusted by the client's key store (webclient.properties).
    */
   @BeforeClass
   public static void machine() throws Exception {
      machine(_base);
   }

   /** The machine certificate and the client's settings in the folder; also for other login tests. */
   static void machine(TemporaryFolder base) throws Exception {
      TestMachine.trustMachineCertificate(base, "");
      System.setProperty("catalina.base", base.getRoot().getPath());
   }

   /** The filters of web.xml before the servlet: session, locale, login. */
   @Before
   public void setUp() throws Exception {
      _mvc = mvc(_context);
   }

   static MockMvc mvc(WebApplicationContext context) throws Exception {
      SessionManagementFilter sessionFilter = new SessionManagementFilter();
      sessionFilter.init(new MockFilterConfig());
      return MockMvcBuilders.webAppContextSetup(context)
            .addFilters(sessionFilter, new I18nFilter(),
                  context.getBean("springSecurityFilterChain", Filter.class))
            .build();
   }

   private static String base64(String text) {
      return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
   }

   private MvcResult perform(RequestBuilder request) throws Exception {
      return _mvc.perform(request).andReturn();
   }

   private MockHttpSession login(String user, String password) throws Exception {
      return login(_mvc, user, password);
   }

   /** Logs in with a password; gives the logged-in session. */
   static MockHttpSession login(MockMvc mvc, String user, String password) throws Exception {
      MvcResult result = mvc.perform(post("/login").session(new MockHttpSession())
            .param("username", base64(user)).param("password", base64(password))).andReturn();
      assertEquals(result.getResponse().getErrorMessage(), 302, result.getResponse().getStatus());
      assertEquals("/usersession", result.getResponse().getRedirectedUrl());
      return (MockHttpSession) result.getRequest().getSession(false);
   }

   private JsonNode getJson(String url, MockHttpSession session) throws Exception {
      MockHttpServletResponse response = perform(get(url).session(session)).getResponse();
      assertEquals(response.getContentAsString(), 200, response.getStatus());
      return new ObjectMapper().readTree(response.getContentAsByteArray());
   }

   @Test
   public void passwordLoginKeepsTheUserTokenAndVcSessionAndAWrongPasswordIsRefused()
         throws Exception {
      MvcResult refused = perform(post("/login").session(new MockHttpSession())
            .param("username", base64("administrator@vsphere.local")).param("password", base64("wrong")));
      assertEquals(401, refused.getResponse().getStatus());

      MockHttpSession session = login("reader@vsphere.local", "Reader!23");
      assertEquals("vsphere.local\\reader", getJson("/usersession", session).get("userName").asText());
      String clientId = SessionUtil.getClientId(session);
      assertNotNull(clientId);
      assertEquals("reader", AuthSessionUtil.getSsoToken(clientId).getSubject().getName());
      assertTrue(VimSessionUtil.getLinkedVcGroupRegistryByClientId(clientId).getLinkedVcGroups()[0]
            .getStartUpVcService().getConnectionState());
   }

   @Test
   public void postedSamlTokenLogsIn() throws Exception {
      String token = _context.getBean(SsoService.class).acquireToken("administrator@vsphere.local",
            "Admin!23", new TokenSpec.Builder(600).createTokenSpec()).toXml();
      MvcResult result = perform(post("/saml/websso/sso").session(new MockHttpSession())
            .param("SAMLResponse", base64(token)));
      assertEquals(302, result.getResponse().getStatus());
      MockHttpSession session = (MockHttpSession) result.getRequest().getSession(false);
      assertEquals("vsphere.local\\administrator",
            getJson("/usersession", session).get("userName").asText());

      assertEquals(401, perform(post("/saml/websso/sso").session(new MockHttpSession())
            .param("SAMLResponse", base64("<Response/>"))).getResponse().getStatus());
   }

   @Test
   public void logoutEndsTheVcSessionAndTheHttpSession() throws Exception {
      MockHttpSession session = login("administrator@vsphere.local", "Admin!23");
      VcService vc = VimSessionUtil.getLinkedVcGroupRegistryByClientId(SessionUtil.getClientId(session))
            .getLinkedVcGroups()[0].getStartUpVcService();
      assertEquals(200, perform(post("/logout").session(session)).getResponse().getStatus());
      assertFalse(vc.getConnectionState());
      assertTrue(session.isInvalid());
      assertEquals(401, perform(get("/usersession").session(new MockHttpSession())).getResponse().getStatus());
   }

   @Test
   public void protectedUrlsNeedALoginAndTheOpenOnesDoNot() throws Exception {
      for (String url : new String[] { "/usersession", "/usersessionex/acquireCloneTicket/" + VC1,
            "/is65VcOrLater?serverGuid=" + VC1, "/extensions/vise.h5.dragAndDrop.rules/none" }) {
         assertEquals(url, 401, perform(get(url)).getResponse().getStatus());
      }
      assertEquals("/WEB-INF/views/index.jsp", perform(get("/")).getResponse().getForwardedUrl());
      assertEquals("/WEB-INF/views/h5-namespace-init.jsp",
            perform(get("/cache/h5-namespace-init")).getResponse().getForwardedUrl());
      assertEquals("\ncb(false)", perform(get("/usersession/checkUserSession?callback=cb"))
            .getResponse().getContentAsString());
   }

   @Test
   public void loggedInSessionReadsTheVc() throws Exception {
      MockHttpSession session = login("administrator@vsphere.local", "Admin!23");
      assertEquals("\ncb(true)", perform(get("/usersession/checkUserSession?callback=cb").session(session))
            .getResponse().getContentAsString());
      JsonNode ticket = getJson("/usersessionex/acquireCloneTicket/" + VC1, session);
      assertFalse(ticket.get("sessionTicket").asText().isEmpty());
      assertTrue(getJson("/is65VcOrLater?serverGuid=" + VC1, session).asBoolean());
      assertEquals(true, perform(get("/").session(session)).getModelAndView().getModel()
            .get("isTelemetryEnabled"));
      JsonNode datastore = getJson("/datastoreBrowserTree/root/urn:vmomi:Datastore:datastore-11:" + VC1,
            session).get(0);
      assertEquals("ds1", datastore.get("name").asText());

      // the data adapters of the root context, in the session's thread context
      MockHttpServletRequest request = new MockHttpServletRequest();
      request.setSession(session);
      SessionUtil.setHttpRequest(request);
      try {
         DataService dataService = _context.getBean(DataService.class);
         ManagedObjectReference root = new ManagedObjectReference("Folder", "group-d1", VC1);
         assertEquals("Datacenters", QueryUtil.getProperty(dataService, root, "name"));
         // the root of the linked VC vc2.local
         PropertyValue[] linked = QueryUtil.getPropertiesForRelatedObjects(dataService, root,
               "linkedVCenter", "Folder", new String[] { "name" });
         assertTrue(Arrays.stream(linked).anyMatch(value -> "22222222-2222-2222-2222-222222222222"
               .equals(((ManagedObjectReference) value.resourceObject).getServerGuid())));
      } finally {
         SessionUtil.setHttpRequest(null);
      }
   }
}
