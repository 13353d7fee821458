package com.vmware.vise.extensionfw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A servlet filter to handle requests to the HTML UI from clients before all plugin packages have been deployed.
 * In such cases, requests are forwarded to a page saying a resource is not found.
 * This is done because some resources can only be found after all plugin packages have been processed.
 *
 */
public class DeploymentFilter implements Filter {
   private static final Log _logger = LogFactory.getLog(DeploymentFilter.class);
   private static final String NOT_FOUND_PAGE_PATH = "/notfound.jsp";
   /**
    * Once set to true, it stays true for the life of the filter, and later requests skip the
    * status-file check.
    */
   private boolean _allPackagesDeployed = false;
   private List<Pattern> _excludeUrls;
   private String _contextPath;

   /**
    * {@inheritDoc}
    */
   @Override
   public void init(FilterConfig filterConfig) throws ServletException {
      _logger.info("initialized");
      // Exclude patterns and the context path are read once, at init.
      _excludeUrls = getExcludeUrls(filterConfig);
      _contextPath = filterConfig.getServletContext().getContextPath();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void doFilter(ServletRequest request, ServletResponse response,
         FilterChain chain) throws IOException, ServletException {
      // URLs matching an exclude pattern pass through even before deployment has finished.
      if (_allPackagesDeployed || matchExcludeUrls(request)) {
         chain.doFilter(request, response);
         return;
      }
      // This is the full request URI, including the context path, unlike the stripped path in
      // matchExcludeUrls.
      String path = ((HttpServletRequest) request).getRequestURI();
      // Until deployment is seen as done, every non-excluded request checks the file system.
      boolean allPackagesDeployed = DeploymentUtil.allPackagesDeployed();
      // Otherwise the request is forwarded to the not-found page. A request for that page itself
      // is neither forwarded nor passed down the chain.
      if (allPackagesDeployed) {
         _allPackagesDeployed = true;
         chain.doFilter(request, response);
      } else if (!NOT_FOUND_PAGE_PATH.equals(path)) {
         // forward to a page saying a resource is not found
         request.getRequestDispatcher(NOT_FOUND_PAGE_PATH).forward(request, response);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void destroy() {
      // nothing to destroy
   }

   private boolean matchExcludeUrls(ServletRequest request) {
      // With no exclude patterns, nothing is excluded.
      if (_excludeUrls.isEmpty()) {
         return false;
      }
      HttpServletRequest servletRequest = (HttpServletRequest) request;

      // Strip the context path from path so that the path does not contain it
      // the path can be now matched against the configured exclude urls
      String path = servletRequest.getRequestURI().replaceFirst(_contextPath, "");
      // The whole stripped path must match, not just part of it. For example, with context path
      // /ui, the URI /ui/res/a.js becomes /res/a.js, which matches /res/.*.
      for (Pattern currPattern : _excludeUrls) {
         Matcher matcher = currPattern.matcher(path);
         if (matcher.matches()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns all exclude-url patterns given by the "excludeUrl." init
    * parameters of the DeploymentFilter configuration.
    */
   private static List<Pattern> getExcludeUrls(FilterConfig filterConfig) {
      List<Pattern> excludeUrls = new ArrayList<Pattern>();

      // Only parameters whose names start with "excludeUrl." are used. Their values are compiled
      // as regular expressions, so an invalid one makes init fail with PatternSyntaxException.
      Enumeration<String> paramNames = filterConfig.getInitParameterNames();
      while (paramNames.hasMoreElements()) {
         String paramName = paramNames.nextElement();
         if (!paramName.startsWith("excludeUrl.")) {
            continue;
         }
         String paramValue = filterConfig.getInitParameter(paramName);
         if (paramValue == null) {
            continue;
         }
         excludeUrls.add(Pattern.compile(paramValue));
      }
      return excludeUrls;
   }
}
