/*
 * Watches asynchronous operations per HTTP session until their tasks finish, then publishes object
 * change updates for them. sendUpdates adds the operations to the session's SessionTasks entry in
 * _tasksBySessionId and, unless a poll cycle is already marked as scheduled, asks the single
 * scheduler thread to start one after 10 ms. Each SchedulerJob only hands a PollingJob to the
 * bounded worker pool. The PollingJob queries recent tasks with the session bound to its thread,
 * lets SessionTasks remove and report the finished ones, and either schedules the next cycle after
 * 200 ms or drops the session entry once nothing is pending. The _nextCallScheduled flag on each
 * SessionTasks is what links new submissions to a running cycle.
 */
package com.vmware.vise.data.updates.impl;

import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.messaging.MessagingService;
import com.vmware.vise.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Framework to poll the tasks for latest info and send updates for completed operations.
 */
class ObjectUpdatesManagerForAsyncOperations {
   private static final Log _logger = LogFactory
            .getLog(ObjectUpdatesManagerForAsyncOperations.class);
   /**
    * One scheduler thread only times jobs, while up to ten worker threads run the data queries.
    */
   private final static int NUM_OF_SCHEDULER_THREADS = 1;
   private final static int NUM_OF_WORKER_THREADS = 10;

   /**
    * INITIAL_DELAY serves both the first poll of a session and the retry after the worker pool
    * rejects a job; DELAY spaces the polls that follow.
    */
   private final static long INITIAL_DELAY = 10L; // milliseconds
   private final static long DELAY = 200L; // milliseconds
   private final static int QUEUE_CAPACITY = 10;

   private final DataService _dataservice;
   private final ObjectReferenceService _objRefSvc;
   private final MessagingService _messagingService;
   private final ThreadFactory _schedulerThreadFactory = new WorkerThreadFactory(
            "ObjectUpdatesManagerScheduler");
   private final ScheduledExecutorService _jobScheduler = Executors.newScheduledThreadPool(
            NUM_OF_SCHEDULER_THREADS, _schedulerThreadFactory);
   private final ThreadFactory _workerThreadFactory = new WorkerThreadFactory("RecentTasksPoller");
   /**
    * Created with NUM_OF_WORKER_THREADS as both pool sizes and QUEUE_CAPACITY as queue size; when
    * it refuses a job, SchedulerJob catches RejectedExecutionException and retries.
    */
   private final ThreadPoolExecutor _pollingRecentTasksExecutor = ThreadPoolFactory
            .newDynamicThreadPool(NUM_OF_WORKER_THREADS, NUM_OF_WORKER_THREADS, QUEUE_CAPACITY,
                     _workerThreadFactory);
   /**
    * Keyed by HTTP session id; an entry lives from the first sendUpdates of a session until a poll
    * finds nothing pending or reports no task information.
    */
   private volatile ConcurrentMap<String, SessionTasks> _tasksBySessionId = new ConcurrentHashMap<String, SessionTasks>();

   public ObjectUpdatesManagerForAsyncOperations(DataService dataSvc,
            ObjectReferenceService objRefSvc, MessagingService messagingService) {
      ValidationUtil.paramsNotNull(dataSvc, objRefSvc, messagingService);
      _dataservice = dataSvc;
      _objRefSvc = objRefSvc;
      _messagingService = messagingService;
   }


   /**
    * Send updates for the given operations of the current session.
    * @param opResultExs
    */
   public void sendUpdates(OperationResultEx[] opResultExs) {
      if (opResultExs == null) {
         return;
      }
      // Requires an HTTP session bound to the calling thread, since its id is read directly; the
      // session object itself is captured so worker threads can bind it later.
      HttpSession httpSession = SessionUtil.getHttpSession();
      String key = httpSession.getId();
      SessionTasks sessionTasks = _tasksBySessionId.get(key);
      if (sessionTasks == null) {
         sessionTasks = new SessionTasks(httpSession);
         // putIfAbsent settles two requests of the same session creating entries at once: the
         // loser adopts the stored object, so the tasks land in the one that gets polled.
         SessionTasks val = _tasksBySessionId.putIfAbsent(key, sessionTasks);
         if (val != null) {
            sessionTasks = val;
         }
      }
      sessionTasks.addTasks(opResultExs);

      // The flag is read after the tasks are added, so when it is true the running cycle picks
      // them up from the shared list on its next poll.
      boolean scheduleJob = (!sessionTasks.isNextCallScheduled());
      if (scheduleJob) {
         SchedulerJob job = new SchedulerJob(sessionTasks);
         _jobScheduler.schedule(job, INITIAL_DELAY, TimeUnit.MILLISECONDS);
         _logger.info("New task monitor thread scheduled for session: " + key);
      }
      else {
         _logger
                  .info("Piggybacking on another thread since some tasks for this session are already being monitored. Session: "
                           + key);
      }
   }

