/*
 * Servlet filter that, once per request, records the request's accessibility preference in the
 * session and then passes the request on down the chain.
 */
package com.vmware.vise.util.accessibility;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class AccessibilityFilter extends OncePerRequestFilter {

   @Override
   protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
         FilterChain filterChain) throws ServletException, IOException {

      // Every request overwrites the stored value, and one without the parameter stores false.
      AccessibilitySessionUtil.extractAndSaveAccessibilityPref(request);
      filterChain.doFilter(request, response);
   }
}
