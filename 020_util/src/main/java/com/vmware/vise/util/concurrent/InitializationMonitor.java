package com.vmware.vise.util.concurrent;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A way to synchronize threads around when an object has been initialized or
 * cancelled. One or more threads will call {@link #isInitialized()} or
 * {@link #blockUntilInitializedOrCancelled()} to block or check if the object
 * has been initialized or cancelled before making use of it. Another thread
 * can call {@link #setIsInitialized(boolean)} or {@link #cancel()} to notify
 * objects that the object state has been updated. This Monitor only needs
 * to/should be used in cases when multiple threads have to contend for
 * first-time initialization.
 */
public class InitializationMonitor {

   /*
    * The state fields and the _initializedOrCancelled condition must only be
    * accessed while holding _lock.
    */
   private final Lock _lock = new ReentrantLock();
   /**
    * The condition belongs to _lock. Awaiting or signalling it requires holding that lock.
    */
   private final Condition _initializedOrCancelled = _lock.newCondition();

   private boolean _isInitialized = false;
   private boolean _isCancelled = false;

   public boolean isInitialized() {
      _lock.lock();
      try {
         // Cancellation overrides initialization. Once cancelled, every method except cancel
         // throws.
         if (_isCancelled) {
            throw new IllegalStateException("Monitor has been cancelled");
         }
         return _isInitialized;
      } finally {
         _lock.unlock();
      }
   }

   /**
    * Blocks until the object is initialized or cancelled.
    *
    * @throws IllegalStateException if the monitor has been cancelled
    * @return <code>true</code> if the object has been initialized and
    *    <code>false</code> otherwise.
    */
   public boolean blockUntilInitializedOrCancelled() {
      _lock.lock();
      try {
         if (_isCancelled) {
            throw new IllegalStateException("Monitor has been cancelled");
         }

         if (_isInitialized) {
            /*
             * Fast-path if state hasn't changed
             */
            return true;
         }

         // This waits once, not in a loop. A wakeup without initialization, such as a spurious
         // one, returns the current value, which is false.
         _initializedOrCancelled.awaitUninterruptibly();

         if (_isCancelled) {
            throw new IllegalStateException("Monitor has been cancelled");
         }
         return _isInitialized;
      } finally {
         _lock.unlock();
      }
   }

   /**
    * Set the initialization state of the object. If set to <code>true</code>
    * then all waiting threads will be notified and return.
    *
    * @param isInitialized new initialized value
    * @throws IllegalStateException if the monitor has been cancelled
    */
   public void setIsInitialized(boolean isInitialized) {
      _lock.lock();
      try {
         if (_isCancelled) {
            throw new IllegalStateException("Monitor has been cancelled");
         }

         _isInitialized = isInitialized;
         // Setting false does not wake waiters. Only a true value or cancel releases them.
         if (_isInitialized) {
            _initializedOrCancelled.signalAll();
         }
      } finally {
         _lock.unlock();
      }
   }

   /**
    * Cancels this monitor. All waiting threads will be notified and return.
    */
   public void cancel() {
      _lock.lock();
      try {
         // cancel performs no state check, so it may be called repeatedly. Nothing ever resets the
         // flag.
         _isCancelled = true;
         _initializedOrCancelled.signalAll();
      } finally {
         _lock.unlock();
      }
   }
}
