package com.vmware.vise.security;

import com.vmware.vise.util.BuildProperties;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.common.Environment;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.session.SessionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpMethod;

/**
 * Filter that handles client identifiers for servlet requests.
 */
public class SessionManagementFilter implements Filter {

   // Logger used for all log messages
   private static final Log _logger = LogFactory.getLog(SessionManagementFilter.class);

   // Logger used for opId operations related log messages
   private static final Log _opIdLogger = LogUtil.getOpIdLogger();

   private static final String HSTS_HEADER_NAME = "Strict-Transport-Security";

   private static final long HSTS_DEFAULT_MAX_AGE_SECONDS = 30758400L;

   private static final String X_FRAME_OPTIONS_HEADER_NAME = "X-Frame-Options";

   // Log warning if more than 30 seconds spent in request
   // processing.
   private static final long REQUEST_PROCESSING_TIME_THRESHOLD = TimeUnit.SECONDS.toNanos(30L);

   /**
    * Filter parameters defining the SessionManagementFilter behavior.
    */
   private enum Parameter
   {
      /**
       * parameter controlling the xsrf protection filter behavior
       */
      XSRF_PROTECTION_ENABLED("xsrfProtectionEnabled"),

      /**
       * parameter controlling the xsrf cookie name
       */
      XSRF_COOKIE_NAME("xsrfCookieName"),

      /**
       * parameter controlling the xsrf header name
       */
      XSRF_HEADER_NAME("xsrfHeaderName"),

      /**
       * parameter controlling the HSTS behavior
       */
      HSTS_ENABLED("hstsEnabled"),
      HSTS_INCLUDE_SUBDOMAINS("hstsIncludeSubdomains"),
      HSTS_MAX_AGE_SECONDS("hstsMaxAgeSeconds"),

      /**
       * parameter controlling the add/not add of X-Frame-Options header
       */
      X_FRAME_OPTIONS_ENABLED("xFrameOptionsEnabled"),

      /**
       * parameter controlling the login check
       */
      AUTHENTICATION_PROTECTION_ENABLED("authenticationProtectionEnabled");

      private final String _parameterName;

      private Parameter(String parameterName) {
         _parameterName = parameterName;
      }

      public String getName() {
         return _parameterName;
      }
   }

   private final boolean _isH5Client;
   private boolean _hstsEnabled;
   private long _hstsMaxAgeSeconds;
   private boolean _hstsIncludeSubdomains;
   private boolean _xsrfProtectionEnabled;
   private String _xsrfCookieName;
   private String _xsrfHeaderName;
   private boolean _xFrameOptionsEnabled;

   private static final boolean AUTHENTICATION_PROTECTION_DEFAULT_VALUE;
   private boolean _authenticationProtectionEnabled = AUTHENTICATION_PROTECTION_DEFAULT_VALUE;

   static {
      // load cli configurable properties.
      File propertyFile = new File(Environment.clientAppDataFolder() + Environment.fileSeparator()
            + "webclient.properties");
      Properties configurableProps = new Properties();

      FileInputStream in = null;
      try {
         in = new FileInputStream(propertyFile);
         configurableProps.load(in);
      } catch (FileNotFoundException  fnfe) {
         _logger.warn("Could not find properties file with filename " + propertyFile.getName());
      } catch (Exception e) {
         _logger.warn("Unhandled exception loading properties file " + propertyFile.getName());
      } finally {
         StreamUtil.close(in);
      }

      // the default value is true unless the following property is supplied with false.
      AUTHENTICATION_PROTECTION_DEFAULT_VALUE =
            !"false".equalsIgnoreCase(configurableProps.getProperty("smf.authenticationProtection.defaultValue"));
   }

   /**
    * Constructor.
    */
   public SessionManagementFilter() {
      _isH5Client = BuildProperties.isH5Client();
   }

