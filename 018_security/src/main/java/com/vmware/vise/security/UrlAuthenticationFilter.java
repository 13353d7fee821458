package com.vmware.vise.security;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Class implementing a HTTP servlet request filter that checks whether
 * the remote user is authenticated or not.
 */
public class UrlAuthenticationFilter extends OncePerRequestFilter {
   // Logger used for all log messages
   private static final Log _logger = LogFactory.getLog(UrlAuthenticationFilter.class);

   @Override
   protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
               throws ServletException, IOException {
      try {
         SessionUtil.setHttpRequest(request);
         String requestUri = request.getRequestURI().toLowerCase();

         if (!isSessionAuthenticated(request) && !SessionUtil.isRequestWithValidSessionIndexCookie(request)) {
            _logger.warn("Rejecting request for URI: " + requestUri + " without a valid client id!");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
         } else {
            chain.doFilter(request, response);
         }
      } finally {
         SessionUtil.setHttpRequest(null);
      }
   }

   /**
    * Checks if the client is authenticated or not. Essentially we check is there is an HttpSession associated
    * with the client id for the supplied request.
    * @param request the servlet request
    * @return true if the client is authenticated. Otherwise return false.
    */
   private boolean isSessionAuthenticated(HttpServletRequest request) {
      HttpSession session = request.getSession();
      String clientId = SessionUtil.getClientId(session);
      return  (!SessionUtil.isLogoutInitiated(session) && !SessionUtil.isAssociatedWithInvalidClientId(session)
            || StringUtil.isNullOrEmpty(clientId))
            && clientId != null && SessionUtil.isValidClientId(clientId);
   }
}
