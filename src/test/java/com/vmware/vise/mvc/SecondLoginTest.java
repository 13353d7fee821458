package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.context.WebApplicationContext;

/**
 * A login on a logged-in session, through the main client app's contexts and filters (the
 * machine of {@link MainClientAppLoginTest}).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("file:015_mvc/src/main/webapp")
@ContextHierarchy({
   @ContextConfiguration({ "file:015_mvc/src/main/webapp/WEB-INF/spring/bundle-context.xml",
         "file:015_mvc/src/main/webapp/WEB-INF/spring/security-context.xml" }),
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/servlet-context.xml") })
public class SecondLoginTest {

   @Autowired
   private WebApplicationContext _context;

   private MockMvc _mvc;

   @BeforeClass
   public static void machine() throws Exception {
      MainClientAppLoginTest._base.create();
      MainClientAppLoginTest.machine();
   }

   @AfterClass
   public static void removeMachine() {
      MainClientAppLoginTest._base.delete();
   }

   /** The filters of web.xml before the servlet: session, locale, login. */
   @Before
   public void setUp() throws Exception {
      _mvc = MainClientAppLoginTest.mvc(_context);
   }

   private MockHttpSession login(MockHttpSession session, String user, String password)
         throws Exception {
      MvcResult result = _mvc.perform(post("/login").session(session)
            .param("username", base64(user)).param("password", base64(password))).andReturn();
      assertEquals(302, result.getResponse().getStatus());
      return (MockHttpSession) result.getRequest().getSession(false);
   }

   private static String base64(String text) {
      return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
   }

   /** The second login ends logged in as its user; the first login's VC session ends. */
   @Test
   public void loginOnALoggedInSessionEndsLoggedIn() throws Exception {
      MockHttpSession first = login(new MockHttpSession(), "reader@vsphere.local", "Reader!23");
      VcService firstVc = VimSessionUtil.getLinkedVcGroupRegistryByClientId(
            SessionUtil.getClientId(first)).getLinkedVcGroups()[0].getStartUpVcService();
      MockHttpSession second = login(first, "administrator@vsphere.local", "Admin!23");
      MockHttpServletResponse user = _mvc.perform(get("/usersession").session(second)).andReturn()
            .getResponse();
      assertEquals(200, user.getStatus());
      assertEquals("{\"userName\":\"vsphere.local\\\\administrator\"}", user.getContentAsString());
      assertFalse(firstVc.getConnectionState());
   }
}
