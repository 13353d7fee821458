/*
 * Caches one computed container object per class, built by running a caller-supplied task
 * synchronously in the caller's thread. putContainer runs the task, keeps its Future, and stores
 * the result as the last computed state only when its version is newer than the one already
 * stored. getContainer returns that state, or falls back to the stored Future when no state exists
 * yet. Per-type wrappers are created lazily and shared through a concurrent map, with putIfAbsent
 * settling races between first callers.
 */
package com.vmware.vise.util.cache;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ContainerServiceImpl implements ContainerService {

   private static final Log _logger = LogFactory.getLog(ContainerServiceImpl.class);

   /**
    * Entries are only ever added, never removed, so a wrapper once published stays shared by all
    * later callers for that class.
    */
   private final ConcurrentMap<Class<?>, ContainerWrapper<?>> _wrapperByType =
            new ConcurrentHashMap<Class<?>, ContainerWrapper<?>>();

   /*
    * Maintains the state for each container type; it also serves as the lock for its updates.
    */
   private static class ContainerWrapper<T> {
      volatile Future<T> task;
      volatile T lastComputedState;
      /**
       * Read and written only inside the synchronized block in initialize, under the wrapper's own
       * monitor.
       */
      int lastComputedVersion;
      /**
       * Incremented once per putContainer call, before the task runs, so each call gets a distinct
       * number that orders competing updates.
       */
      AtomicInteger currentVersion = new AtomicInteger(0);
   }

   @Override
   public <T> T getContainer(Class<T> containerType) {
      if (containerType == null) {
         return null;
      }

      final ContainerWrapper<?> wrapper = _wrapperByType.get(containerType);
      T container = (wrapper != null) ? containerType.cast(wrapper.lastComputedState)
               : null;

      if (container == null) {
         if (wrapper != null) {
            // Reached when no state was stored, for instance because the task returned null or was
            // cancelled; the Future is published only after it has run, so get does not wait.
            Future<?> fp = wrapper.task;
            if (fp != null) {
               try {
                  container = containerType.cast(fp.get());
                  return container;
               } catch (CancellationException ce) {
                  _logger.warn("Future task was canceled, so result can not be obtained");
                  return null;
               } catch (Exception e) {
                  _logger.error("Error while executing the task", e);
                  return null;
               }
            }
         }
      }
      return container;
   }


   @Override
   public <T> boolean putContainer(Class<T> containerType, Callable<T> task)
         throws InterruptedException {
      return initialize(containerType, new FutureTask<T>(task));
   }

   /*
    * Helper to initialize the state of Container
    */
   private <T> boolean initialize(Class<T> containerType, FutureTask<T> future)
         throws InterruptedException {

      boolean updateStatus = false;

      if (containerType == null || future == null) {
         return updateStatus;
      }

      ContainerWrapper<T> wrapper = getContainerWrapper(containerType);
      // Two calls getting versions 1 and 2 that finish in the order 2 then 1 keep version 2's
      // result, because 1 is not greater than 2.
      int version = wrapper.currentVersion.incrementAndGet();
      // The task runs in this thread, so future.get below returns at once.
      future.run();
      wrapper.task = future;
      T container = null;
      try {
         container = future.get();
      } catch (CancellationException ce) {
         _logger.warn("Future task was canceled, so result can not be obtained");
      } catch (ExecutionException ex) {
         _logger.error("Error in executing future task", ex);
         // handleException throws Errors and checked causes itself and only returns
         // RuntimeExceptions, which are then thrown here.
         throw handleException(ex.getCause());
      }

      // A null result or a cancelled task leaves the previous state in place and reports false.
      if (container != null) {
         synchronized (wrapper) {
            if (version > wrapper.lastComputedVersion) {
               wrapper.lastComputedState = container; // initial state data
               wrapper.lastComputedVersion = version;
               updateStatus = true;
            }
         }
      }

      return updateStatus;
   }

   /*
    * Helper to get the wrapper of the requested container.
    */
   private <T> ContainerWrapper<T> getContainerWrapper(final Class<T> type) {
      ContainerWrapper<T> wrapper = (ContainerWrapper<T>) _wrapperByType.get(type);
      if (wrapper == null) {
         wrapper = new ContainerWrapper<T>();
         // If another thread inserted first, its wrapper is used so all callers share one version
         // counter and one lock.
         ContainerWrapper<?> racingWrapper = _wrapperByType.putIfAbsent(type, wrapper);
         if (racingWrapper != null) {
            wrapper = (ContainerWrapper<T>) racingWrapper;
         }
      }
      return wrapper;
   }

   /*
    * Helper method to handle the exceptions.
    */
   private static RuntimeException handleException(Throwable t) {
      // Checked causes are wrapped in IllegalStateException so the caller only ever sees unchecked
      // failures.
      if (t instanceof RuntimeException) {
         return (RuntimeException) t;
      } else if (t instanceof Error) {
         throw (Error) t;
      } else {
         throw new IllegalStateException("Not unchecked", t);
      }
   }
}
