package com.vmware.vise.util;

/**
 * A copy of the java.lang.AutoCloseable interface.
 */
public interface AutoCloseable {
   
   /**
    * close declares no checked exception, so callers need no catch around it.
    */
   void close();
   
}