   /**
    * Gets the value of the init parameter. If the init parameter is missing the default value is used.
    */
   private String getInitParameter(FilterConfig filterConfig, Parameter param, Object defaultValue) {
      String initParameterValue = filterConfig.getInitParameter(param.getName());

      return initParameterValue == null ? String.valueOf(defaultValue) : initParameterValue;
   }

   //
   // Filter callbacks
   //

   @Override
   public void init(FilterConfig filterConfig) throws ServletException {
      _hstsEnabled = Boolean.parseBoolean(getInitParameter(filterConfig, Parameter.HSTS_ENABLED, false));
      _hstsIncludeSubdomains = Boolean.parseBoolean(getInitParameter(filterConfig,
                                                                     Parameter.HSTS_INCLUDE_SUBDOMAINS, true));
      _hstsMaxAgeSeconds = Long.parseLong(getInitParameter(filterConfig,
                                                           Parameter.HSTS_MAX_AGE_SECONDS,
                                                           HSTS_DEFAULT_MAX_AGE_SECONDS));
      _xsrfCookieName = getInitParameter(filterConfig, Parameter.XSRF_COOKIE_NAME, BuildProperties.getXsrfCookieName());
      _xsrfHeaderName = getInitParameter(filterConfig, Parameter.XSRF_HEADER_NAME, BuildProperties.getXsrfHeaderName());
      _xsrfProtectionEnabled =
            Boolean.parseBoolean(getInitParameter(filterConfig, Parameter.XSRF_PROTECTION_ENABLED, false));
      _xFrameOptionsEnabled =
            Boolean.parseBoolean(getInitParameter(filterConfig, Parameter.X_FRAME_OPTIONS_ENABLED, false));
      _authenticationProtectionEnabled =
            Boolean.parseBoolean(getInitParameter(filterConfig, Parameter.AUTHENTICATION_PROTECTION_ENABLED,
                                              AUTHENTICATION_PROTECTION_DEFAULT_VALUE));
   }

   @Override
   public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
         throws IOException, ServletException {

      if (!(servletRequest instanceof HttpServletRequest) || !(servletResponse instanceof HttpServletResponse)) {
         chain.doFilter(servletRequest, servletResponse);
         return;
      }
      HttpServletRequest request = (HttpServletRequest) servletRequest;
      HttpServletResponse response = (HttpServletResponse) servletResponse;

      //Generate opId for request if not provided
      OpIdUtil.getOrGenerateOpIdPrefix(request);

      // Process request via filter chain
      final long startNanos = System.nanoTime();
      Exception processingException = null;
      try {
         // Add request to the current thread
         SessionUtil.setHttpRequest(request);

         addHstsHeader(request, response);
         String uri = request.getRequestURI();
         // For the H5 server we expose the index.html file and add the client identifier cookie
         // only to it. For all other requests we require to have already established client id cookie otherwise
         // we do not allow the request to be accomplished.
         if (_authenticationProtectionEnabled && !isSessionAuthenticated(request.getSession()) &&
            !SessionUtil.isRequestWithValidSessionIndexCookie(request)) {
               _logger.warn("Rejecting request for URI: " + uri + " without a valid client id!");
               response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
               return;
            }
         if (_isH5Client || uri.endsWith(".html")) {
            HttpSession session = request.getSession(true);
            String clientId = extractClientId(request);
            // If we can extract the client id, then it should either match the one associated with
            // the HTTP session or it should represent a valid client id that we can associate with the HTTP session
            // in case of accessing different H5 app through the different tabs of the browser.
            if (clientId != null) {
               if (!isClientIdValid(clientId, session) || !isSessionAuthenticated(session)) {
                  response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                  return;
               }
            }
            clientId = SessionUtil.getClientId(session);
            // Check for XSRF token if XSRF protection is enabled.
            if (_xsrfProtectionEnabled && clientId != null) {
               // Ensure there exists a valid XSRF token that is set by the server
               // and sent back by the client with each REST API request.
               // The XSRF token is associated with the client id.
               String xsrfToken = (String) SessionUtil.getData(_xsrfCookieName, clientId);
               if (xsrfToken == null) {
                  Cookie xsrfCookie = createXsrfCookie();
                  SessionUtil.setData(_xsrfCookieName, xsrfCookie.getValue(), clientId);
                  response.addCookie(xsrfCookie);
               } else {
                  // If such token exists, validate it and reject the current request if the XSRF tokens don't match.
                  if (!isRequestXsrfTokenValid(request, xsrfToken)) {
                     response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                     return;
                  }
               }
            }
            if (_xFrameOptionsEnabled) {
               response.setHeader(X_FRAME_OPTIONS_HEADER_NAME, "deny");
            }
         }
         chain.doFilter(request, response);
      } catch (Exception e) {
         processingException = e;
         // Rethrow exception
         throw e;
      } finally {
         // Remove request from thread local
         SessionUtil.setHttpRequest(null);

         logWarningIfNecessary(request, System.nanoTime() - startNanos,
                               REQUEST_PROCESSING_TIME_THRESHOLD, processingException);
      }
   }

