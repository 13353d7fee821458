package com.vmware.vise.util.session;

import com.vmware.vise.util.profiling.ExecutionProfiler;
import com.vmware.vise.util.profiling.ExecutionProfilerImpl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Per-session data and the request context of the current thread.
 * <p>
 * A browser client is identified by a client id. One client may use several
 * HTTP sessions (one per web application), so its data is kept in a data
 * container of the client id, which outlives each of those sessions until
 * the client logs out. A session that is not associated with a client id
 * yet keeps its data in a container of its own; the data moves to the
 * client's container when the session is associated with a client id.
 * <p>
 * The calls without a session or client id work on the HTTP session of the
 * current thread, taken from the request set with {@link #setHttpRequest} or
 * the session set with {@link #setHttpSession}. {@link ThreadContext} carries
 * that context over to worker threads.
 */
public final class SessionUtil {

   private static final Log _logger = LogFactory.getLog(SessionUtil.class);

   /**
    * Cookie whose value is the client id of a client whose index page has
    * been served; requests carrying it for a live client are accepted.
    */
   public static final String SESSION_INDEX_COOKIE_NAME = "webClientSessionIndex";

   private static final String CLIENT_ID_ATTR = SessionUtil.class.getName() + ".clientId";
   private static final String SESSION_CONTAINER_ATTR =
         SessionUtil.class.getName() + ".container";
   private static final String REQUEST_ID_ATTR = SessionUtil.class.getName() + ".requestId";
   private static final String PROFILING_ENABLED_KEY =
         SessionUtil.class.getName() + ".profilingEnabled";

   /**
    * Number of logged-out client ids remembered as invalid.
    */
   private static final int MAX_INVALID_CLIENT_IDS = 10000;

   private static final int HASHED_ID_LENGTH = 6;
   private static final int HASHED_REQUEST_ID_LENGTH = 8;

   private static final ThreadLocal<ThreadContext> _threadContext =
         new ThreadLocal<ThreadContext>();

   private static final ConcurrentMap<String, DataContainer> _containerByClientId =
         new ConcurrentHashMap<String, DataContainer>();

   /**
    * History of the logged-out client ids, oldest first.
    */
   private static final Map<String, String> _invalidClientIds =
         new LinkedHashMap<String, String>() {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
               return size() > MAX_INVALID_CLIENT_IDS;
            }
         };

   private static final ConcurrentMap<String, Object> _globalSyncObjects =
         new ConcurrentHashMap<String, Object>();

   private SessionUtil() {
   }

   // ------------------------------------------------------------------------
   // Thread context
   // ------------------------------------------------------------------------

   /**
    * The request context of a thread: its HTTP request, its HTTP session and
    * its execution profiler.
    */
   public static final class ThreadContext {
      private final HttpServletRequest _request;
      private final HttpSession _session;
      private final ExecutionProfiler _profiler;

      private ThreadContext(HttpServletRequest request, HttpSession session,
            ExecutionProfiler profiler) {
         _request = request;
         _session = session;
         _profiler = profiler;
      }
   }

   /**
    * @return the context of the current thread, or null if it has none
    */
   public static ThreadContext getThreadContext() {
      return getThreadContext(false);
   }

   /**
    * @param resolveSession also looks up the HTTP session of the request now,
    *    so that a task that runs after the request has completed still
    *    reaches it
    * @return the context of the current thread, or null if it has none
    */
   public static ThreadContext getThreadContext(boolean resolveSession) {
      ThreadContext context = _threadContext.get();
      if (context == null || !resolveSession || context._session != null
            || context._request == null) {
         return context;
      }
      HttpSession session = null;
      try {
         session = context._request.getSession(false);
      } catch (IllegalStateException e) {
         // The request is no longer active.
      }
      return new ThreadContext(context._request, session, context._profiler);
   }

   /**
    * Installs the context in the current thread; null clears it.
    */
   public static void setThreadContext(ThreadContext context) {
      if (context == null) {
         _threadContext.remove();
      } else {
         _threadContext.set(context);
      }
   }

   /**
    * Sets the HTTP request of the current thread; null clears it.
    */
   public static void setHttpRequest(HttpServletRequest request) {
      ThreadContext context = _threadContext.get();
      updateThreadContext(request, null,
            context == null ? null : context._profiler);
   }

   /**
    * @return the HTTP request of the current thread, or null
    */
   public static HttpServletRequest getHttpRequest() {
      ThreadContext context = _threadContext.get();
      return context == null ? null : context._request;
   }

   /**
    * Sets the HTTP session of the current thread, for threads that have no
    * request; null clears it.
    */
   public static void setHttpSession(HttpSession session) {
      ThreadContext context = _threadContext.get();
      updateThreadContext(context == null ? null : context._request, session,
            context == null ? null : context._profiler);
   }

   /**
    * @return the HTTP session of the current thread, creating it for the
    *    current request if needed; null if the thread has neither
    */
   public static HttpSession getHttpSession() {
      return getHttpSession(true);
   }

   /**
    * @param create whether to create a session for the current request if
    *    it has none
    * @return the HTTP session of the current thread, or null
    */
   public static HttpSession getHttpSession(boolean create) {
      ThreadContext context = _threadContext.get();
      if (context == null) {
         return null;
      }
      if (context._session != null) {
         return context._session;
      }
      if (context._request != null) {
         try {
            return context._request.getSession(create);
         } catch (IllegalStateException e) {
            // The response has been committed, or the request is no longer active.
            return null;
         }
      }
      return null;
   }

   private static void updateThreadContext(HttpServletRequest request, HttpSession session,
         ExecutionProfiler profiler) {
      if (request == null && session == null && profiler == null) {
         _threadContext.remove();
      } else {
         _threadContext.set(new ThreadContext(request, session, profiler));
      }
   }

   // ------------------------------------------------------------------------
   // Profiling
   // ------------------------------------------------------------------------

   /**
    * @return the profiler of the current thread; a profiler that records
    *    nothing if none is set
    */
   public static ExecutionProfiler getExecutionProfiler() {
      ThreadContext context = _threadContext.get();
      if (context == null || context._profiler == null) {
         return ExecutionProfilerImpl.PASS_THROUGH_PROFILER;
      }
      return context._profiler;
   }

   /**
    * Sets the profiler of the current thread.
    */
   public static void setExecutionProfiler(ExecutionProfiler profiler) {
      ThreadContext context = _threadContext.get();
      updateThreadContext(context == null ? null : context._request,
            context == null ? null : context._session, profiler);
   }

   /**
    * Turns profiling on for the session of the current thread.
    */
   public static void enableProfiling() {
      HttpSession session = getHttpSession(false);
      if (session != null) {
         setData(PROFILING_ENABLED_KEY, Boolean.TRUE, session, false);
      }
   }

   /**
    * @return true if profiling was turned on for the session of the current
    *    thread
    */
   public static boolean isProfilingEnabled() {
      HttpSession session = getHttpSession(false);
      return session != null
            && Boolean.TRUE.equals(getData(PROFILING_ENABLED_KEY, session));
   }

   // ------------------------------------------------------------------------
   // Session data
   // ------------------------------------------------------------------------

   /**
    * @return the value of the key in the session of the current thread, or null
    */
   public static Object getData(String key) {
      return getData(key, (HttpSession) null);
   }

   /**
    * @param session the session; null stands for the session of the current thread
    * @return the value of the key, or null
    */
   public static Object getData(String key, HttpSession session) {
      DataContainer container = getContainer(resolve(session), false, false);
      return container == null ? null : container.get(key);
   }

   /**
    * @return the value of the key in the data of the client, or null
    */
   public static Object getData(String key, String clientId) {
      DataContainer container = clientId == null ? null : _containerByClientId.get(clientId);
      return container == null ? null : container.get(key);
   }

   /**
    * Stores a value in the session of the current thread; a null value removes
    * the key.
    *
    * @throws SessionDataContainerMissingException if the session's client
    *    has logged out
    */
   public static void setData(String key, Object value) {
      setData(key, value, (HttpSession) null, true);
   }

   /**
    * Stores a value in the session of the current thread.
    *
    * @param failIfMissing whether a missing data container (no session, or a
    *    client that has logged out) is an error; if not, the value is dropped
    */
   public static void setData(String key, Object value, boolean failIfMissing) {
      setData(key, value, (HttpSession) null, failIfMissing);
   }

   /**
    * Stores a value in the session; null stands for the session of the
    * current thread.
    */
   public static void setData(String key, Object value, HttpSession session) {
      setData(key, value, session, true);
   }

   /**
    * Stores a value in the session; null stands for the session of the
    * current thread.
    *
    * @param failIfMissing see {@link #setData(String, Object, boolean)}
    */
   public static void setData(String key, Object value, HttpSession session,
         boolean failIfMissing) {
      DataContainer container = getContainer(resolve(session), true, failIfMissing);
      if (container != null) {
         container.put(key, value);
      }
   }

   /**
    * Stores a value in the data of the client.
    */
   public static void setData(String key, Object value, String clientId) {
      getClientContainer(clientId).put(key, value);
   }

   /**
    * Stores a value in the session of the current thread that is dropped after
    * the given time.
    */
   public static void setExpirableData(String key, Object value, long durationMillis) {
      DataContainer container = getContainer(resolve(null), true, true);
      container.put(key, value == null ? null
            : new ExpirableValue(value, System.currentTimeMillis() + durationMillis));
   }

   /**
    * Stores the value unless the key has one, in the session of the current
    * thread.
    *
    * @return the value the key already had, or null if the value was stored
    */
   public static Object setDataIfAbsent(String key, Object value) {
      return setDataIfAbsent(key, value, (HttpSession) null);
   }

   /**
    * Stores the value unless the key has one; null stands for the session of
    * the current thread.
    *
    * @return the value the key already had, or null if the value was stored
    */
   public static Object setDataIfAbsent(String key, Object value, HttpSession session) {
      return getContainer(resolve(session), true, true).putIfAbsent(key, value);
   }

   /**
    * Stores the value unless the key has one, in the data of the client.
    *
    * @return the value the key already had, or null if the value was stored
    */
   public static Object setDataIfAbsent(String key, Object value, String clientId) {
      return getClientContainer(clientId).putIfAbsent(key, value);
   }

   /**
    * Removes the key from the session of the current thread.
    *
    * @return the removed value, or null
    */
   public static Object removeData(String key) {
      return removeData(key, (HttpSession) null);
   }

   /**
    * Removes the key; null stands for the session of the current thread.
    *
    * @return the removed value, or null
    */
   public static Object removeData(String key, HttpSession session) {
      DataContainer container = getContainer(resolve(session), false, false);
      return container == null ? null : container.remove(key);
   }

   /**
    * Removes the key from the data of the client.
    *
    * @return the removed value, or null
    */
   public static Object removeData(String key, String clientId) {
      DataContainer container = clientId == null ? null : _containerByClientId.get(clientId);
      return container == null ? null : container.remove(key);
   }

   /**
    * @param session the session; null stands for the session of the current
    *    thread, and with none an object shared by all threads is returned
    * @return the object of the given name to synchronize on, one per name and
    *    client
    */
   public static Object getSyncObject(String name, HttpSession session) {
      DataContainer container = getContainer(resolve(session), true, false);
      ConcurrentMap<String, Object> syncObjects =
            container == null ? _globalSyncObjects : container._syncObjects;
      Object syncObject = syncObjects.get(name);
      if (syncObject == null) {
         Object newObject = new Object();
         syncObject = syncObjects.putIfAbsent(name, newObject);
         if (syncObject == null) {
            syncObject = newObject;
         }
      }
      return syncObject;
   }

   /**
    * @return the latch that is counted down when the login of the session's
    *    client has been initialized
    */
   public static CountDownLatch getSessionMonitor(HttpSession session) {
      DataContainer container = getContainer(resolve(session), true, true);
      return container._monitor;
   }

   /**
    * @return the latch that is counted down when the login of the client has
    *    been initialized; also the object to synchronize on for the client
    * @throws SessionDataContainerMissingException if the client has no data
    */
   public static CountDownLatch getSessionMonitor(String clientId) {
      DataContainer container = clientId == null ? null : _containerByClientId.get(clientId);
      if (container == null) {
         throw new SessionDataContainerMissingException(
               "No data for client " + getHashedClientId(clientId));
      }
      return container._monitor;
   }

   // ------------------------------------------------------------------------
   // Client ids and logout
   // ------------------------------------------------------------------------

   /**
    * @return the client id the session is associated with, or null
    */
   public static String getClientId(HttpSession session) {
      if (session == null) {
         return null;
      }
      return (String) getAttribute(session, CLIENT_ID_ATTR);
   }

   /**
    * Associates the session with the client id. Data the session held on its
    * own moves to the client's data.
    *
    * @throws IllegalArgumentException if the client id is invalid (null, or
    *    its client has logged out)
    */
   public static void associateSessionWithClientId(HttpSession session, String clientId) {
      if (session == null || !isValidClientId(clientId)) {
         throw new IllegalArgumentException("Invalid client id: " + getHashedClientId(clientId));
      }
      DataContainer container = _containerByClientId.get(clientId);
      if (container == null) {
         DataContainer newContainer = new DataContainer();
         container = _containerByClientId.putIfAbsent(clientId, newContainer);
         if (container == null) {
            container = newContainer;
            newContainer.addHistory("created");
         }
      }
      DataContainer sessionContainer;
      synchronized (session) {
         sessionContainer = (DataContainer) getAttribute(session, SESSION_CONTAINER_ATTR);
         session.removeAttribute(SESSION_CONTAINER_ATTR);
         session.setAttribute(CLIENT_ID_ATTR, clientId);
      }
      if (sessionContainer != null) {
         for (Map.Entry<String, Object> entry : sessionContainer._data.entrySet()) {
            container._data.putIfAbsent(entry.getKey(), entry.getValue());
         }
      }
      container.addHistory("associated with session " + getHashedSessionId(session));
   }

   /**
    * @return true if the client id is not null and its client has not logged out
    */
   public static boolean isValidClientId(String clientId) {
      if (clientId == null) {
         return false;
      }
      synchronized (_invalidClientIds) {
         return !_invalidClientIds.containsKey(clientId);
      }
   }

   /**
    * @return true if the session is associated with a client id that is no
    *    longer valid
    */
   public static boolean isAssociatedWithInvalidClientId(HttpSession session) {
      String clientId = getClientId(session);
      return clientId != null && !isValidClientId(clientId);
   }

   /**
    * @return true if the logout of the session's client has begun or ended
    */
   public static boolean isLogoutInitiated(HttpSession session) {
      String clientId = getClientId(session);
      if (clientId == null) {
         return false;
      }
      return isLoggingOut(clientId) || isLoggedOut(clientId);
   }

   /**
    * Marks the start of the client's logout.
    *
    * @return false if its logout had already begun
    * @throws SessionDataContainerMissingException if the client has no data
    */
   public static boolean markAsLoggingOut(String clientId) {
      DataContainer container = clientId == null ? null : _containerByClientId.get(clientId);
      if (container == null) {
         throw new SessionDataContainerMissingException(
               "No data for client " + getHashedClientId(clientId));
      }
      boolean marked = container._state.compareAndSet(ClientState.ACTIVE,
            ClientState.LOGGING_OUT);
      if (marked) {
         container.addHistory("logging out");
      }
      return marked;
   }

   /**
    * Marks the end of the client's logout: its data is dropped and its client
    * id becomes invalid.
    *
    * @return false if the client was not logging out
    */
   public static boolean markAsLoggedOut(String clientId) {
      DataContainer container = clientId == null ? null : _containerByClientId.get(clientId);
      if (container == null || !container._state.compareAndSet(ClientState.LOGGING_OUT,
            ClientState.LOGGED_OUT)) {
         return false;
      }
      container.addHistory("logged out");
      synchronized (_invalidClientIds) {
         _invalidClientIds.put(clientId, container.getHistory());
      }
      _containerByClientId.remove(clientId, container);
      return true;
   }

   /**
    * @return true if the client's logout has begun and not ended
    */
   public static boolean isLoggingOut(String clientId) {
      DataContainer container = clientId == null ? null : _containerByClientId.get(clientId);
      return container != null && container._state.get() == ClientState.LOGGING_OUT;
   }

   /**
    * @return true if the client has logged out
    */
   public static boolean isLoggedOut(String clientId) {
      return clientId != null && !isValidClientId(clientId);
   }

   /**
    * @param forget whether to drop the history of a logged-out client after
    *    reading it
    * @return what happened to the client id so far (creation, sessions,
    *    logout), or null if nothing is known
    */
   public static String getClientIdHistory(String clientId, boolean forget) {
      if (clientId == null) {
         return null;
      }
      DataContainer container = _containerByClientId.get(clientId);
      if (container != null) {
         return container.getHistory();
      }
      synchronized (_invalidClientIds) {
         return forget ? _invalidClientIds.remove(clientId) : _invalidClientIds.get(clientId);
      }
   }

   /**
    * @return true if the request carries the session index cookie of a live
    *    client that is not logging out
    */
   public static boolean isRequestWithValidSessionIndexCookie(HttpServletRequest request) {
      Cookie[] cookies = request == null ? null : request.getCookies();
      if (cookies == null) {
         return false;
      }
      for (Cookie cookie : cookies) {
         if (SESSION_INDEX_COOKIE_NAME.equals(cookie.getName())) {
            DataContainer container = _containerByClientId.get(cookie.getValue());
            return container != null && container._state.get() == ClientState.ACTIVE;
         }
      }
      return false;
   }

   // ------------------------------------------------------------------------
   // Ids for logs
   // ------------------------------------------------------------------------

   /**
    * @return a short hash of the id of the current thread's session, or null
    */
   public static String getHashedSessionId() {
      return getHashedSessionId(getHttpSession(false));
   }

   /**
    * @return a short hash of the session's id, or null for no session
    */
   public static String getHashedSessionId(HttpSession session) {
      if (session == null) {
         return null;
      }
      try {
         return hash(session.getId(), HASHED_ID_LENGTH);
      } catch (IllegalStateException e) {
         return null;
      }
   }

   /**
    * @return a short hash of the client id of the current thread's session, or null
    */
   public static String getHashedClientId() {
      return getHashedClientId(getHttpSession(false));
   }

   /**
    * @return a short hash of the client id of the session, or null
    */
   public static String getHashedClientId(HttpSession session) {
      try {
         return getHashedClientId(getClientId(session));
      } catch (SessionInvalidatedException e) {
         return null;
      }
   }

   /**
    * @return a short hash of the client id, or null for null
    */
   public static String getHashedClientId(String clientId) {
      return clientId == null ? null : hash(clientId, HASHED_ID_LENGTH);
   }

   /**
    * @return a short id of the request, the same on every call for one request
    */
   public static String getHashedRequestId(HttpServletRequest request) {
      if (request == null) {
         return null;
      }
      String requestId = (String) request.getAttribute(REQUEST_ID_ATTR);
      if (requestId == null) {
         requestId = hash(UUID.randomUUID().toString(), HASHED_REQUEST_ID_LENGTH);
         request.setAttribute(REQUEST_ID_ATTR, requestId);
      }
      return requestId;
   }

   /**
    * @return the hashed session and client ids of the current thread's
    *    session, for logs
    */
   public static String getSessionInfo() {
      return getSessionInfo(getHttpSession(false));
   }

   /**
    * @return the hashed session and client ids of the session, for logs
    */
   public static String getSessionInfo(HttpSession session) {
      return "session: " + getHashedSessionId(session) + ", client: "
            + getHashedClientId(session);
   }

   /**
    * Appends the separator and the address the request came from.
    */
   public static void appendRequestAddr(StringBuilder buffer, HttpServletRequest request,
         String separator) {
      if (request == null) {
         return;
      }
      buffer.append(separator).append("client address: ").append(request.getRemoteAddr());
      String forwardedFor = request.getHeader("X-Forwarded-For");
      if (forwardedFor != null) {
         buffer.append(" (forwarded for ").append(forwardedFor).append(')');
      }
   }

   /**
    * Logs the names of the session's attributes and of its data, at trace level.
    */
   public static void dumpSessionAttributeNames(HttpSession session) {
      if (session == null) {
         return;
      }
      List<String> names = new ArrayList<String>();
      for (Enumeration<String> e = session.getAttributeNames(); e.hasMoreElements();) {
         names.add(e.nextElement());
      }
      DataContainer container = getContainer(session, false, false);
      _logger.trace("Session " + getSessionInfo(session) + " attributes: " + names
            + ", data: " + (container == null ? Collections.emptySet()
                  : container._data.keySet()));
   }

   // ------------------------------------------------------------------------
   // Helpers
   // ------------------------------------------------------------------------

   private static HttpSession resolve(HttpSession session) {
      return session != null ? session : getHttpSession();
   }

   /**
    * @return the data container of the session's client, or of the session
    *    itself when it has no client id; null when there is none and it is
    *    not to be created, or not required to exist
    */
   private static DataContainer getContainer(HttpSession session, boolean create,
         boolean failIfMissing) {
      if (session == null) {
         if (failIfMissing) {
            throw new SessionDataContainerMissingException("No HTTP session.");
         }
         return null;
      }
      String clientId = getClientId(session);
      if (clientId != null) {
         DataContainer container = _containerByClientId.get(clientId);
         if (container == null && create && isValidClientId(clientId)) {
            // The session outlived its client's data, e.g. across a server restart.
            DataContainer newContainer = new DataContainer();
            container = _containerByClientId.putIfAbsent(clientId, newContainer);
            if (container == null) {
               container = newContainer;
               newContainer.addHistory("created again for session "
                     + getHashedSessionId(session));
            }
         }
         if (container == null && failIfMissing) {
            throw new SessionDataContainerMissingException(
                  "No data for client " + getHashedClientId(clientId));
         }
         return container;
      }
      synchronized (session) {
         DataContainer container = (DataContainer) getAttribute(session, SESSION_CONTAINER_ATTR);
         if (container == null && create) {
            container = new DataContainer();
            session.setAttribute(SESSION_CONTAINER_ATTR, container);
         }
         return container;
      }
   }

   private static DataContainer getClientContainer(String clientId) {
      DataContainer container = clientId == null ? null : _containerByClientId.get(clientId);
      if (container == null) {
         throw new SessionDataContainerMissingException(
               "No data for client " + getHashedClientId(clientId));
      }
      return container;
   }

   private static Object getAttribute(HttpSession session, String name) {
      try {
         return session.getAttribute(name);
      } catch (IllegalStateException e) {
         throw new SessionInvalidatedException("The HTTP session has been invalidated.", e);
      }
   }

   private static String hash(String value, int length) {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256")
               .digest(value.getBytes(StandardCharsets.UTF_8));
         return Base64.encodeBase64URLSafeString(digest).substring(0, length);
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   private enum ClientState {
      ACTIVE, LOGGING_OUT, LOGGED_OUT
   }

   /**
    * The data of a client (or of a session without a client id).
    */
   private static final class DataContainer {
      final ConcurrentMap<String, Object> _data = new ConcurrentHashMap<String, Object>();
      final ConcurrentMap<String, Object> _syncObjects = new ConcurrentHashMap<String, Object>();
      final CountDownLatch _monitor = new CountDownLatch(1);
      final AtomicReference<ClientState> _state =
            new AtomicReference<ClientState>(ClientState.ACTIVE);
      private final StringBuilder _history = new StringBuilder();

      Object get(String key) {
         Object value = _data.get(key);
         if (value instanceof ExpirableValue) {
            ExpirableValue expirable = (ExpirableValue) value;
            if (expirable.expiresAtMillis <= System.currentTimeMillis()) {
               _data.remove(key, value);
               return null;
            }
            return expirable.value;
         }
         return value;
      }

      void put(String key, Object value) {
         if (value == null) {
            _data.remove(key);
         } else {
            _data.put(key, value);
         }
      }

      Object putIfAbsent(String key, Object value) {
         Object old = get(key);
         if (old != null) {
            return old;
         }
         old = _data.putIfAbsent(key, value);
         return old instanceof ExpirableValue ? ((ExpirableValue) old).value : old;
      }

      Object remove(String key) {
         Object value = _data.remove(key);
         return value instanceof ExpirableValue ? ((ExpirableValue) value).value : value;
      }

      synchronized void addHistory(String event) {
         if (_history.length() > 0) {
            _history.append("; ");
         }
         _history.append(new java.util.Date()).append(' ').append(event);
      }

      synchronized String getHistory() {
         return _history.toString();
      }
   }

   private static final class ExpirableValue {
      final Object value;
      final long expiresAtMillis;

      ExpirableValue(Object value, long expiresAtMillis) {
         this.value = value;
         this.expiresAtMillis = expiresAtMillis;
      }
   }
}
