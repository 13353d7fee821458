package com.vmware.vise.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.ThrowableAnalyzer;
import org.springframework.security.web.util.ThrowableCauseExtractor;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Ajax calls mark themselves with the ISANGULARREQUEST request header.
 * When such a call fails because the session has expired, a custom error
 * code is sent instead of redirecting the page to the login page.
 *
 */
public class AjaxTimeoutRedirectFilter extends GenericFilterBean {

   private static final Log _logger = LogFactory
         .getLog(AjaxTimeoutRedirectFilter.class);

   /**
    * This analyzer also unwraps ServletException root causes, so a security exception wrapped by a
    * servlet layer is still found in the cause chain.
    */
   private ThrowableAnalyzer throwableAnalyzer = new DefaultThrowableAnalyzer();

   /**
    * Used to test if authentication has ocurred
    */
   private AuthenticationTrustResolver authenticationTrustResolver = new AuthenticationTrustResolverImpl();

   // Error code sent to Ajax callers when the session has expired.
   private int customHttpSessionExpiredErrorCode = 2060;

   /**
    * An {@link org.springframework.security.core.AuthenticationException} is rethrown. If an
    * {@link org.springframework.security.access.AccessDeniedException} is detected then whether user is
    * anonymous(session time out) is checked. For Ajax calls, detected from the request header, the custom
    * session expired error code is sent to the processing JavaScript.
    *
    */
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
         throws IOException, ServletException {
      // Only exceptions thrown further down the chain are handled; a request that completes
      // normally passes through unchanged.
      try {
         chain.doFilter(request, response);
      }
      catch (IOException ex) {
         // IOException is rethrown as is, ahead of the general catch, so it never reaches the
         // security lookup below.
         throw ex;
      }
      catch (Exception ex) {
         // Try to extract a Spring Security exception from the stacktrace
         Throwable[] causeChain = throwableAnalyzer.determineCauseChain(ex);
         RuntimeException securityException = null;
         // AuthenticationException is looked up first, so when both types appear in the chain the
         // authentication failure is the one rethrown.
         securityException =
               (AuthenticationException) throwableAnalyzer.getFirstThrowableOfType(AuthenticationException.class,
                     causeChain);

         if (securityException == null) {
            securityException =
                  (AccessDeniedException) throwableAnalyzer.getFirstThrowableOfType(AccessDeniedException.class,
                        causeChain);
         }
         if (securityException == null) {
            // Not a security failure: it is passed on as it came.
            if (ex instanceof RuntimeException) {
               throw (RuntimeException) ex;
            }
            throw ex instanceof ServletException ? (ServletException) ex : new ServletException(ex);
         }
         if (securityException != null) {

            if (securityException instanceof AuthenticationException) {
               // Rethrown unchanged so an outer Spring Security handler can start authentication.
               throw (AuthenticationException) securityException;
            }

            if (securityException instanceof AccessDeniedException) {
               // If the user is already authenticated or non-anonymous
               // then the user session is available and authorization
               // just failed otherwise he could not have access to the model
               // server and the call does not happen
               if (!authenticationTrustResolver.isAnonymous(SecurityContextHolder
                     .getContext().getAuthentication())) {
                  // A non-anonymous user still has a live session, so this is a real authorization
                  // failure and is passed on as is.
                  throw (AccessDeniedException) securityException;
               }

               logger.info("User session expired or not logged in yet");


               // Only the exact header value "true" marks an Ajax call; a missing header or any
               // other value rethrows, leading to the normal login redirect.
               if (!"true".equals(((HttpServletRequest) request).getHeader("ISANGULARREQUEST"))) {
                  logger.info("Redirect to login page");
                  throw (AccessDeniedException) securityException;

               }

               // The error code is sent in place of rethrowing, so the calling script can tell an
               // expired session from other failures; the default 2060 lies outside the standard
               // HTTP status range.
               logger.info("Ajax call detected, send {} error code" + customHttpSessionExpiredErrorCode);
               ((HttpServletResponse) response).sendError(customHttpSessionExpiredErrorCode);
            }
         }
      }
   }

   /**
    * Extension of default implementation from Spring Security to unwrap {@link ServletException} instances as well as
    * the default set.
    *
    */
   private static final class DefaultThrowableAnalyzer extends
         ThrowableAnalyzer {

      /**
       * @see org.springframework.security.web.util.ThrowableAnalyzer#initExtractorMap()
       */
      @Override
      protected void initExtractorMap() {
         // The default extractors are registered first, and the ServletException extractor is
         // added on top of them.
         super.initExtractorMap();

         registerExtractor(ServletException.class, new ThrowableCauseExtractor() {
            public Throwable extractCause(Throwable throwable) {
               // Throws if the throwable is not a ServletException.
               verifyThrowableHierarchy(throwable, ServletException.class);
               return ((ServletException) throwable).getRootCause();
            }
         });
      }
   }

    /**
    * Sets the error code sent to Ajax callers when the session has expired.
    */
    public void setCustomHttpSessionExpiredErrorCode(int customHttpSessionExpiredErrorCode) {
        this.customHttpSessionExpiredErrorCode = customHttpSessionExpiredErrorCode;
    }

}