   @Override
   public void destroy() {
      // Nothing to do
   }

   //
   // Implementation methods
   //

   /**
    * Adds the Strict-Transport-Security header if configured and requesting over
    * https.
    */
   private void addHstsHeader(HttpServletRequest request, HttpServletResponse response) {
      if (_hstsEnabled && request.isSecure()) {
         String headerVal = String.format("max-age=%d", _hstsMaxAgeSeconds);
         if (_hstsIncludeSubdomains) {
            headerVal += "; includeSubDomains";
         }
         response.setHeader(HSTS_HEADER_NAME, headerVal);
      }
   }

   /**
    * Checks if the client is authenticated or not. The session is authenticated unless a logout was
    * initiated or it is associated with an invalid client id.
    * @param session the HTTP session
    * @return true if the client is authenticated. Otherwise return false.
    */
   private boolean isSessionAuthenticated(HttpSession session) {
      boolean isAuthenticated = true;
      if (SessionUtil.isLogoutInitiated(session) || SessionUtil.isAssociatedWithInvalidClientId(session)) {
         isAuthenticated = false;
      }
      return isAuthenticated;
   }

   /**
    * Checks if the supplied client id is a valid UUID string. It must also be a valid client id,
    * both when it matches the client id of the session and before it is associated with the session.
    * @param clientId the client id to be validated.
    * @param session the HTTP session
    * @return true if the client id is valid. False if is it not.
    */
   private boolean isClientIdValid(String clientId, HttpSession session) {
      boolean valid = true;
      try {
         UUID.fromString(clientId);
      } catch (IllegalArgumentException e) {
         valid = false;
      }

      if (valid) {
         if (!SessionUtil.isValidClientId(clientId)) {
            return false;
         }
         String clientIdFromSession  = SessionUtil.getClientId(session);
         //This situation can occur when the user opens a new tab in the browser.
         //To create the required SessionInfo we re-associate the current session with the session id
         //obtained from the request.
         if (!clientId.equals(clientIdFromSession)) {
            SessionUtil.associateSessionWithClientId(session, clientId);
         }
      }
      return valid;
   }

   /**
    * Extract the client identifier from the header or the parameter of the provided HTTP servlet request.
    * The method will return {@code null} if neither is found in the request.
    * @param request servlet request to examine for client id instance
    * @return client id for the Web Client or {@code null} if it is not found
    * in the provided servlet request.
    */
   private String extractClientId(HttpServletRequest request) {
      String clientId = request.getHeader("webClientSessionId");

      if (clientId == null) {
         clientId = request.getParameter("webClientSessionId");
      }
      return clientId;
   }

   /**
    * Creates a new XSRF cookie containing a UUID token that will be used in the subsequent
    * request made by the client.
    * @return the newly created XSRF cookie
    */
   private Cookie createXsrfCookie() {
      String token = UUID.randomUUID().toString();
      Cookie tokenCookie = new Cookie(_xsrfCookieName, token);
      // Session cookie: it is discarded when the browser is closed.
      tokenCookie.setMaxAge(-1);
      tokenCookie.setSecure(true);
      return tokenCookie;
   }

