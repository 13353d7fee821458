package com.vmware.vise.util.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vise.util.concurrent.ExecutorUtil;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * SessionUtil keeps data per session and per client, and carries the request context to
 * worker threads.
 */
public class SessionUtilTest {

   @After
   public void tearDown() {
      SessionUtil.setThreadContext(null);
   }

   @Test
   public void dataOfTheCurrentRequestReachesWorkerThreadsAndFollowsTheClient() throws Exception {
      MockHttpServletRequest request = new MockHttpServletRequest();
      MockHttpSession session = new MockHttpSession();
      request.setSession(session);
      SessionUtil.setHttpRequest(request);

      SessionUtil.setData("locale", "de");
      assertEquals("de", SessionUtil.getData("locale", session));
      assertNull(SessionUtil.getData("locale", new MockHttpSession()));

      // Worker threads see the submitter's session.
      ExecutorService executor = Executors.newFixedThreadPool(2);
      try {
         Callable<Object> read = () -> SessionUtil.getData("locale");
         List<ExecutorUtil.TaskResult<Object>> results = ExecutorUtil.executeTasks(
               Arrays.asList(read, read), executor, 5, TimeUnit.SECONDS, false);
         assertEquals("de", results.get(0).getResult());
         assertEquals("de", results.get(1).getResult());
      } finally {
         executor.shutdown();
      }

      // Once associated with a client, the data is shared by the client's other sessions.
      String clientId = UUID.randomUUID().toString();
      SessionUtil.associateSessionWithClientId(session, clientId);
      MockHttpSession otherAppSession = new MockHttpSession();
      SessionUtil.associateSessionWithClientId(otherAppSession, clientId);
      assertEquals("de", SessionUtil.getData("locale", otherAppSession));
      assertEquals("de", SessionUtil.getData("locale", clientId));
      assertNull(SessionUtil.setDataIfAbsent("token", "t1", clientId));
      assertEquals("t1", SessionUtil.setDataIfAbsent("token", "t2", session));
      assertSame(SessionUtil.getSyncObject("sync", session),
            SessionUtil.getSyncObject("sync", otherAppSession));
   }

   @Test
   public void logoutInvalidatesTheClientOnce() {
      MockHttpSession session = new MockHttpSession();
      String clientId = UUID.randomUUID().toString();
      SessionUtil.associateSessionWithClientId(session, clientId);
      SessionUtil.setData("key", "value", session);

      assertTrue(SessionUtil.isValidClientId(clientId));
      assertFalse(SessionUtil.isLogoutInitiated(session));
      assertTrue(SessionUtil.markAsLoggingOut(clientId));
      assertFalse(SessionUtil.markAsLoggingOut(clientId));
      assertTrue(SessionUtil.isLogoutInitiated(session));
      assertTrue(SessionUtil.markAsLoggedOut(clientId));

      assertFalse(SessionUtil.isValidClientId(clientId));
      assertTrue(SessionUtil.isAssociatedWithInvalidClientId(session));
      assertTrue(SessionUtil.isLoggedOut(clientId));
      assertNull(SessionUtil.getData("key", session));
      try {
         SessionUtil.setData("key", "again", session);
         fail("data stored for a logged-out client");
      } catch (SessionDataContainerMissingException e) {
         // expected
      }
      // Storing optional data is silently skipped.
      SessionUtil.setData("key", "again", session, false);
      try {
         SessionUtil.associateSessionWithClientId(new MockHttpSession(), clientId);
         fail("session associated with a logged-out client");
      } catch (IllegalArgumentException e) {
         // expected
      }
   }

   @Test
   public void expirableDataIsDroppedAfterItsTime() throws Exception {
      MockHttpServletRequest request = new MockHttpServletRequest();
      SessionUtil.setHttpRequest(request);
      SessionUtil.setExpirableData("roles", "admin", 50);
      assertEquals("admin", SessionUtil.getData("roles"));
      Thread.sleep(80);
      assertNull(SessionUtil.getData("roles"));
   }
}
