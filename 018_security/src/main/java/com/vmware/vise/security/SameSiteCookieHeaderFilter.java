/*
 * Wraps each HTTP response so that, when the body writer or stream is obtained or an error or
 * redirect is sent, the Set-Cookie headers gain a SameSite attribute with the configured value.
 * init reads the value once per filter. The inner wrapper reads the current Set-Cookie headers and
 * writes them back in order. The first header written back replaces all existing ones and the rest
 * are added after it.
 */
package com.vmware.vise.security;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpCookie;
import java.util.Collection;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SameSiteCookieHeaderFilter implements Filter {
   private static final Log _logger = LogFactory.getLog(SameSiteCookieHeaderFilter.class);

   private static final String SAMESITE_ATTRIBITE_NAME   = "SameSite";
   private static final String SAMESITE_ATTRIBITE_NONE = "None";
   private static final String SAMESITE_ATTRIBITE_LAX = "Lax";
   private static final String SAMESITE_ATTRIBITE_STRICT = "Strict";

   private String _sameSiteValue = SAMESITE_ATTRIBITE_NONE;

   public void init(FilterConfig filterConfig) throws ServletException {
      // A missing parameter gives null, which matches none of the three names and so falls back to
      // None. The match is case-sensitive, so "lax" is also replaced by None.
      _sameSiteValue = filterConfig.getInitParameter("sameSiteValue");
      if (!SAMESITE_ATTRIBITE_STRICT.equals(_sameSiteValue)
            && !SAMESITE_ATTRIBITE_NONE.equals(_sameSiteValue)
            && !SAMESITE_ATTRIBITE_LAX.equals(_sameSiteValue)) {
         _logger.warn("Invalid same site value: " + _sameSiteValue);
         _sameSiteValue = SAMESITE_ATTRIBITE_NONE;
      }
   }

   public void destroy() {
   }

   @Override
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

      if (!(request instanceof HttpServletRequest)) {
         throw new ServletException("Request is not an instance of HttpServletRequest");
      }

      if (!(response instanceof HttpServletResponse)) {
         throw new ServletException("Response is not an instance of HttpServletResponse");
      }

      // Cookies added further down the chain reach the wrapper, so they can be rewritten when
      // output starts.
      HttpServletResponse responseProxy = new SameSiteResponseProxy((HttpServletResponse)response);
      chain.doFilter(request, responseProxy);
   }

   private class SameSiteResponseProxy extends HttpServletResponseWrapper
   {
      private final HttpServletResponse _response;

      public SameSiteResponseProxy(HttpServletResponse response)
      {
         super(response);
         _response = response;
      }

      @Override
      public void sendError(int status) throws IOException {
         // Headers are rewritten before delegating, because once the response is committed, later
         // header changes have no effect.
         appendSameSiteToSetCookie();
         super.sendError(status);
      }

      @Override
      public PrintWriter getWriter() throws IOException {
         appendSameSiteToSetCookie();
         return super.getWriter();
      }

      @Override
      public void sendError(int status, String message) throws IOException {
         appendSameSiteToSetCookie();
         super.sendError(status, message);
      }

      @Override
      public void sendRedirect(String location) throws IOException {
         appendSameSiteToSetCookie();
         super.sendRedirect(location);
      }

      @Override
      public ServletOutputStream getOutputStream() throws IOException {
         appendSameSiteToSetCookie();
         return super.getOutputStream();
      }

      private void appendSameSiteToSetCookie() {
         // Reads from the wrapped response, and attachHeader writes back to it, so the rewrite
         // replaces the original header list.
         Collection<String> cookieHeaders = _response.getHeaders("Set-Cookie");

         boolean firstCookie = true;
         for (String theCookie: cookieHeaders) {
            // Null or blank values are skipped and never written back. Once a later header is set
            // with replace, they drop out of the list.
            if (theCookie != null && theCookie.trim().length() != 0) {
               List<HttpCookie> cookies = null;
               try {
                  cookies = HttpCookie.parse(theCookie);
               } catch (IllegalArgumentException ex) {
                  _logger.error("Error while parsing the cookie header: ", ex);
                  attachHeader(theCookie, firstCookie);
                  firstCookie = false;
                  continue;
               }

               // Only a header that parses to exactly one cookie is modified; any other result is
               // written back as is.
               if (cookies == null || cookies.size() != 1) {
                  //the first header replaces the existing Set-Cookie headers, the following ones are added
                  attachHeader(theCookie, firstCookie);
                  firstCookie = false;
                  continue;
               }

               // The check is case-insensitive and looks at the whole header, which also stops a
               // second append when this runs again. For example, with Lax configured, "id=1"
               // becomes "id=1; SameSite=Lax" and "id=1; samesite=Strict" stays unchanged.
               if (!theCookie.toLowerCase().contains(SAMESITE_ATTRIBITE_NAME.toLowerCase())) {
                  theCookie = String.format("%s; %s", theCookie, SAMESITE_ATTRIBITE_NAME + "=" + _sameSiteValue);
               }

               //the first header replaces the existing Set-Cookie headers, the following ones are added
               attachHeader(theCookie, firstCookie);
               firstCookie = false;
            }
         }
      }

      /**
       * setHeader drops every existing Set-Cookie value, so it must be used only for the first
       * header of a pass.
       */
      private void attachHeader(String header, boolean firstHeader) {
         if (firstHeader) {
            _response.setHeader("Set-Cookie", header);
         } else {
            _response.addHeader("Set-Cookie", header);
         }
      }
   }
}
