/*
 * Stand-in for the tc-KISS container API (com.vmware.tckiss.core).
 */
package com.vmware.tckiss.core;

/**
 * An object that an application exports to the others under a set of interfaces.
 */
public class Service {
   private final String _name;
   private final Object _target;
   private final Class<?>[] _interfaces;
   private final String _application;

   public Service(String name, Object target, Class<?>[] interfaces, String application) {
      _name = name;
      _target = target;
      _interfaces = interfaces;
      _application = application;
   }

   public String getName() {
      return _name;
   }

   public Object getTarget() {
      return _target;
   }

   public Class<?>[] getInterfaces() {
      return _interfaces;
   }

   /**
    * The name of the exporting application.
    */
   String getApplication() {
      return _application;
   }

   @Override
   public String toString() {
      return _name + "@" + _application;
   }
}
