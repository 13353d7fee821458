/*
 * Redirects any request whose path ends in ".jsp" with some letters upper-case to the same path
 * with a lower-case ".jsp", keeping the query string; every other request goes down the filter
 * chain unchanged.
 */
package com.vmware.vise.util.jsp;

import com.vmware.vise.util.StringUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class JspFilter extends OncePerRequestFilter {

   @Override
   protected void doFilterInternal(
         HttpServletRequest request,
         HttpServletResponse response,
         FilterChain chain) throws ServletException, IOException {
      String uri = request.getRequestURI();
      if(StringUtil.isNullOrEmpty(uri))
      {
         chain.doFilter(request, response);
         return;
      }
      int lastIndex = uri.lastIndexOf('.');
      if(lastIndex == -1)
      {
         chain.doFilter(request, response);
         return;
      }
      // The suffix keeps the dot: "/a/page.JSP" gives ".JSP", which matches ".jsp" ignoring case
      // but not exactly, so the client is sent to "/a/page.jsp".
      String uriSuffix = uri.substring(lastIndex);
      //check only when extension equals .jsp
      if(uriSuffix.equalsIgnoreCase(".jsp") && !uriSuffix.equals(".jsp"))
      {
         //assure that we would not have case like .JSP in the url
         String query = request.getQueryString();
         response.sendRedirect(uri.substring(0, lastIndex) + ".jsp" + (query == null ? "" : "?" + query));
         return;
      }

      chain.doFilter(request, response);
   }

}
