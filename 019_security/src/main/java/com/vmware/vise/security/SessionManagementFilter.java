package com.vmware.vise.security;

import com.vmware.vise.util.BuildProperties;
import com.vmware.vise.util.session.SessionUtil;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * A filter for handling session related tasks including association of session
 * with client ID, cross site request forgery protection,
 * and HTTP strict transport security.
 */
public class SessionManagementFilter extends OncePerRequestFilter {
   private static final Log _logger = LogFactory
         .getLog(SessionManagementFilter.class);

   private static final String HSTS_HEADER_NAME = "Strict-Transport-Security";
   /**
    * The value goes straight into the "max-age" directive. 31536000 is 365 × 86400. There is no
    * range check, so a zero or negative value set later is sent unchanged.
    */
   private static final long  HSTS_DEFAULT_MAX_AGE_SECONDS = 31536000L; // 365 days

   /**
    * Whether this build is an h5 client; when it is not, only requests for
    * ".html" resources are handled by this filter.
    */
   private final boolean _isH5Client = BuildProperties.isH5Client();

   /**
    * When enabled, the header is added only to secure requests, and in h5 builds only to ".html"
    * requests.
    */
   private boolean _hstsEnabled = false;
   private long _hstsMaxAgeSeconds = HSTS_DEFAULT_MAX_AGE_SECONDS;
   private boolean _hstsIncludeSubdomains = true;

   /**
    * The check also needs an h5 build and a client ID already stored in the session.
    */
   private boolean _xsrfProtectionEnabled = false;
   private String _xsrfCookieName = BuildProperties.getXsrfCookieName();
   private String _xsrfHeaderName = BuildProperties.getXsrfHeaderName();

   public SessionManagementFilter() {
   }

   /**
    * HSTS is off by default.
    */
   public void setHstsEnabled(boolean isEnabled) {
      this._hstsEnabled = isEnabled;
   }

   public void setHstsMaxAgeSeconds(long maxAgeSeconds) {
      this._hstsMaxAgeSeconds = maxAgeSeconds;
   }

   /**
    * Subdomain inclusion is on by default.
    */
   public void setHstsIncludeSubdomains(boolean includeSubdomains) {
      this._hstsIncludeSubdomains = includeSubdomains;
   }

   public void setXsrfProtectionEnabled(boolean isEnabled){
      this._xsrfProtectionEnabled = isEnabled;
   }

   public void setXsrfCookieName(String cookieName){
      this._xsrfCookieName = cookieName;
   }

   public void setXsrfHeaderName(String headerName){
      this._xsrfHeaderName = headerName;
   }

   @Override
   protected void doFilterInternal(HttpServletRequest request,
         HttpServletResponse response, FilterChain chain)
               throws ServletException, IOException {
      try {
         // set request in SessionUtil
         SessionUtil.setHttpRequest(request);
         final String requestURI = request.getRequestURI();

         // unless this is an h5 client, only ".html" requests are handled here
         if (!_isH5Client && !requestURI.endsWith(".html")) {
            // all other requests are passed on unchanged
            chain.doFilter(request, response);
            return;
         }

         // the order in which the appropriate methods are called does matter;
         // make sure not to modify the order unless you know what you're doing

         if (_hstsEnabled && request.isSecure()) {
            // With the defaults this produces "max-age=31536000; includeSubDomains".
            String hstsHeaderValue =
                  String.format("max-age=%d", _hstsMaxAgeSeconds);
            if (_hstsIncludeSubdomains) {
               hstsHeaderValue = hstsHeaderValue + "; includeSubDomains";
            }
            response.setHeader(HSTS_HEADER_NAME, hstsHeaderValue);
         }

         // HSTS is set before this check, so rejected responses still carry the header.
         if (!authenticateWebClientSession(request, response)) {
            // authentication has failed; do not continue with the filter chain
           return;
         }

         chain.doFilter(request, response);
      } finally {
         // Runs even on early return or an exception from the chain, so a pooled thread never
         // keeps a finished request.
         SessionUtil.setHttpRequest(null);
      }
   }