   /**
    * Checks if the XSRF token sent by the client in the request header matches the one that is already set
    * by the server. The check is done only for selected REST API HTTP methods.
    * @param request the servlet requested made by the client.
    * @param xsrfToken HTTP session associated XSRF token sent by the server.
    * @return false if the token doesn't match, true in any other case.
    */
   private boolean isRequestXsrfTokenValid(HttpServletRequest request, String xsrfToken) {
      boolean xsrfTokenValid = true;
      String methodName = request.getMethod();
      if (HttpMethod.POST.name().equals(methodName) || HttpMethod.PUT.name().equals(methodName)
            || HttpMethod.DELETE.name().equals(methodName)) {
         String xsrfTokenHeaderValue = request.getHeader(_xsrfHeaderName);
         if (xsrfTokenHeaderValue == null || !xsrfToken.equals(xsrfTokenHeaderValue)) {
            xsrfTokenValid = false;
         }
      }
      return xsrfTokenValid;
   }

   /**
    * Helper method to log request processing time
    * for a given request. Also logs an error when a processing
    * exception is specified.
    *
    * @param request - HTTP request to log info about
    * @param requestTimeNanos - Number of nanosec required to process the request
    * @param requestTimeNanosThreshold - Threshold to log a warning for a slow request
    * @param processingException - Exception encountered during a request processing.
    */
   public static void logWarningIfNecessary(HttpServletRequest request, long requestTimeNanos,
                                            long requestTimeNanosThreshold,
                                            Exception processingException) {
      if (requestTimeNanos <= requestTimeNanosThreshold &&
          !_opIdLogger.isDebugEnabled() &&
          processingException == null) {
          return;
      }

      String opId = OpIdUtil.getOrGenerateOpIdPrefix(request);

      StringBuilder buffer = new StringBuilder(200);
      buffer.append("Request processing for opId '").append(opId)
            .append("' to URL ").append(request.getRequestURI()).append(' ');

      // Convert nanosec to ms
      long requestTimeMs = TimeUnit.NANOSECONDS.toMillis(requestTimeNanos);

      // Upon an error we want to log the exception and request details
      if (processingException != null) {
         buffer.append("failed in ").append(requestTimeMs).append(" ms");
         SessionUtil.appendRequestAddr(buffer, request, ", ");
         // If the debug is enabled the error log will contain the exception
         if (_opIdLogger.isDebugEnabled()) {
            _opIdLogger.error(buffer.toString(), processingException);
         } else {
            // Otherwise for simplicity we will log the error message as a new part of the log.
            buffer.append(", error: ").append(processingException.toString());
            _opIdLogger.error(buffer.toString());
         }
      }
      // If the request has been processed without any errors, then can log just warning messages
      else if (requestTimeNanos > requestTimeNanosThreshold) {
         buffer.append("took too long: ").append(requestTimeMs).append(" ms");
         SessionUtil.appendRequestAddr(buffer, request, ", ");
         _opIdLogger.warn(buffer.toString());
      } else {
         buffer.append("completed in ").append(requestTimeMs).append(" ms");
         SessionUtil.appendRequestAddr(buffer, request, ", ");
         _opIdLogger.debug(buffer.toString());
      }
   }

   /**
    * Checks if the request can go through the filter chain to the secure application. It retrieves
    * the client identifier associated with the current session as well as the value defined in the request
    * and validates them.
    * @param request HTTP servlet requested made.
    * @param response HTTP servlet response that is created as an reply to the current request.
    * @return true if the request has successfully passed the security checks, false in any other case.
    */
   private boolean validateClientId(HttpServletRequest request, HttpServletResponse response) {
      String clientId = SessionUtil.getClientId(request.getSession());
      String encryptedClientId = extractClientId(request);

      // Validation has passed if there is a session that is already associated with the current or encrypted client id.
      if ((clientId != null || encryptedClientId != null)) {
         return true;
      }
      return false;
   }
}
