package com.vmware.vise.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vise.util.service.ServiceListener;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.util.session.SessionUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The session filter of the web app (client id, XSRF token) and the login/logout of the
 * authentication provider with its handlers and session listeners.
 */
public class SecurityTest {

   @Test
   public void sessionFilterBindsTheClientAndChecksTheXsrfTokenOfChangingRequests()
         throws Exception {
      SessionManagementFilter filter = new SessionManagementFilter();
      MockFilterConfig config = new MockFilterConfig();
      config.addInitParameter("xsrfProtectionEnabled", "true");
      config.addInitParameter("xFrameOptionsEnabled", "true");
      filter.init(config);
      MockHttpSession session = new MockHttpSession();
      String clientId = UUID.randomUUID().toString();

      MockHttpServletResponse first = filter(filter, request("GET", session, clientId, null));
      assertEquals(200, first.getStatus());
      assertEquals(clientId, SessionUtil.getClientId(session));
      Cookie xsrf = first.getCookie("XSRF-TOKEN");
      assertNotNull(xsrf);
      assertEquals("deny", first.getHeader("X-Frame-Options"));

      assertEquals(401, filter(filter, request("POST", session, clientId, null)).getStatus());
      assertEquals(401, filter(filter, request("POST", session, clientId, "forged")).getStatus());
      assertEquals(200,
            filter(filter, request("POST", session, clientId, xsrf.getValue())).getStatus());
      // a client id that is no UUID is refused
      assertEquals(401, filter(filter, request("GET", session, "not-a-uuid", null)).getStatus());

      SessionUtil.markAsLoggingOut(clientId);
      SessionUtil.markAsLoggedOut(clientId);
      assertEquals(401, filter(filter, request("GET", session, clientId, null)).getStatus());
   }

   @Test
   public void loginRunsTheHandlersAndSessionListenersAndLogoutEndsTheClient() {
      Registry registry = new Registry();
      RecordingHandler handler = new RecordingHandler();
      RecordingListener listener = new RecordingListener();
      List<String> endedClients = new ArrayList<String>();
      registry.add(AuthenticationHandler.class, handler);
      registry.add(UserSessionListener.class, listener);
      registry.add(ClientSessionEndListener.class, (ClientSessionEndListener) endedClients::add);
      DefaultAuthenticationProvider provider = new DefaultAuthenticationProvider(null, registry);
      provider.initialize();

      MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ui/login");
      HttpSession session = request.getSession();
      String clientId = UUID.randomUUID().toString();
      SessionUtil.associateSessionWithClientId(session, clientId);

      // the login form sends the user name and password Base64-encoded
      Authentication result = provider.authenticate(token(request, encode("jo\u00eb"), encode("s3cret")));
      assertEquals("jo\u00eb", handler.user);
      assertArrayEquals("s3cret".toCharArray(), handler.password);
      assertEquals("jo\u00eb", result.getPrincipal());
      assertTrue(result.isAuthenticated());

      provider.successfulAuthentication(request, new MockHttpServletResponse(), result);
      assertSame(session, listener.started);
      assertNull(SessionUtil.getData(DefaultAuthenticationProvider.SESSION_ERROR_KEY, session));

      provider.logout(session);
      assertSame(session, listener.ended);
      assertEquals(1, endedClients.size());
      assertEquals(clientId, endedClients.get(0));
      assertSame(session, handler.loggedOut);
      assertFalse(SessionUtil.isValidClientId(clientId));

      // a handler's refusal reaches the caller as it is
      handler.refuse = true;
      MockHttpServletRequest again = new MockHttpServletRequest("POST", "/ui/login");
      try {
         provider.authenticate(token(again, encode("jo"), encode("wrong")));
         fail("the handler refused the login");
      } catch (BadCredentialsException e) {
         assertEquals("refused", e.getMessage());
      }
   }

   @Test
   public void theEndOfTheClientsLastSessionLogsItOut() {
      Registry registry = new Registry();
      RecordingListener listener = new RecordingListener();
      registry.add(UserSessionListener.class, listener);
      DefaultAuthenticationProvider provider = new DefaultAuthenticationProvider(null, registry);
      SessionListener sessions = new SessionListener();
      String clientId = UUID.randomUUID().toString();
      MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ui/login");
      MockHttpSession first = new MockHttpSession();
      MockHttpSession second = new MockHttpSession();
      for (MockHttpSession session : new MockHttpSession[] { first, second }) {
         sessions.sessionCreated(new HttpSessionEvent(session));
         SessionUtil.associateSessionWithClientId(session, clientId);
      }
      request.setSession(first);
      provider.successfulAuthentication(request, new MockHttpServletResponse(),
            new UsernamePasswordAuthenticationToken("jo", null, new ArrayList<>()));

      // the client still has a session
      sessions.sessionDestroyed(new HttpSessionEvent(second));
      assertTrue(SessionUtil.isValidClientId(clientId));
      assertNull(listener.ended);

      sessions.sessionDestroyed(new HttpSessionEvent(first));
      assertSame(first, listener.ended);
      assertFalse(SessionUtil.isValidClientId(clientId));
   }

