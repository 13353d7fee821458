/*
 * Sets each new HTTP session's idle timeout from the configuration. The servlet container, not
 * Spring, creates this listener, so contextInitialized autowires it from the web application
 * context. sessionCreated relies on that having happened first.
 */
package com.vmware.vise.vim.http;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class H5SessionListener implements ServletContextListener, HttpSessionListener {

   /**
    * The configured value is read as whole minutes.
    */
   private static final String SESSION_TIMEOUT_KEY = "session.timeout";

   @Autowired
   private ConfigurationService _configurationService;

   /** {@inheritDoc} */
   @Override
   public void sessionCreated(HttpSessionEvent se) {
      // For example, "30" becomes 1800 seconds. A value that is not a number throws
      // NumberFormatException. Under the servlet API, zero or a negative result means the session
      // never times out.
      int sessionTimeout = Integer.parseInt(
            _configurationService.getProperty(SESSION_TIMEOUT_KEY)) * 60;
      se.getSession().setMaxInactiveInterval(sessionTimeout);
   }

   /** {@inheritDoc} */
   @Override
   public void sessionDestroyed(HttpSessionEvent se) {
      // Nothing to do for sessionDestroyed event
   }

   /** {@inheritDoc} */
   @Override
   public void contextInitialized(ServletContextEvent event) {
      // Throws IllegalStateException if no root web application context is registered.
      WebApplicationContextUtils
            .getRequiredWebApplicationContext(event.getServletContext())
            .getAutowireCapableBeanFactory().autowireBean(this);
   }

   /** {@inheritDoc} */
   @Override
   public void contextDestroyed(ServletContextEvent event) {
      // Nothing to do for contextDestroyed event
   }

}
