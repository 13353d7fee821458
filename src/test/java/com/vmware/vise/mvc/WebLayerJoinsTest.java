package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.tckiss.core.Application;
import com.vmware.tckiss.core.TcKissRegistryImpl;
import com.vmware.vise.vim.commons.vapi.ResourceModelTypeProvider;
import com.vmware.vise.vim.http.H5SessionListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSessionEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.DefaultMockMvcBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The filters, listeners and handlers that web.xml and the /ui contexts join: the JSP, the
 * accessibility and the log-context filters, the session timeout, the health endpoint,
 * remember-me, the quick search's VM formatter and the resource-model types, with the sample
 * plug-in and the example VCs (vc1.local linked with vc2.local, whose inventory service searches).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("file:015_mvc/src/main/webapp")
@ContextHierarchy({
   @ContextConfiguration({ "file:015_mvc/src/main/webapp/WEB-INF/spring/bundle-context.xml",
         "file:015_mvc/src/main/webapp/WEB-INF/spring/security-context.xml" }),
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/servlet-context.xml") })
public class WebLayerJoinsTest {

   @ClassRule
   public static TemporaryFolder _base = new TemporaryFolder();

   @Autowired
   private WebApplicationContext _context;

   private MockMvc _mvc;

   /** The log context that the servlet saw, of the last request. */
   private String _loggedSession;

   /** The machine certificate trusted by the client, the sample plug-in deployed, a timeout. */
   @BeforeClass
   public static void server() throws Exception {
      TestMachine.trustMachineCertificate(_base, "session.timeout=45\n");
      FileSystemUtils.copyRecursively(new File("server/webapps/sample-plugin"),
            new File(_base.newFolder("webapps"), "sample-plugin"));
      System.setProperty("catalina.base", _base.getRoot().getPath());
      TcKissRegistryImpl.addApplication(new Application("/sample-plugin", null,
            WebLayerJoinsTest.class.getClassLoader()));
   }

   /**
    * The filters of web.xml in the order of their mappings (but the deployment filter, which
    * waits for the server's plug-in packages), then one that notes the request's log context.
    */
   @Before
   public void setUp() throws Exception {
      Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File("015_mvc/src/main/webapp/WEB-INF/web.xml"));
      DefaultMockMvcBuilder builder = MockMvcBuilders.webAppContextSetup(_context);
      NodeList mappings = webXml.getElementsByTagName("filter-mapping");
      for (int i = 0; i < mappings.getLength(); i++) {
         String name = text((Element) mappings.item(i), "filter-name");
         if (!name.equals("deploymentFilter")) {
            builder.addFilter(filter(webXml, name), text((Element) mappings.item(i), "url-pattern"));
         }
      }
      builder.addFilter((request, response, chain) -> {
         _loggedSession = MDC.get("sessionGuid");
         chain.doFilter(request, response);
      });
      _mvc = builder.build();
   }

   private Filter filter(Document webXml, String name) throws Exception {
      NodeList filters = webXml.getElementsByTagName("filter");
      for (int i = 0; i < filters.getLength(); i++) {
         Element element = (Element) filters.item(i);
         if (name.equals(text(element, "filter-name"))) {
            String type = text(element, "filter-class");
            Filter filter = type.equals(DelegatingFilterProxy.class.getName())
                  ? new DelegatingFilterProxy(name, _context)
                  : (Filter) Class.forName(type).getDeclaredConstructor().newInstance();
            filter.init(new MockFilterConfig(_context.getServletContext(), name));
            return filter;
         }
      }
      throw new IllegalArgumentException(name);
   }

   private static String text(Element element, String tag) {
      return element.getElementsByTagName(tag).item(0).getTextContent().trim();
   }

   private MvcResult perform(RequestBuilder request) throws Exception {
      return _mvc.perform(request).andReturn();
   }

   private static String base64(String text) {
      return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
   }

   @Test
   public void jspUrlsRedirectTheAccessibilityChoiceStaysAndRequestsLogTheirContext()
         throws Exception {
      assertEquals("/notfound.jsp", perform(get("/notfound.JSP")).getResponse().getRedirectedUrl());

      MockHttpSession session = new MockHttpSession();
      perform(get("/").param("accessible", "true").session(session));
      perform(get("/cache/h5-namespace-init").session(session));
      assertEquals(true, session.getAttribute("accessible"));
      assertTrue(_loggedSession, _loggedSession.matches("\\S{8} \\S{6} #{6}"));
      perform(get("/").session(session));
      assertEquals(false, session.getAttribute("accessible"));
   }

   @Test
   public void newSessionsTimeOutAfterTheSetting() {
      MockServletContext servletContext = new MockServletContext();
      servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE,
            _context.getParent());
      H5SessionListener listener = new H5SessionListener();
      listener.contextInitialized(new ServletContextEvent(servletContext));
      MockHttpSession session = new MockHttpSession();
      listener.sessionCreated(new HttpSessionEvent(session));
      assertEquals(45 * 60, session.getMaxInactiveInterval());
   }

   @Test
   public void healthEndpointAnswersWithoutLogin() throws Exception {
      MockHttpServletResponse response = perform(get("/healthstatus")).getResponse();
      assertEquals(200, response.getStatus());
      assertTrue(response.getContentAsString().contains("<status>GREEN</status>"));
      assertEquals(405, perform(post("/healthstatus")).getResponse().getStatus());
   }

   @Test
   public void rememberMeCookieLogsANewSessionIn() throws Exception {
      MockHttpServletResponse login = perform(post("/login").session(new MockHttpSession())
            .param("username", "administrator@vsphere.local").param("password", "Admin!23")
            .param("_remember_me", "true")).getResponse();
      assertEquals(302, login.getStatus());
      Cookie cookie = login.getCookie("remember-me");
      assertNotNull(cookie);

      assertEquals(401, perform(get("/allExtensions")).getResponse().getStatus());
      assertEquals(200, perform(get("/allExtensions").cookie(cookie)).getResponse().getStatus());
      Cookie forged = new Cookie("remember-me", base64("series:token"));
      assertEquals(401, perform(get("/allExtensions").cookie(forged)).getResponse().getStatus());
   }

   @Test
   public void quickSearchShowsTheFaultTolerantSecondaryVm() throws Exception {
      MvcResult login = perform(post("/login").session(new MockHttpSession())
            .param("username", base64("administrator@vsphere.local"))
            .param("password", base64("Admin!23")));
      MockHttpSession session = (MockHttpSession) login.getRequest().getSession(false);
      MockHttpServletResponse response = perform(get("/search/quicksearch").param("query", "app01")
            .session(session)).getResponse();
      assertEquals(response.getContentAsString(), 200, response.getStatus());
      List<String> names = new ArrayList<>();
      for (JsonNode vm : new ObjectMapper().readTree(response.getContentAsString()).get(0).get("results")) {
         names.add(vm.get("name").asText() + " " + vm.get("id").asText().split(":")[3]);
      }
      // the secondary's name is marked; it navigates to its primary
      names.sort(null);
      assertEquals("[app01 (secondary) vm-30, app01 vm-30]", names.toString());
   }

   @Test
   public void resourceModelTypesIncludeTheVapiBuiltIns() {
      ResourceModelTypeProvider types = _context.getBean("resourceModelTypeProvider",
            ResourceModelTypeProvider.class);
      assertEquals("com.vmware.vapi.std.dynamic_ID",
            types.getResourceModelType("com.vmware.vapi.std.dynamic_ID").getName());
   }
}
