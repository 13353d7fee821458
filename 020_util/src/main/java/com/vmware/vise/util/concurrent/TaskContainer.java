package com.vmware.vise.util.concurrent;

import java.util.concurrent.Future;

/**
 * Holds at most one running task of a kind, and the last one that completed.
 *
 * @param <T> the result type of the tasks
 */
public interface TaskContainer<T> {

   /**
    * Makes the task the running one unless another task is running.
    *
    * @return the given task if it became the running one, else the task
    *    that is running
    */
   Future<T> setRunningTask(Future<T> task);

   /**
    * Records the running task as completed; the container then takes a new
    * running task.
    */
   void setCompletedTask(Future<T> task);

   /**
    * @return the running task, else the last completed one, else null
    */
   Future<T> getLatestTask();
}
