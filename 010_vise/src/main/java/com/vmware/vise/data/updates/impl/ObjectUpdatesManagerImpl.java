/*
 * Publishes client updates for the results of operations: each result is wrapped with the
 * operation type, an operationStarted message goes out first, and then the results are split.
 * Results whose operation carries a task with a resolvable uid go to
 * ObjectUpdatesManagerForAsyncOperations, which reports them once their tasks finish; results
 * without a task are reported at once through UpdatesUtil.
 */
package com.vmware.vise.data.updates.impl;

import com.vmware.vise.core.model.Message;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.OperationType;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.updates.ObjectUpdatesManager;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.messaging.MessagingService;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The default implementation of ObjectUpdatesManager.
 */
public class ObjectUpdatesManagerImpl implements ObjectUpdatesManager {
   private static final Log _logger = LogFactory.getLog(ObjectUpdatesManagerImpl.class);

   private final ObjectReferenceService _objRefService;
   private final MessagingService _messagingService;
   /**
    * Created here from the same services and stopped only through this class's shutdown.
    */
   private final ObjectUpdatesManagerForAsyncOperations _asyncOperationsUpdatesManager;

   /**
    *
    * @param dataService to fetch the data
    * @param objRefService to fetch UID for various resource objects
    * @param messagingService to publish client side updates
    */
   public ObjectUpdatesManagerImpl(DataService dataService,
                                   ObjectReferenceService objRefService,
                                   MessagingService messagingService) {
      ValidationUtil.paramsNotNull(dataService, objRefService, messagingService);

      _asyncOperationsUpdatesManager = new ObjectUpdatesManagerForAsyncOperations(
               dataService, objRefService, messagingService);

      _objRefService = objRefService;
      _messagingService = messagingService;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vise.data.updates.ObjectUpdatesManager#sendUpdates(com.vmware.
    * vise.core.model.OperationResult[], com.vmware.vise.core.model.OperationType)
    */
   @Override
   public void sendUpdates(OperationResult[] opResults, OperationType opType) {
      // opResults must not be null, since its length is read while wrapping.
      OperationResultEx[] operationResultExs = convertToOpResultExArray(opResults, opType);
      sendUpdates(operationResultExs);
   }

   /**
    * Sends object update messages for operations, regardless to whether they are
    * synchronous or asynchronous
    *
    * @param operationResultExs
    */
   private void sendUpdates(OperationResultEx[] operationResultExs) {
      if (operationResultExs == null) {
         return;
      }

      // Send a message that operation has started to cause the client to
      // reload the task list prior to sending the individual events
      Message opStartedMessage = new Message();
      opStartedMessage.type = "operationStarted";
      _messagingService.sendMessage(opStartedMessage);

      ArrayList<OperationResultEx> asyncOperations = new ArrayList<OperationResultEx>();
      for (OperationResultEx exResult : operationResultExs) {
         // A result whose operationResult or task is null is treated as synchronous; one with a
         // task but no resolvable uid is taken by neither path and gets no object change update.
         if (exResult != null
                  && exResult.operationResult != null
                  && exResult.operationResult.task != null) {
            // getTaskUid may fill in the uid on the operation result as a side effect.
            String taskUid = getTaskUid(exResult);
            if (!StringUtil.isNullOrEmpty(taskUid)) {
               asyncOperations.add(exResult);
            }

         } else {
            processSyncOperation(exResult);
         }
      }
      // All async results of one call go to the async manager as a single batch, so they join the
      // same session's watch list together.
      if (!asyncOperations.isEmpty()) {
         _asyncOperationsUpdatesManager.sendUpdates(
                  asyncOperations.toArray(new OperationResultEx[asyncOperations.size()]));
      }
   }

   void shutdown() {
      _asyncOperationsUpdatesManager.shutdown();
   }

   /**
    * Sends the object change updates for a synchronous operation.
    *
    * @param operationResultEx
    */
   private void processSyncOperation(OperationResultEx operationResultEx) {
      if (operationResultEx == null) {
         return;
      }
      UpdatesUtil.sendObjectChangeUpdates(operationResultEx,
               _objRefService, _messagingService);
   }

   /**
    * Keeps an existing taskUid; otherwise asks the ObjectReferenceService for the task's uid and
    * writes it back. A lookup failure is logged rather than thrown, leaving the uid null or empty
    * so the caller skips the result.
    */
   private String getTaskUid(OperationResultEx exResult) {
      if (StringUtil.isNullOrEmpty(exResult.operationResult.taskUid)) {
         try {
            exResult.operationResult.taskUid = _objRefService
                     .getUid(exResult.operationResult.task);
         }
         catch (Exception ex) {
            _logger.error("Could not get the taskUid for the task", ex);
         }
      }
      return exResult.operationResult.taskUid;
   }

   /**
    * Each element is wrapped with the same opType, null elements included, so the output has the
    * same length and order as the input.
    */
   private static OperationResultEx[] convertToOpResultExArray(OperationResult[] opResults,
            OperationType opType) {
      OperationResultEx[] exArray = new OperationResultEx[opResults.length];
      for (int i = 0; i < opResults.length; i++) {
         exArray[i] = new OperationResultEx(opType, opResults[i]);
      }

      return exArray;
   }

}