   @Test
   public void expiredAjaxCallsGetTheSessionExpiredCodeAndOtherFailuresPassOn() throws Exception {
      AjaxTimeoutRedirectFilter filter = new AjaxTimeoutRedirectFilter();
      SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken(
            "key", "anonymous", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
      try {
         MockHttpServletRequest ajax = new MockHttpServletRequest("GET", "/ui/data");
         ajax.addHeader("ISANGULARREQUEST", "true");
         MockHttpServletResponse response = new MockHttpServletResponse();
         filter.doFilter(ajax, response, (req, res) -> {
            throw new AccessDeniedException("denied");
         });
         assertEquals(2060, response.getStatus());

         try {
            filter.doFilter(ajax, new MockHttpServletResponse(), (req, res) -> {
               throw new IllegalStateException("broken");
            });
            fail("a failure that is no security failure passes on");
         } catch (IllegalStateException e) {
            assertEquals("broken", e.getMessage());
         }
      } finally {
         SecurityContextHolder.clearContext();
      }
   }

   private static MockHttpServletRequest request(String method, MockHttpSession session,
         String clientId, String xsrfToken) {
      MockHttpServletRequest request = new MockHttpServletRequest(method, "/ui/index.html");
      request.setSession(session);
      request.addHeader("webClientSessionId", clientId);
      if (xsrfToken != null) {
         request.addHeader("X-XSRF-TOKEN", xsrfToken);
      }
      return request;
   }

   private static MockHttpServletResponse filter(SessionManagementFilter filter,
         MockHttpServletRequest request) throws Exception {
      MockHttpServletResponse response = new MockHttpServletResponse();
      filter.doFilter(request, response, new MockFilterChain());
      return response;
   }

   private static UsernamePasswordAuthenticationToken token(HttpServletRequest request,
         String user, String password) {
      UsernamePasswordAuthenticationToken token =
            new UsernamePasswordAuthenticationToken(user, password);
      token.setDetails(new AuthenticationDetailsSource().buildDetails(request));
      return token;
   }

   private static String encode(String text) {
      return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
   }

   private static final class RecordingHandler implements AuthenticationHandler {
      String user;
      char[] password;
      HttpSession loggedOut;
      boolean refuse;

      @Override
      public void authenticate(Authentication authentication) {
         if (refuse) {
            throw new BadCredentialsException("refused");
         }
         user = (String) authentication.getPrincipal();
         password = (char[]) authentication.getCredentials();
      }

      @Override
      public void successfulAuthentication(HttpServletRequest request,
            HttpServletResponse response, Authentication authResult) {
      }

      @Override
      public void logout(HttpSession httpSession) {
         loggedOut = httpSession;
      }
   }

   private static final class RecordingListener implements UserSessionListener {
      volatile HttpSession started;
      volatile HttpSession ended;

      @Override
      public void sessionStarted(HttpSessionEvent event, Locale locale) {
         started = event.getSession();
      }

      @Override
      public void sessionEnded(HttpSessionEvent event) {
         ended = event.getSession();
      }
   }

   /** The services published by the applications, by interface name. */
   private static final class Registry implements ServiceRegistry {
      private final Map<String, List<Object>> _services = new HashMap<String, List<Object>>();

      void add(Class<?> type, Object service) {
         registerService(type.getName(), service);
      }

      @Override
      public void registerService(String className, Object service) {
         _services.computeIfAbsent(className, k -> new ArrayList<Object>()).add(service);
      }

      @Override
      public Object getService(String className) {
         List<Object> services = getServices(className);
         return services.isEmpty() ? null : services.get(0);
      }

      @Override
      public List<Object> getServices(String className) {
         return _services.getOrDefault(className, new ArrayList<Object>());
      }

      @Override
      public void registerServiceListener(String interfaceName, ServiceListener listener) {
      }

      @Override
      public void unregisterServiceListener(String interfaceName, ServiceListener listener) {
      }
   }
}
