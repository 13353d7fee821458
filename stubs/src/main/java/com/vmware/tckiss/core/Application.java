/*
 * Stand-in for the tc-KISS container API (com.vmware.tckiss.core).
 */
package com.vmware.tckiss.core;

import org.springframework.context.ApplicationContext;

/**
 * A web application deployed in the server.
 */
public class Application {
   private final String _name;
   private final String _contextPath;
   private final String[] _dependencies;
   private final ClassLoader _classLoader;
   private volatile ApplicationContext _applicationContext;

   /**
    * @param contextPath the context path, e.g. "/ui"; the name is the path without the '/'.
    * @param dependencies the names of the applications this one needs, or null.
    * @param classLoader the class loader of the application.
    */
   public Application(String contextPath, String[] dependencies, ClassLoader classLoader) {
      _contextPath = contextPath;
      _name = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
      _dependencies = dependencies;
      _classLoader = classLoader;
   }

   public String getName() {
      return _name;
   }

   public String getContextPath() {
      return _contextPath;
   }

   public String[] getDependencies() {
      return _dependencies;
   }

   public ClassLoader getClassLoader() {
      return _classLoader;
   }

   /**
    * The Spring context of the application, once it has one.
    */
   public ApplicationContext getApplicationContext() {
      return _applicationContext;
   }

   void setApplicationContext(ApplicationContext applicationContext) {
      _applicationContext = applicationContext;
   }

   @Override
   public String toString() {
      return "Application " + _contextPath;
   }
}