   /**
    * Checks the session of the request: rejects sessions whose logout has
    * been initiated, associates the session with the client ID given in the
    * request and rejects sessions associated with an invalid client ID.
    * <p>
    * During xsrf protection, we check the synchronizer token (stored
    * server-side) against the synchronizer token header (originating from the
    * client) for POST, PUT and DELETE requests and reject movement to further
    * filters if they do not match.
    *
    * @return false if authentication fails; authentication fails if the
    *        session has been logged out, if the clientId is invalid or if the
    *        synchronizer token does not match
    */
   private boolean authenticateWebClientSession(
         HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
      final String requestURI = httpRequest.getRequestURI();
      // An existing session is looked up first. A newly created one cannot have started logout, so
      // that check is skipped.
      HttpSession session = httpRequest.getSession(false);
      if (session == null) {
         session = httpRequest.getSession(true);
      } else {
         if (SessionUtil.isLogoutInitiated(session)) {
            _logger.error("An attempt was made to access a logged-out "
                  + "session (" + SessionUtil.getSessionInfo() + "), returning "
                  + "HTTP status code " + HttpServletResponse.SC_UNAUTHORIZED
                  + " to this request: " + requestURI);
            httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
         }
      }

      // When this parameter is absent, no client ID association or validity check happens at all.
      final String clientIdFromParam =
            httpRequest.getParameter("webClientSessionId");
      final String clientIdFromSession = SessionUtil.getClientId(session);

      if (clientIdFromParam != null) {
         // Association is attempted only when the ID differs. A matching ID is instead checked
         // against the invalid-client-ID state.
         if (!clientIdFromParam.equals(clientIdFromSession)) {
            // associating fails with IllegalArgumentException if the clientId
            // is invalid
            try {
               SessionUtil.associateSessionWithClientId(session, clientIdFromParam);
            } catch (IllegalArgumentException e) {
               _logger.warn("The clientId is invalid. This is probably because "
                     + "a different session associated with the clientId has "
                     + "expired or logged out.");
               httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
               return false;
            }
         } else {
            if (SessionUtil.isAssociatedWithInvalidClientId(session)) {
               _logger.error("An attempt was made to access a session "
                     + "associated with an invalid clientId. (" +
                     SessionUtil.getSessionInfo() + "), returning HTTP status " +
                     "code " + HttpServletResponse.SC_UNAUTHORIZED + " to this " +
                     "request: " + requestURI);
               httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
               return false;
            }
         }
      }

      // The client ID was read before any association above. On the request that first associates
      // it, the value is still null or the previous ID, so no token is issued or checked yet.
      if (_isH5Client && _xsrfProtectionEnabled && clientIdFromSession != null){
         final String expectedSyncToken = (String) SessionUtil.getData(
               _xsrfCookieName, clientIdFromSession);

         // The request that issues the token is never verified, even when it is a POST, PUT or
         // DELETE.
         if (expectedSyncToken == null) {
            // Synchronizer token is created and stored in a cookie;
            // the cookie is session based and therefore should be deleted
            // when the browser session ends
            final String newSyncToken = UUID.randomUUID().toString();
            SessionUtil.setData(_xsrfCookieName, newSyncToken, clientIdFromSession);
            Cookie cookie = new Cookie(_xsrfCookieName, newSyncToken);
            // A negative max age makes this a browser-session cookie.
            cookie.setMaxAge(-1);

            // only allow sending cookie through https to prevent
            // man-in-the-middle attacks
            cookie.setSecure(true);

            httpResponse.addCookie(cookie);
         } else {
            String method = httpRequest.getMethod();
            // Methods other than POST, PUT and DELETE, including GET, pass without a token.
            if (method.equalsIgnoreCase(RequestMethod.POST.toString()) ||
                  method.equalsIgnoreCase(RequestMethod.PUT.toString()) ||
                  method.equalsIgnoreCase(RequestMethod.DELETE.toString())) {
               final String syncTokenFromClient = 
                     httpRequest.getHeader(_xsrfHeaderName);
               // Case-sensitive exact match against the stored token. A missing header is treated
               // as a mismatch.
               if (syncTokenFromClient == null || !expectedSyncToken.equals(syncTokenFromClient)) {
                  _logger.error("An attempt was made to access a session "
                        + "with an invalid synchronizer token. ("
                        + SessionUtil.getSessionInfo() + "), returning HTTP "
                        + "status code " + HttpServletResponse.SC_UNAUTHORIZED
                        + " to this request: " + requestURI);
                  // Only the status is set and the chain is not called, so the response body stays
                  // empty.
                  httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                  return false;
               }
            }
         }
      }
      
      return true;
   }
}
