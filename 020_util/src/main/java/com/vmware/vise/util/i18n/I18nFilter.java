package com.vmware.vise.util.i18n;

import com.vmware.vise.util.session.SessionUtil;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * The I18nFilter class is used to intercept incoming requests to the application
 * server in order to determine the locale of the request. This captured information
 * is then passed on to the ResourceUtil to be used later in all of the I18n
 * operations that take place within the context of the session. 
 *
 */
public class I18nFilter extends OncePerRequestFilter {
   private static final Log _logger = LogFactory.getLog(I18nFilter.class);

   /**
    * The locale must be saved before the chain runs so that later filters and servlets read this
    * request's locale from the session.
    */
   @Override
   protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
         throws ServletException, IOException {

      // Extract locale information and save it in the session
      ResourceUtil.extractAndSaveLocale(request);

      // The session lookup and hashing run only when info logging is on; the hashed id keeps the
      // raw session id out of the log.
      if (_logger.isInfoEnabled()) {
         HttpSession session = request.getSession();
         Locale locale = ResourceUtil.getLocale(request);
         String sessionId = SessionUtil.getHashedSessionId(session);
         _logger.info("The preferred locale for session " + sessionId + " is set to: " + locale);
      }
      
      // Proceed with the rest of the filters/servlets
      filterChain.doFilter(request, response);

   }
}
