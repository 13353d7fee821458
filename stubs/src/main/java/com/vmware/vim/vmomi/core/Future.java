// Stands in for the management server's client binding (outside code): the future result of an asynchronous call.
package com.vmware.vim.vmomi.core;

/**
 * The result of an asynchronous invocation, set by the one who computes it.
 */
public interface Future<T> extends java.util.concurrent.Future<T> {
   void set();

   void set(T result);

   void setException(Exception e);
}
