/*
 * Spring authentication provider and logout handler that runs login and logout across pluggable
 * AuthenticationHandlers and per-session listeners found in a ServiceRegistry. authenticate
 * decodes Base64 credentials, ends any login already on the session, and calls each handler with
 * its own context class loader. successfulAuthentication then marks the session logged in, runs
 * the handlers' post-login hooks and initSession, which runs UserSessionListeners in parallel on a
 * shared thread pool and waits up to a configurable timeout. A per-session CountDownLatch links
 * the phases: it is counted down when login work ends, and logout waits on it before notifying
 * listeners and handlers, marking the client logged out and invalidating the session.
 */
package com.vmware.vise.security;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.security.websso.WebssoAuthenticationToken;
import com.vmware.vise.util.ConversionUtil;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.concurrent.BlockingUtil;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.debug.TimeMonitor;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.service.ServiceListener;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.util.session.SessionDataContainerMissingException;
import com.vmware.vise.util.session.SessionUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsService;

public class DefaultAuthenticationProvider implements
            DefaultAuthenticationProviderInternal {

   private static final Log _logger = LogFactory.getLog(DefaultAuthenticationProvider.class);

   /**
    * Prefix put before the localized message when a login is refused because that session's logout
    * is still running.
    */
   private static final String GENERAL_FAULT = "generalFault=";

   /**
    * Three seconds in nanoseconds, passed to TimeMonitor after each login-phase listener call; it
    * only decides what is logged and never stops a listener.
    */
   private static final long LOGIN_TIME_THRESHOLD_FOR_USER_SESSION_LISTENERS = TimeUnit.SECONDS.toNanos(3);
   private static final long LOGOUT_TIME_THRESHOLD_FOR_USER_SESSION_LISTENERS = TimeUnit.SECONDS.toNanos(3);

   /**
    * Session data key set by successfulAuthentication; authenticate treats its presence as a
    * session that already finished a login.
    */
   private static final String ATTR_NAME_LOGGED_IN = "LOGGED_IN";

   private final UserDetailsService _userDetailsService;
   private final ServiceRegistry _serviceRegistry;
   /**
    * Cached handler array, where null means reload from the registry. It is volatile so that the
    * double-checked load in getAuthenticationHandlers publishes a fully built array.
    */
   private volatile AuthenticationHandler[] _authenticationHandlers;
   /**
    * Guards both the lazy reload and the resets done by the registry listeners.
    */
   private final Object _authenticationHandlersLockObj = new Object();
   /**
    * Milliseconds that invokeSessionListeners waits for all listeners of one phase, taken from
    * configuration or the two-minute default.
    */
   private final long _userSessionListenerTimeout;

   /**
    * Session data key under which login listener failures and any timeout fault are stored as an
    * unmodifiable list.
    */
   public static final String SESSION_ERROR_KEY = "sessionError";

   /**
    * (in milliseconds)
    */
   public static final String PROP_NAME__USER_SESSION_LISTENER_TIMEOUT = "UserSessionListener.timeout";
   public static final long DEFAULT_USER_SESSION_LISTENER_TIMEOUT_IN_MILLIS = 2 * 60 * 1000;
   // 2mins

   private static final ExecutorService _threadPool = ThreadPoolFactory.newQueingCachedThreadPool(300,
            new WorkerThreadFactory("session-init-pool"), 2, TimeUnit.MINUTES, 10, TimeUnit.MINUTES,
            QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS);

   /**
    * Chooses which listener callback runs, which time threshold is logged against, and whether a
    * timeout becomes a stored error.
    */
   private static enum Phase {
      LOGIN, LOGOUT
   }

   public DefaultAuthenticationProvider(final UserDetailsService userDetailsService, final ServiceRegistry serviceRegistry) {
      this(userDetailsService, serviceRegistry, null);
   }

   /**
    * The listener timeout is resolved once. An explicit cfgService wins, otherwise one is looked
    * up in the registry. PropertyUtil reads the property with the default as fallback, and with no
    * service at all the default applies.
    */
   public DefaultAuthenticationProvider(final UserDetailsService userDetailsService, final ServiceRegistry serviceRegistry,
            ConfigurationService cfgService) {
      this._userDetailsService = userDetailsService;
      this._serviceRegistry = serviceRegistry;
      if (cfgService == null && this._serviceRegistry != null) {
         cfgService = (ConfigurationService) this._serviceRegistry
                  .getService(ConfigurationService.class.getName());
      }
      if (cfgService != null) {
         this._userSessionListenerTimeout = PropertyUtil.getLongProperty(cfgService,
                  PROP_NAME__USER_SESSION_LISTENER_TIMEOUT,
                  DEFAULT_USER_SESSION_LISTENER_TIMEOUT_IN_MILLIS);
      } else {
         this._userSessionListenerTimeout = DEFAULT_USER_SESSION_LISTENER_TIMEOUT_IN_MILLIS;
      }
   }

   // Will register the service listeners
   public void initialize() {
      // Must be called after construction. Without these listeners the cache is never cleared, so
      // handlers added to or removed from the registry after the first lookup are never seen.
      registerServiceListeners();
   }

   public UserDetailsService getUserDetailsService() {
      return this._userDetailsService;
   }

   /**
    * The unsynchronized first read avoids locking on every login. The second check under the lock
    * keeps two threads from both querying the registry.
    */
   public AuthenticationHandler[] getAuthenticationHandlers() {
      if (_authenticationHandlers == null) {
         synchronized (_authenticationHandlersLockObj) {
            if (_authenticationHandlers == null) {
               _authenticationHandlers = _serviceRegistry
                        .getServices(AuthenticationHandler.class.getName()).toArray(
                                 new AuthenticationHandler[0]);
            }
         }
      }
      return _authenticationHandlers;
   }

   private void registerServiceListeners() {

      // Both callbacks only drop the cache instead of editing the array, so the next
      // getAuthenticationHandlers call reads the registry's current set.
      ServiceListener authHandlerListener = new ServiceListener() {
         @Override
         public void serviceRemoved(Object service) {
            synchronized (_authenticationHandlersLockObj) {
               _authenticationHandlers = null;
            }
         }
         @Override
         public void serviceAdded(Object service) {
            synchronized (_authenticationHandlersLockObj) {
               // the handlers are reloaded from the registry on next use
               _authenticationHandlers = null;
            }
         }
      };
      // Registered under the handler interface name, the same key that getAuthenticationHandlers
      // queries.
      _serviceRegistry.registerServiceListener(
               AuthenticationHandler.class.getName(), authHandlerListener);

   }

   /**
    * Implementation of the Spring authentication behavior
    *
    * @param authentication
    *           the authentication request object.
    *
    * @exception AuthenticationException
    *               if authentication fails.
    *
    */
   @Override
   public Authentication authenticate(Authentication authentication) throws AuthenticationException {

      try {
         // At trace level the caller's stack is logged as well, which shows which path started the
         // login.
         if (_logger.isTraceEnabled()) {
            String stackTrace = ExceptionUtil.getCurrentStackTrace();
            _logger.trace("authentication starting\n" + stackTrace);
         } else {
            _logger.info("authentication starting");
         }

         // Username/password tokens come back with the principal and password Base64-decoded,
         // unless remember-me or _ignoreEncoding is set; any other token type is returned
         // unchanged.
         Authentication typedAuthentication = decodeAuthToken(authentication);
         // The principal is cast to String for every token type. A non-String principal throws
         // ClassCastException, which the catch below wraps in DefaultAuthenticationException.
         String username = (String) typedAuthentication.getPrincipal();
         // Only the username/password path rejects an empty name. The check runs after decoding,
         // so a name whose Base64 decodes to no bytes also fails.
         if (typedAuthentication instanceof UsernamePasswordAuthenticationToken
                  && StringUtil.isNullOrEmpty(username)) {
            String message = SecurityUtil.getLocalizedString(
                     "error.invalidCredentials");
            throw new BadCredentialsException(message);
         }

         // First of all, check if it's an already logged session
         HttpSession session = getSession(typedAuthentication);
         // Checked before the session is touched: a login on a session whose logout is still
         // running is refused with a general fault instead of running alongside it.
         if (SessionUtil.isLogoutInitiated(session)) {
            //fail fast
            String key = SecurityUtil.getLocalizedString(
                     "error.cantLoginBecauseStillLoggingOut");
            String localError = GENERAL_FAULT + key;
            throw new DefaultAuthenticationException(localError, null);
         }
         if (session != null) {
            Object logged = SessionUtil.getData(ATTR_NAME_LOGGED_IN, session);
            // A login on a logged-in session ends that login first, as a logout does (its VC
            // sessions, its client and the HTTP session); the new login then runs in a new session.
            if (logged != null) {
               _logger.warn("Already logged in session, logging it out before the new login");
               // If logout returns early, for example because there is no client id, the
               // invalidate call below still discards the old session.
               logout(session);
               session.invalidate();
            }
         }
         // Handlers run in registry order and all must pass: the first one that throws aborts the
         // login, and the handlers after it are not called.
         for (AuthenticationHandler authenticationHandler : this.getAuthenticationHandlers()) {
            _logger.info("Authenticating user: " + username
                     + " using authentication handler: "
                     + authenticationHandler.toString());
            ClassLoader handlerLoader = authenticationHandler.getClass().getClassLoader();
            ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
            // Each handler runs with its own class loader as the context loader, so anything it
            // loads through the context loader resolves against its own classes. The finally
            // restores the caller's loader even when authentication throws.
            Thread.currentThread().setContextClassLoader(handlerLoader);
            try {
               authenticationHandler.authenticate(typedAuthentication);
            } finally {
               Thread.currentThread().setContextClassLoader(previousLoader);
            }
         }

         // The returned token keeps only the name: credentials and details are dropped. The
         // three-argument constructor marks it authenticated even though no authorities are given.
         if (typedAuthentication instanceof UsernamePasswordAuthenticationToken) {
            UsernamePasswordAuthenticationToken newPwAuthToken =
                     new UsernamePasswordAuthenticationToken(username, null, (Collection) null);
            return newPwAuthToken;
         }

         // Any token that is not a username/password token is taken to be a WebSSO token; a
         // different type fails this cast and is wrapped below. A fresh token for the same request
         // and response is returned, marked authenticated.
         WebssoAuthenticationToken ssoAuthToken =
               (WebssoAuthenticationToken) typedAuthentication;
         WebssoAuthenticationToken newSsoAuthToken =
            new WebssoAuthenticationToken(ssoAuthToken.getRequest(), ssoAuthToken.getResponse());
         newSsoAuthToken.setAuthenticated(true);
         return newSsoAuthToken;

      } catch (Exception e) {
         // Spring authentication failures pass through unchanged, so their own messages reach the
         // login. Anything else is logged and replaced by a generic localized error that keeps the
         // cause.
         if (e instanceof AuthenticationException) {
            throw (AuthenticationException) e;
         }
         String key = SecurityUtil.getLocalizedString(
                  "error.authenticateError");
         _logger.error("Unknown error during authentication", e);
         throw new DefaultAuthenticationException(key, e);
      }
   }

   /**
    * Requires details of type WebAuthenticationDetails, as set through the login filter; any other
    * details object fails the cast.
    */
   private HttpServletRequest getRequest(Authentication authentication) {
      WebAuthenticationDetails details = (WebAuthenticationDetails) authentication.getDetails();
      return details.getRequest();
   }

   /**
    * getSession() with no argument creates a session when none exists.
    */
   private HttpSession getSession(Authentication authentication) {
      return getRequest(authentication).getSession();
   }

   @Override
   public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
      // Spring logout-handler entry point. Because getSession() creates a session if needed, this
      // also runs for a request that had none.
      HttpSession httpSession = request.getSession();
      if (httpSession == null) {
         return;
      }
      logout(httpSession);
   }


   // doc in parent
   @Override
   public void logout(HttpSession httpSession) {
      // Declared outside the try so that the RuntimeException handler can name the session; it
      // stays null if the failure comes before it is read.
      String sessionInfo = null;
      if (httpSession == null) {
         throw new IllegalArgumentException("The session is null. Can't log out.");
      }

      try {
         // Logout runs as a sequence of stages with early exits. No client id, an invalid client
         // id, or a client that can't be marked as logging out each skip everything after.
         String clientId = SessionUtil.getClientId(httpSession);
         if (clientId == null) {
            _logger.warn("The session is not associated with a clientId. "
                     + "Will skip most of the logout procedure.");
            return;
         }

         String hashedSessionId = SessionUtil.getHashedSessionId(httpSession);
         sessionInfo = SessionUtil.getSessionInfo(httpSession);

         if (!SessionUtil.isValidClientId(clientId)) {
            String clientIdHistory = SessionUtil.getClientIdHistory(clientId, false);
            _logger.info("The clientId is not valid. Probably already logged out and destroyed. "
                     + "Skipping logout. ("
                     + sessionInfo
                     + ", "
                     + ((clientIdHistory != null) ? "history: " + clientIdHistory
                              : "no history data available") + ")");
            return;
         }
         _logger.info("Beginning logout for " + sessionInfo);
         // Only a caller for which markAsLoggingOut returns true goes on, so a second logout of
         // the same client stops here and the notifications below are not repeated.
         if (!SessionUtil.markAsLoggingOut(clientId)) {
            // The session is already being logged out or was logged out
            boolean isLoggingOut = SessionUtil.isLoggingOut(clientId);
            boolean isLoggedOut = SessionUtil.isLoggedOut(clientId);
            _logger.warn("Already logged out session: " + sessionInfo
                     + "\nFlags: loggingOut=" + isLoggingOut
                     + ", loggedOut=" + isLoggedOut
            );
            return;
         }

         // Wait for a running session initialization to complete
         CountDownLatch monitor = SessionUtil.getSessionMonitor(httpSession);
         // successfulAuthentication counts this latch down after initSession. Waiting up to 10 *
         // 1000 = 10000 ms keeps logout listeners from starting while login listeners are still
         // running; running out of time only logs a warning.
         final long waitTimeoutMillis = 10 * 1000;
         if (!BlockingUtil.await(monitor, waitTimeoutMillis, TimeUnit.MILLISECONDS)) {
            _logger.warn("The session initialization did not complete within the allotted "
                     + "timeout. Proceding with the logout anyway. This may cause some "
                     + "initialization-related errors to be printed in the log because the "
                     + "initialization may not be able to complete properly once "
                     + "we start logging out of the various services.");
         }

         if (_logger.isTraceEnabled()) {
            SessionUtil.dumpSessionAttributeNames(httpSession);
         }

         _logger.info("Will notify " + UserSessionListener.class.getSimpleName() + "s");
         // The list stored by initSession at login is reused, so the same listeners that got
         // sessionStarted now get sessionEnded even if the registry has changed since; null means
         // none were found. No locale is needed because sessionEnded takes none.
         @SuppressWarnings("unchecked")
         List<UserSessionListener> listeners =
                   (List<UserSessionListener>) SessionUtil.getData(
                            "USER_SESSION_LISTENERS", httpSession);
         invokeSessionListeners(httpSession, null, listeners, Phase.LOGOUT);

         _logger.info("Will notify " + ClientSessionEndListener.class.getSimpleName() + "s");
         // Unlike user session listeners, these are looked up fresh from the registry and called
         // one at a time on this thread.
         invokeClientSessionEndListeners(httpSession);

         _logger.info("Will invoke the " + AuthenticationHandler.class.getSimpleName() + "s");
         // Unlike login, an earlier handler's failure does not stop the later handlers from being
         // called.
         for (AuthenticationHandler authHandler : this.getAuthenticationHandlers()) {
            try {
               _logger.info("Logging out using authentication handler: "
                        + authHandler.toString());
               authHandler.logout(httpSession);
            } catch (Exception e) {
               // Keep going
               _logger.warn("Failed to logout using authentication handler: "
                        + authHandler.getClass().getCanonicalName(), e);
            }
         }

         // announce that the user is officially logged out
         SessionUtil.removeData("USER_SESSION_LISTENERS", httpSession);
         // A failed mark is only logged; invalidation and removal of the provider still follow.
         if (!SessionUtil.markAsLoggedOut(clientId)) {
            _logger.warn("Failed to mark the session as 'logged out'");
         }

         SessionListener.invalidate(clientId, httpSession, hashedSessionId);

         // clean up the auth provider
         Utils.removeAuthenticationProvider(httpSession);

         _logger.info("Completed logout for " + sessionInfo);
      } catch (SessionDataContainerMissingException e) {
         _logger.warn("clientId already missing. Skipping logout.", e);
      } catch (RuntimeException e) {
         // Any other runtime failure is logged with whatever session info was gathered and then
         // rethrown, so the remaining stages are skipped.
         _logger.error("logout failed for " + sessionInfo, e);
         throw e;
      }
   }

   // doc in parent
   @Override
   public boolean supports(Class<?> authentication) {
      // Spring's provider dispatch only passes tokens of this class or its subclasses to
      // authenticate.
      return UsernamePasswordAuthenticationToken.class
               .isAssignableFrom(authentication);
   }

   /**
    * Will be run when user successfully authenticates
    */
   public void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) {
      HttpSession session = request.getSession();
      String sessionInfo = SessionUtil.getSessionInfo(session);
      if (_logger.isTraceEnabled()) {
         String stackTrace = ExceptionUtil.getCurrentStackTrace();
         _logger.info("Successful authentication handler running for " + sessionInfo + "\n" + stackTrace);
      } else {
         _logger.info("Successful authentication handler running for " + sessionInfo);
      }

      // setDataIfAbsent makes this a once-per-session step: a second success on the same session
      // finds the old TRUE and returns before handlers or listeners run again.
      Object oldValue = SessionUtil.setDataIfAbsent(ATTR_NAME_LOGGED_IN,
               Boolean.TRUE, session);
      if (oldValue != null) {
         _logger.warn("Already logged in session: " + sessionInfo);
         return;
      }

      // The latch is counted down in the finally even if initSession throws, so a logout waiting
      // on it is released as soon as the login work ends.
      CountDownLatch monitor = SessionUtil.getSessionMonitor(request.getSession());
      _logger.info("Starting authhandlers for " + sessionInfo);

      try {
         // Unlike authenticate, handler errors here are only logged; every handler still runs and
         // initSession still follows.
         for (AuthenticationHandler authenticationHandler : this.getAuthenticationHandlers()) {
            try {
               authenticationHandler.successfulAuthentication(request,
                        response, authResult);
            } catch (Exception e) {
               _logger.error("Error while running auth handler: " + sessionInfo, e);
            }
         }
         _logger.info("Running initSession for " + sessionInfo);
         initSession(request);
      } finally {
         monitor.countDown();
      }
   }

   /**
    * Returns a new token with the username and password Base64-decoded and the original details
    * copied onto it. For example, the posted name "dXNlcg==" becomes "user".
    */
   private Authentication decodeAuthToken(Authentication orig) {
      if (!(orig instanceof UsernamePasswordAuthenticationToken)) {
         return orig;
      }

      WebAuthenticationDetails details = (WebAuthenticationDetails) orig.getDetails();
      String rememberMe = details.getParameter("_remember_me");
      // remember me attempts are not decoded
      if (Boolean.parseBoolean(rememberMe)) {
         return orig;
      }

      String ignoreEncoding = details.getParameter("_ignoreEncoding");
      // parseBoolean returns true only for "true" in any case, so an absent parameter means the
      // credentials are decoded.
      if (Boolean.parseBoolean(ignoreEncoding)) {
         return orig;
      }

      String username = (String) orig.getPrincipal();
      if (!StringUtil.isNullOrEmpty(username)) {
         // Base64 text is ASCII, so the default charset used by getBytes does not change it; the
         // decoded bytes are read as UTF-8, which every Java platform supports.
         byte[] usernameBytes = username.getBytes();
         byte[] decodedUsername = Base64.decodeBase64(usernameBytes);
         try {
            username = new String(decodedUsername, "UTF-8");
         } catch (UnsupportedEncodingException e) {
            _logger.error("Error decoding bytes to unicode ", e);
         }
      }

      // Null credentials stay null. The two-argument constructor leaves the new token
      // unauthenticated, which is what the handlers then receive.
      char[] password = decodePassword(orig.getCredentials());

      UsernamePasswordAuthenticationToken newAuth =
               new UsernamePasswordAuthenticationToken(username, password);
      newAuth.setDetails(orig.getDetails());
      return newAuth;
   }

   /**
    * Base64-decodes the given password into UTF-8 characters.
    */
   private char[] decodePassword(Object encodedPasswordObj) {
      if (encodedPasswordObj == null) {
         return null;
      }

      // String, byte[] and char[] inputs are all turned into the Base64 text bytes, using the
      // platform default charset for the text forms; any other type is refused as bad credentials.
      final Charset defaultEncoding = Charset.defaultCharset();

      final byte[] encodedPassword;
      // Turns password into bytes
      if (encodedPasswordObj instanceof String) {
         String encodedPasswordStr = (String) encodedPasswordObj;
         // An empty string returns the shared empty array without decoding.
         if ("".equals(encodedPasswordStr)) {
            return StringUtil.EMPTY_CHAR_ARR;
         }
         // Using the default charset
         encodedPassword = encodedPasswordStr.getBytes(defaultEncoding);
      } else if (encodedPasswordObj instanceof byte[]) {
         encodedPassword = (byte[]) encodedPasswordObj;
      } else if (encodedPasswordObj instanceof char[]) {
         char[] encodedPasswordChars = (char[]) encodedPasswordObj;
         encodedPassword = ConversionUtil.chars2bytes(encodedPasswordChars, defaultEncoding);
      } else {
         throw new BadCredentialsException("Unsupported password type: "
                  + encodedPasswordObj.getClass().getCanonicalName());
      }

      // After decoding the password, the charset will always be UTF-8
      final Charset utf8Charset = StringUtil.CHARSET_UTF8;

      // note: we currently do not validate whether the decode fails
      byte[] passwordBytes = Base64.decodeBase64(encodedPassword);
      // The decoded bytes are read as UTF-8 characters; for example, "cGFzcw==" gives the chars of
      // "pass".
      return ConversionUtil.bytes2chars(passwordBytes, utf8Charset);
   }

   /**
    * Calls sessionEnded(clientId) on each registered ClientSessionEndListener in turn. A registry
    * error skips all of them, null entries are skipped, and one listener's exception does not stop
    * the next; each call is timed against the three-second logout threshold.
    */
   private void invokeClientSessionEndListeners(HttpSession httpSession) {

      List<ClientSessionEndListener> endSessionListeners = null;
      try {
         endSessionListeners = (List) _serviceRegistry
                  .getServices(ClientSessionEndListener.class.getName());
      } catch (Exception ex) {
         _logger.error("Error when getting implementers of ClientSessionEndListener interface",
                  ex);
         return;
      }

      if (endSessionListeners == null) {
         _logger.info("No ClientSessionEndListener found.");
         return;
      }

      TimeMonitor timeMonitor = new TimeMonitor();
      // Read once for all listeners; logout has already checked that it is present and valid.
      String clientId = SessionUtil.getClientId(httpSession);
      for (ClientSessionEndListener listener : endSessionListeners) {
         if (listener == null) {
            continue;
         }

         try {
            if (_logger.isDebugEnabled()) {
               _logger.debug("Invoking sessionEnded on " + listener);
            }
            timeMonitor.init();
            listener.sessionEnded(clientId);
         } catch (Exception e) {
            _logger.error("Error ending session: ", e);
         } finally {
            timeMonitor.logTimeIfExceeding(LOGOUT_TIME_THRESHOLD_FOR_USER_SESSION_LISTENERS,
                     "DefaultAuthenticationProvider.logout",
                     ClientSessionEndListener.class,
                     listener);
         }
      }
   }

   /**
    * Last step of successfulAuthentication. It stores this provider and the listener list in the
    * session, then runs each listener's sessionStarted with the request locale and waits for them.
    */
   private void initSession(HttpServletRequest request) {

      HttpSession httpSession = request.getSession();
      String sessionInfo = SessionUtil.getSessionInfo(httpSession);

      _logger.info("Initializing Session: " + sessionInfo);

      _logger.debug("Setting authentication provider for " + sessionInfo);
      // Logout removes it again through Utils.removeAuthenticationProvider.
      Utils.setAuthenticationProvider(this, httpSession);
      _logger.debug("Authentication provder set for session " + sessionInfo);

      List<UserSessionListener> listeners = getSessionListeners(request);
      int listenersCount = 0;
      if (listeners != null) {
         listenersCount = listeners.size();
      }
      _logger.debug("Found " + listenersCount + " sessionlisteners for " + sessionInfo);
      _logger.debug("Setting session listeners for " + sessionInfo);
      // Stored even when null, under the key that logout reads, so that the same listeners later
      // receive sessionEnded.
      SessionUtil.setData("USER_SESSION_LISTENERS", listeners, httpSession);
      _logger.debug("Session listeners set for " + sessionInfo);

      if (listeners == null) {
         _logger.debug("Listeners null, setting SESSION_INITIALIZED_KEY true for " + sessionInfo);
         // Nothing to be done
         return;
      }

      Locale locale = ResourceUtil.getLocale(request);

      invokeSessionListeners(httpSession, locale, listeners, Phase.LOGIN);
      _logger.info("Session initialization complete for " + sessionInfo);
   }

   @SuppressWarnings("unchecked")
   private List<UserSessionListener> getSessionListeners(
            HttpServletRequest request) {

      HttpSession session = request.getSession();
      String sessionInfo = SessionUtil.getSessionInfo(session);
      _logger.info("Retrieving session listeners for " + sessionInfo);

      String contextPath = request.getContextPath();
      if (contextPath.startsWith("/")) {
         contextPath = contextPath.substring(1);
      }
      _logger.debug("Context path: " + contextPath);

      List<UserSessionListener> listeners = null;
      // Listeners come from the registry, not from this request. A registry failure returns null,
      // which initSession treats as having no listeners.
      try {
         listeners = (List<UserSessionListener>) (List) _serviceRegistry
                  .getServices(UserSessionListener.class.getName());
      } catch (Exception e) {
         _logger.error("Error when getting implementers of UserSessionListener interface", e);
         return null;
      }

      return listeners;
   }

   /**
    * Runs every listener of the phase in parallel on the shared pool and blocks until all finish
    * or the configured timeout passes. Failures never propagate to the caller; at login they are
    * collected into the session.
    */
   private void invokeSessionListeners(HttpSession session, Locale locale, List<UserSessionListener> listeners, final Phase phase) {
      if (_logger.isDebugEnabled()) {
         String sessionInfo = SessionUtil.getSessionInfo(session);
         _logger.debug("Invoking session listeners for " + sessionInfo);
      } else {
         _logger.info("Invoking session listeners");
      }

      if (listeners == null || listeners.isEmpty()) {
         _logger.info("There are no registered listeners.");
         return;
      }

      final HttpSessionEvent event = new HttpSessionEvent(session);

      final Locale localeFinal = locale;
      // One count per listener. Each task counts down in its finally, so a task that throws is
      // still counted.
      final CountDownLatch workerDone = new CountDownLatch(listeners.size());

      final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();

      // To Maintain the Thread Context of calling thread
      final SessionUtil.ThreadContext threadContext = SessionUtil.getThreadContext();

      // list of remaining listeners, for reporting to the logs in case of timeout
      final List<UserSessionListener> remainingListeners =
            Collections.synchronizedList(new ArrayList<UserSessionListener>(listeners.size()));

      for (final UserSessionListener listener : listeners) {
         Runnable task = new Runnable() {

            @Override
            public void run() {
               TimeMonitor monitor = new TimeMonitor();
               try {
                  // Each task installs the context captured on the calling thread and clears it in
                  // finally, so a reused pool thread does not keep it for its next task.
                  SessionUtil.setThreadContext(threadContext);
                  monitor.init();

                  if (phase == Phase.LOGIN) {
                     listener.sessionStarted(event, localeFinal);
                  } else if (phase == Phase.LOGOUT) {
                     listener.sessionEnded(event);
                  } else {
                     throw new IllegalStateException("Unsupported phase: " + phase);
                  }
               } catch (Throwable ex) {
                  // Catch error so that a failing listener does not stop the others
                  StringBuilder userMsg = new StringBuilder();
                  userMsg.append(UserSessionListener.class.getSimpleName());
                  userMsg.append(" ");
                  userMsg.append(listener.toString());
                  userMsg.append(" failed.");

                  _logger.error(userMsg.toString(), ex);
                  // Throwable is caught here, so a listener's Error is recorded as a failure like
                  // any exception.
                  errors.add(ex);
               } finally {
                  if (phase == Phase.LOGIN) {
                      monitor.logTimeIfExceeding(LOGIN_TIME_THRESHOLD_FOR_USER_SESSION_LISTENERS,
                                "DefaultAuthenticationProvider.invokeSessionListeners(login)",
                                UserSessionListener.class,
                                listener);
                  } else {
                      monitor.logTimeIfExceeding(LOGOUT_TIME_THRESHOLD_FOR_USER_SESSION_LISTENERS,
                                "DefaultAuthenticationProvider.invokeSessionListeners(logout)",
                                UserSessionListener.class,
                                listener);
                  }
                  SessionUtil.setThreadContext(null);
                  // Removed before counting down, so once the latch opens none of the finished
                  // listeners are still listed.
                  remainingListeners.remove(listener);
                  workerDone.countDown();
               }
            }
         };

         // Added before submit so that a fast task cannot try to remove its listener before it has
         // been listed.
         remainingListeners.add(listener);
         // The pool is static, so the listeners of all sessions share it.
         _threadPool.submit(task);
      }

      // Waits up to _userSessionListenerTimeout ms, 120000 by default. Tasks still running after
      // that are not cancelled and keep running in the background.
      boolean completedBeforeTimeout = BlockingUtil.await(workerDone, _userSessionListenerTimeout,
               TimeUnit.MILLISECONDS);

      if (!completedBeforeTimeout) {
         // An interrupted wait is logged the same way for both phases and, unlike a login timeout,
         // adds no error.
         if (Thread.currentThread().isInterrupted()) {
            _logger.warn(phase + ": Thread interruption occurred while waiting "
                     + "for the UserSessionListeners to complete. "
                     + "Listeners that haven't finished: "
                     + remainingListeners.toString());
         } else if (phase == Phase.LOGOUT) {
            _logger.warn(phase + ": Some UserSessionListeners did not complete "
                     + "on time. Will not wait for them any longer. "
                     + "Listeners that haven't finished: "
                     + remainingListeners.toString());
         } else if (phase == Phase.LOGIN) {
            _logger.warn(phase + ": Some UserSessionListeners did not complete "
                     + "on time. Will not wait for them any longer. "
                     + "Listeners that haven't finished: "
                     + remainingListeners.toString());
            // Only a login timeout becomes an error the user can see: a MethodFault with a
            // localized message is added to the listener failures.
            String errorMessage = SecurityUtil.getLocalizedString(
                     "error.someUserSessionListenersTimedOutDuringLogin");
            errors.add(new MethodFault(errorMessage));
         }
      }

      // Logout errors are only logged. At login the stored list is an unmodifiable view of the
      // same CopyOnWriteArrayList, so failures from timed-out tasks that finish later still appear
      // in it.
      if (phase == Phase.LOGIN && !errors.isEmpty()) {
         // Login is not prevented; the errors are stored in the session.
         List<Throwable> allErrors = Collections.unmodifiableList(errors);
         SessionUtil.setData(SESSION_ERROR_KEY, allErrors, session);
      }

      if (_logger.isDebugEnabled()) {
         String sessionInfo = SessionUtil.getSessionInfo(session);
         _logger.debug("Invoke session listeners complete " + sessionInfo);
      }
   }
}