   /**
    * Calls shutdown on both executors and does not wait for running jobs to finish.
    */
   void shutdown() {
      _jobScheduler.shutdown();
      _pollingRecentTasksExecutor.shutdown();
   }

   /**
    * Schedules the polling job after proposed delay. If the Thread pool is
    * full, then a reschedule is done
    * 
    * 
    */
   private class SchedulerJob implements Runnable {
      private SessionTasks _sessionTasks;
      
      SchedulerJob(SessionTasks tasks) {
         _sessionTasks = tasks;
      }

      @Override
      public void run() {
         // Hands a PollingJob to the worker pool. A rejection is retried after INITIAL_DELAY with
         // a fresh SchedulerJob for the same SessionTasks. Any other exception is only logged, so
         // that cycle ends and the session's flag is left as it was.
         try {
            PollingJob job = new PollingJob(_sessionTasks);
            _pollingRecentTasksExecutor.execute(job);
         }
         catch (RejectedExecutionException re) {
            // No room in the thread pool queue, so let's try this again in
            // some time later
            SchedulerJob job = new SchedulerJob(_sessionTasks);
            _jobScheduler.schedule(job, INITIAL_DELAY, TimeUnit.MILLISECONDS);
            _logger.warn("RejectedExecutionException got. Scheduling after some time. ", re);
         }
         catch (Exception e) {
            _logger.error("Could not start the polling recent tasks thread. Exception: ", e);
         }
      }
   }

   /**
    * Polls for most recent task status and generates client side updates for
    * completed tasks. It runs on a thread of the polling thread pool.
    * 
    * 
    */
   private class PollingJob implements Runnable {
      private SessionTasks _sessionTasks;

      PollingJob(SessionTasks sessionTasks) {
         _sessionTasks = sessionTasks;
      }

      @Override
      public void run() {
         try {
            HttpSession httpSession = _sessionTasks.getSession();
            // Binds the captured session to this pool thread, as the request thread had it in
            // sendUpdates; the finally block unbinds it because pool threads are reused.
            SessionUtil.setHttpSession(httpSession);
            RequestSpec querySpec = UpdatesUtil.getQuerySpecForRecentTasks();
            Response response = _dataservice.getData(querySpec);
            Map<String, ClientTaskInfo> clientInfos = getClientInfos(response);
            boolean allTasksCompleted = false;
            // A poll with no task information at all is treated as all tasks completed, which ends
            // the cycle for this session.
            if (clientInfos != null && !clientInfos.isEmpty()) {
               allTasksCompleted = _sessionTasks.sendUpdatesForCompletedTasks(clientInfos);
            }
            else {
               allTasksCompleted = true;
            }

            if (allTasksCompleted) {
               _sessionTasks.setNextCallScheduled(false);
               String key = httpSession.getId();
               // Two-argument remove deletes the entry only while it still maps to this same
               // SessionTasks, so an entry that has replaced it is kept.
               _tasksBySessionId.remove(key, _sessionTasks);
               return;
            }
            // reschedule a new polling thread.
            SchedulerJob newJob = new SchedulerJob(_sessionTasks);
            _jobScheduler.schedule(newJob, DELAY, TimeUnit.MILLISECONDS);
            // Set true after scheduling, which tells later sendUpdates calls for this session to
            // rely on this cycle.
            _sessionTasks.setNextCallScheduled(true);
         }
         catch (Exception ex) {
            // On any failure the cycle stops without rescheduling; clearing the flag lets the next
            // sendUpdates for this session start a new one.
            _sessionTasks.setNextCallScheduled(false);
            _logger.error("Exception: ", ex);
         }
         finally {
            // Clear it off for the the threads which are recycled in the thread pool
            SessionUtil.setHttpSession(null);
         }
      }

