package com.vmware.vise.util.service;

/**
 * Loads classes by name from any of the applications and plug-ins.
 */
public interface ClassLoaderService {

   <T> Class<T> loadClass(String className) throws ClassNotFoundException;

   /**
    * Drops the classes cached so far, e.g. after a plug-in has been stopped.
    */
   void expireCache();
}
