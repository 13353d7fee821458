package com.vmware.vise.util.cache;

import java.util.concurrent.Callable;

/**
 * Keeps one container object per type, computed by a task.
 */
public interface ContainerService {

   /**
    * @return the last computed container of the type, or null
    */
   <T> T getContainer(Class<T> containerType);

   /**
    * Runs the task and keeps its result as the container of the type, unless
    * a later call has already stored a newer one.
    *
    * @return true if the result was stored
    */
   <T> boolean putContainer(Class<T> containerType, Callable<T> task)
         throws InterruptedException;
}
