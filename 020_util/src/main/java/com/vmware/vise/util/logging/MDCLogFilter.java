package com.vmware.vise.util.logging;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Servlet filter that puts the request info into the log context (MDC)
 * for the duration of the request.
 */
public class MDCLogFilter extends OncePerRequestFilter {

   @Override
   protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
           FilterChain filterChain) throws ServletException, IOException {
      LogUtil.putRequestInfoIntoLogContext(request);
      // The finally block clears the log context even when the chain throws, so a reused worker
      // thread never carries this request's info into the next request.
      try {
         filterChain.doFilter(request, response);
      } finally {
         LogUtil.removeRequestInfoFromLogContext();
      }
   }
}
