/*
 * Builds the request used to fetch recent tasks, and turns the outcome of an operation into a
 * ModelChangeMessage sent through the messaging service. sendObjectChangeUpdates takes the task
 * path when a taskInfo is present and the direct-result path otherwise. Both paths fill an
 * ObjectChangeInfo with the operation type, the affected object and its uid, then pass it to
 * sendModelChangedEvent. That method sends nothing when no uid was found. The class keeps no state
 * and every method is static.
 */
package com.vmware.vise.data.updates.impl;

import com.vmware.vise.core.model.ModelChangeMessage;
import com.vmware.vise.core.model.ObjectChangeInfo;
import com.vmware.vise.core.model.OperationType;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.messaging.MessagingService;

/**
 * Utility class for data update processing functionality.
 */
class UpdatesUtil {
   /**
    * Builds the Recent Tasks query specification on demand.
    * @return See <code>RequestSpec</code> for info.
    */
   static RequestSpec getQuerySpecForRecentTasks() {
      QuerySpec qs = createRecentTasksSpec();
      RequestSpec rs = new RequestSpec();
      // The request carries exactly one query, the recent tasks one built by
      // createRecentTasksSpec.
      rs.querySpec = new QuerySpec[1];
      rs.querySpec[0] = qs;
      return rs;
   }

   static void sendObjectChangeUpdates(
         OperationResultEx operationResult,
         ObjectReferenceService objRefService, MessagingService msgService) {
      // A present taskInfo means the operation ran as a task, so the task's state, not
      // operationResult.error, decides whether an update is sent.
      if (operationResult.taskInfo != null) {
         processAsyncOperationUpdates(
               operationResult, objRefService, msgService);
      } else {
         processSyncOperationUpdates(
               operationResult, objRefService, msgService);
      }
   }

   private static void processAsyncOperationUpdates(OperationResultEx ops,
         ObjectReferenceService objRefService, MessagingService msgService) {
      ClientTaskInfo taskInfo = ops.taskInfo;

      // Do nothing if the operation did not succeed.
      if(taskInfo.state != TaskState.SUCCESS) {
         // Any state other than SUCCESS sends nothing, including states where the task may still
         // finish later.
         return;
      }

      ObjectChangeInfo objChangeInfo = new ObjectChangeInfo();
      objChangeInfo.operationType = ops.operationType;

      // For ADD the affected object is the task's result, and for CHANGE and DELETE it is the
      // task's entity; any other operation type leaves objectId null, so sendModelChangedEvent
      // drops the message.
      if (ops.operationType == OperationType.ADD) {
         objChangeInfo.objectId = getResultEntityUidFromTaskInfo(taskInfo, objRefService);
         objChangeInfo.object = taskInfo.result;
      } else if (ops.operationType == OperationType.CHANGE ||
            ops.operationType == OperationType.DELETE) {
         objChangeInfo.objectId = getEntityUidFromTaskInfo(taskInfo, objRefService);
         objChangeInfo.object = taskInfo.entity;
      }
      sendModelChangedEvent(objChangeInfo, msgService);
   }

   private static String getResultEntityUidFromTaskInfo(
         ClientTaskInfo taskInfo, ObjectReferenceService objRefService) {
      String uid = null;

      // A uid already supplied on the task takes precedence; only when it is null or empty is one
      // resolved from the result object, and if the result is also null the method returns null.
      if (StringUtil.isNullOrEmpty(taskInfo.resultEntityUid)) {
         if (taskInfo.result != null) {
            uid = objRefService.getUid(taskInfo.result, true);
         }
      } else {
         uid = taskInfo.resultEntityUid;
      }
      return uid;
   }

   private static String getEntityUidFromTaskInfo(
         ClientTaskInfo taskInfo, ObjectReferenceService objRefService) {
      String uid = null;

      // Same precedence as getResultEntityUidFromTaskInfo, applied to the entity the task acted on
      // instead of its result.
      if (StringUtil.isNullOrEmpty(taskInfo.entityUid)) {
         if (taskInfo.entity != null) {
            uid = objRefService.getUid(taskInfo.entity, true);
         }
      } else {
         uid = taskInfo.entityUid;
      }
      return uid;
   }

   private static void sendModelChangedEvent(ObjectChangeInfo ci,
         MessagingService msgService) {
      // Example: an ADD task with an empty resultEntityUid and a null result yields a null
      // objectId, so no message is sent.
      if(ci != null && !StringUtil.isNullOrEmpty(ci.objectId)) {
         ModelChangeMessage newMsg = new ModelChangeMessage();
         newMsg.setObjectChangeInfo(ci);
         msgService.sendMessage(newMsg);
      }
   }

   private static void processSyncOperationUpdates(OperationResultEx ops,
         ObjectReferenceService objRefService, MessagingService msgService) {
      // The entity has been modified, create update events for it.
      if (ops.operationResult.error != null) {
         // An error on the synchronous result means the change did not happen, so no event is
         // produced.
         return;
      }

      ObjectChangeInfo objChangeInfo = new ObjectChangeInfo();
      objChangeInfo.operationType = ops.operationType;

      if (ops.operationType == OperationType.ADD) {
         // Unlike the task path, no precomputed uid is consulted; the uid is always resolved from
         // the object through objRefService.
         objChangeInfo.objectId = objRefService.getUid(ops.operationResult.result, true);
         objChangeInfo.object = ops.operationResult.result;
      } else if (ops.operationType == OperationType.CHANGE ||
            ops.operationType == OperationType.DELETE) {
         objChangeInfo.objectId = objRefService.getUid(ops.operationResult.entity, true);
         objChangeInfo.object = ops.operationResult.entity;
      }
      sendModelChangedEvent(objChangeInfo, msgService);
   }

   /**
    * Creates the query spec for recent tasks
    * @return See <code>QuerySpec</code>
    */
   private static QuerySpec createRecentTasksSpec() {
      QuerySpec qs = new QuerySpec();
      ResourceSpec rs = new ResourceSpec();
      PropertySpec ps = new PropertySpec();
      ResultSpec rslts = new ResultSpec();

      rslts.maxResultCount = -1;

      // The constraint restricts the query to tasks flagged as recent, and only their "info"
      // property is requested below.
      rs.constraint = createRecentTaskSearchConstraint();

      ps.propertyNames = new String[1];
      ps.propertyNames[0] = "info";

      rs.propertySpecs = new PropertySpec[1];
      rs.propertySpecs[0] = ps;

      qs.name = "vsphere:Task-info";
      qs.resourceSpec = rs;
      qs.resultSpec = rslts;
      return qs;
   }

   /**
    * Creates the constraint for the recent tasks search
    * @return See <code>Constraint</code>
    */
   private static Constraint createRecentTaskSearchConstraint() {
      PropertyConstraint cst = new PropertyConstraint();
      // Matches vsphere:Task objects whose info.recentTasks property equals true.
      cst.propertyName = "info.recentTasks";
      cst.comparableValue = true;
      cst.targetType = "vsphere:Task";
      cst.comparator = Comparator.EQUALS;
      return cst;
   }
}