      /**
       * Reads only the first result set and keys task info by taskUid, so a later item with the
       * same uid replaces an earlier one. Returns null when the response has no result sets.
       */
      private Map<String, ClientTaskInfo> getClientInfos(Response response) {
         if (response == null || response.resultSet == null || response.resultSet.length == 0) {
            return null;
         }
         Map<String, ClientTaskInfo> infos = new HashMap<String, ClientTaskInfo>();
         ResultItem[] items = response.resultSet[0].items;

         for (ResultItem item : items) {
            // An item counts only when its first property is named info and holds a
            // ClientTaskInfo; other items are skipped.
            if (item.properties.length > 0
                     && "info".equals(item.properties[0].propertyName)
                     && (item.properties[0].value instanceof ClientTaskInfo)) {
               ClientTaskInfo taskInfo = (ClientTaskInfo) item.properties[0].value;
               // In case taskRef is set instead of taskid
               if (taskInfo.taskUid == null && taskInfo.taskRef != null) {
                  // The resolved uid is written onto the ClientTaskInfo itself, obtained from its
                  // taskRef through the ObjectReferenceService.
                  taskInfo.taskUid = _objRefSvc.getUid(taskInfo.taskRef);
               }

               if (!StringUtil.isNullOrEmpty(taskInfo.taskUid)) {
                  infos.put(taskInfo.taskUid, taskInfo);
               }
               else {
                  _logger
                           .error("Got a client task info without the task uid. Either the tasks adapter should send the taskUid or if sending the taskRef, the task object should register with the ObjectReferenceService.");
               }
            }
         }
         return infos;
      }

   }

   /**
    * Wraps a session and all the tasks associated with that session that are
    * being monitored.
    * 
    * 
    */
   private class SessionTasks {
      // _nextCallScheduled == true means a next call to check tasks has been
      // scheduled.
      // if it is false this indicates the thread is going away.
      private volatile boolean _nextCallScheduled;
      private final HttpSession _session;
      private final ArrayList<OperationResultEx> _opResults;
      /**
       * Guards _opResults, which request threads reach through addTasks and worker threads through
       * sendUpdatesForCompletedTasks.
       */
      private final ReentrantLock _lockObj = new ReentrantLock();

      public SessionTasks(HttpSession session) {
         _session = session;
         _opResults = new ArrayList<OperationResultEx>();
         _nextCallScheduled = false;
      }

      public void addTasks(OperationResultEx[] opResultExs) {
         // The array is converted before locking, so the lock is held only for the append.
         final ArrayList<OperationResultEx> newResults = ArrayUtil.toArrayList(opResultExs);
         _lockObj.lock();
         try {
            _opResults.addAll(newResults);
         }
         finally {
            _lockObj.unlock();
         }
      }

      /**
       * Returns true only when the pending list becomes empty; with null or empty clientInfos it
       * changes nothing and returns false. Example: pending uids A and B, A reported SUCCESS and B
       * in any other state: A gets its info, is removed and reported, B gets its info and stays,
       * and the result is false, so the poller reschedules.
       */
      public boolean sendUpdatesForCompletedTasks(Map<String, ClientTaskInfo> clientInfos) {
         boolean isEmpty = false;
         if (clientInfos != null && !clientInfos.isEmpty()) {
            List<OperationResultEx> finishedResults = new ArrayList<OperationResultEx>();

            _lockObj.lock();
            try {
               for (Iterator<OperationResultEx> iterator = _opResults.iterator(); iterator
                        .hasNext(); ) {
                  OperationResultEx opResultEx = iterator.next();
                  String taskUid = opResultEx.operationResult.taskUid;

                  ClientTaskInfo info = null;
                  if (clientInfos.containsKey(taskUid)) {
                     info = clientInfos.get(taskUid);
                     // Every pending operation that appears in the poll gets its latest info
                     // attached, finished or not.
                     opResultEx.taskInfo = info;
                  }

                  // SUCCESS, ERROR and CANCELED end monitoring; an operation absent from the poll
                  // stays pending.
                  if (info != null
                           && (info.state == TaskState.SUCCESS
                                    || info.state == TaskState.ERROR || info.state == TaskState.CANCELED)) {
                     // We will send updates for the completed tasks later
                     // but for now, remove the completed tasks from this
                     // session's taskWatchList
                     finishedResults.add(opResultEx);
                     iterator.remove();
                  }
               }
               isEmpty = _opResults.isEmpty();
               if (isEmpty) {
                  _nextCallScheduled = false;
               }
            }
            finally {
               _lockObj.unlock();
            }

            // generate Updates for the completed tasks
            for (OperationResultEx exResult : finishedResults) {
               UpdatesUtil.sendObjectChangeUpdates(exResult,
                        _objRefSvc, _messagingService);
            }
         }
         return isEmpty;
      }

      public HttpSession getSession() {
         return _session;
      }

      public boolean isNextCallScheduled() {
         return _nextCallScheduled;
      }

      public void setNextCallScheduled(boolean scheduleNextCall) {
         _nextCallScheduled = scheduleNextCall;
      }
   }
}
