package com.vmware.vise.util.concurrent;

import java.util.concurrent.Future;

/**
 * Thread-safe {@link TaskContainer}.
 */
public class TaskContainerImpl<T> implements TaskContainer<T> {

   private Future<T> _runningTask;

   private Future<T> _completedTask;

   @Override
   public synchronized Future<T> setRunningTask(Future<T> task) {
      if (_runningTask == null) {
         _runningTask = task;
      }
      return _runningTask;
   }

   @Override
   public synchronized void setCompletedTask(Future<T> task) {
      _completedTask = task;
      if (_runningTask == task) {
         _runningTask = null;
      }
   }

   @Override
   public synchronized Future<T> getLatestTask() {
      return _runningTask != null ? _runningTask : _completedTask;
   }
}
