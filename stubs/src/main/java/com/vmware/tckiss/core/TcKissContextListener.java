/*
 * Stand-in for the tc-KISS container (com.vmware.tckiss.core): joins Tomcat to the registry.
 * Declared in a web application's context file (conf/Catalina/localhost/<app>.xml or the app's
 * META-INF/context.xml) as
 *    <Listener className="com.vmware.tckiss.core.TcKissContextListener"/>
 * it makes the web application an Application of the registry when Tomcat starts it, and
 * removes it when Tomcat stops it. The names of the applications a web app needs are read
 * from its context parameter "tckiss.dependencies" (comma separated).
 */
package com.vmware.tckiss.core;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

/**
 * Tomcat lifecycle listener of a web application context.
 */
public class TcKissContextListener implements LifecycleListener {
   public static final String DEPENDENCIES_PARAM = "tckiss.dependencies";

   @Override
   public void lifecycleEvent(LifecycleEvent event) {
      if (!(event.getLifecycle() instanceof Context)) {
         return;
      }
      Context context = (Context) event.getLifecycle();
      if (Lifecycle.AFTER_START_EVENT.equals(event.getType()) && context.getState().isAvailable()) {
         String deps = context.getServletContext().getInitParameter(DEPENDENCIES_PARAM);
         String[] dependencies = (deps == null || deps.trim().isEmpty())
               ? null : deps.trim().split("\\s*,\\s*");
         ClassLoader loader = context.getLoader() != null
               ? context.getLoader().getClassLoader() : null;
         TcKissRegistryImpl.addApplication(
               new Application(context.getPath(), dependencies, loader));
      } else if (Lifecycle.BEFORE_STOP_EVENT.equals(event.getType())) {
         String path = context.getPath();
         TcKissRegistryImpl.removeApplication(path.startsWith("/") ? path.substring(1) : path);
      }
   }
}
