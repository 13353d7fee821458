/*
 * Serves task data under /tasks in three ways: recent tasks filtered by state and optionally by
 * the logged-in user, paged tasks optionally scoped to one object, and the flattened messages of a
 * task or event error stack. Recent tasks come from DataService, keep only ClientTaskInfo values
 * whose state matches, are sorted with the newest queue time first, and are then enriched in
 * place. Paged tasks come from QueryExecutor and keep every 'info' value unfiltered. Error stacks
 * come from ErrorReportService and are walked depth-first into strings.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.mvc.model.ObjectTypeSpec;
import com.vmware.vise.mvc.objecttypes.ObjectTypesManager;
import com.vmware.vise.mvc.tasks.TaskQueryUtil;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.common.error.ErrorReportArgs;
import com.vmware.vsphere.client.common.error.ErrorReportService;
import com.vmware.vsphere.client.common.error.ErrorStack;
import com.vmware.vsphere.client.security.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/tasks")
public class TasksController extends ExceptionHandler  {
   /**
    * These are the accepted taskState values. Matching uses equals, so it is case-sensitive, and
    * any other string gives an empty array.
    */
   public static final String ALL = "all";
   public static final String RUNNING = "running";
   public static final String FAILED = "failed";

   private final DataService _dataService;
   private final ObjectTypesManager _objectTypesManager;
   private final ObjectReferenceService _objectReferenceService;
   private final QueryExecutor _queryExecutor;
   private final ErrorReportService _errorReportService;

   @Autowired
   public TasksController(DataService ds,
            ObjectTypesManager otm,
            @Qualifier("objectReferenceService")
            ObjectReferenceService objectReferenceService,
            QueryExecutor queryExecutor,
            ErrorReportService errorReportService ) {
      _dataService = ds;
      _objectTypesManager = otm;
      _objectReferenceService = objectReferenceService;
      _queryExecutor = queryExecutor;
      _errorReportService = errorReportService;
   }

   /**
    * @param taskState optional query parameter, value is "all", "running" or "failed".
    * default is "all".
    * @param startedByLoggedInUserOnly optional query parameter, if true only the tasks
    * started by the logged in user are returned. default is true.
    *
    * @return an array containing the most recent
    * ClientTaskInfo objects. This is the condensed task information as
    * computed by the Task's feature Dynamic Data Object Manager.
    */
   @RequestMapping("/recenttasks")
   @ResponseBody
   public ClientTaskInfo[] getRecentTasks(
            @RequestParam(value = "taskState", defaultValue = "all") String taskState,
            @RequestParam(value = "startedByLoggedInUserOnly",
                     defaultValue = "true") boolean startedByLoggedInUserOnly)
            throws Exception {
      // This value stays null when tasks of all users are wanted, and null is then what the query
      // builder receives as the user name.
      String startedByUser = null;
      if (startedByLoggedInUserOnly) {
         UserSession userSession = Util.getUserSession();
         // Without a session there is no user name to filter by, so the request fails with
         // IllegalStateException instead of building a query without one.
         if (userSession == null) {
            throw new IllegalStateException("User is not logged in.");
         }
         startedByUser = userSession.userName;
      }
      // returns the latest tasks, limited to the logged in user
      // when startedByUser is set
      QuerySpec spec = TaskQueryUtil.createTaskQuerySpec(
               null /* root */,
               false /* include root */,
               true /* recursive descendants */,
               null /* ordering */,
               startedByUser,
               -1 /* pagesize */,
               0 /* result offset */);
      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = new QuerySpec[] { spec };

      Response response = _dataService.getData(requestSpec);
      ClientTaskInfo[] result = filterTasksBasedOnState(response, taskState);

      // Sorting runs after filtering, so only the kept tasks are ordered.
      Arrays.sort(result, queueTimeComparator);

      // process changes the sorted objects themselves, so the returned array carries the added
      // icon ids and uids.
      process(result);
      return result;
   }

   /**
    * When objectId is given, the tasks are scoped to that object; otherwise the root is null.
    * Unlike getRecentTasks, this handler neither filters by state nor sorts.
    */
   @RequestMapping("/")
   @ResponseBody
   public List<ClientTaskInfo> getTasks(
            @RequestParam(value = "objectId", required = false) String objectId,
            @RequestParam(value = "pageSize", defaultValue = "-1") int pageSize,
            @RequestParam(value = "requestedPage", defaultValue = "0") int requestedPage,
            @RequestParam(value = "requestingPrevPage", defaultValue = "false")
            boolean requestingPrevPage
            ) throws Exception {

      Object ref = null;
      if (objectId != null) {
         ref = _objectReferenceService.getReference(objectId, true);
      }

      QuerySpec spec = TaskQueryUtil.createTaskQuerySpec(ref,
               false, false, null, null, pageSize, requestedPage);

      // The result cap is set straight from pageSize after the spec is built, so by default the
      // executor receives -1.
      spec.resultSpec.maxResultCount = pageSize;

      ResultSet rs = _queryExecutor.getData(spec);
      // A missing result set becomes a null body, not an empty list.
      if (rs == null) {
         return null;
      } else {
         return formatResults(rs);
      }
   }

  /**
   * eventId, taskId and parentTaskId may each be absent; only serverGuid is required. All four are
   * copied unchanged into the report arguments.
   */
  @RequestMapping("/errorStack")
   @ResponseBody
   public List<String> getErrorStack(
           @RequestParam(value = "eventId", required = false) String eventId,
           @RequestParam(value = "taskId", required = false) String taskId,
           @RequestParam(value = "parentTaskId", required = false)
                                                    String parentTaskId,
           @RequestParam(value = "serverGuid", required = true) String serverGuid)
           throws Exception {
      ErrorReportArgs args = new ErrorReportArgs();
      args.eventId = eventId;
      args.taskId = taskId;
      args.parentTaskId = parentTaskId;
      args.serverGuid = serverGuid;

      ErrorStack errorStack = _errorReportService.getErrorStack(args);

      List<String> errorStackMessages = new LinkedList<String>();
      addErrorStackMessages(errorStackMessages, errorStack);

      return errorStackMessages;
   }

   /**
    * Appends the stack's own message when it is non-empty, then each localized message in order,
    * then recurses into each cause. For example, message A with messages [B] and one cause holding
    * message C yields A, B, C. errorStack must not be null.
    */
   private void addErrorStackMessages(List<String> errorStackMessages,
                                      ErrorStack errorStack) {
      if (!StringUtil.isNullOrEmpty(errorStack.message)) {
         errorStackMessages.add(errorStack.message);
      }
      if (errorStack.messages != null) {
         for (LocalizableMessage msg : errorStack.messages) {
            errorStackMessages.add(msg.getMessage());
         }
      }
      if (errorStack.cause != null) {
         for (ErrorStack cause : errorStack.cause) {
            addErrorStackMessages(errorStackMessages, cause);
         }
      }
   }

   /**
    * Collects every property named 'info' from every item, so an item with two such properties
    * adds two entries.
    */
   private List<ClientTaskInfo> formatResults(ResultSet rs) {
      List<ClientTaskInfo> ret = new ArrayList<ClientTaskInfo>();

      for (ResultItem item : rs.items) {
         for (PropertyValue pv : item.properties) {
            if (pv.propertyName.equals("info")) {
               ret.add((ClientTaskInfo) pv.value);
            }
         }
      }

      return ret;
   }

   /**
    * For each task, the icon id comes from its entity type's spec and is left unchanged when no
    * spec is registered. A SUCCESS task that reports progress -1 is set to 100. Uids are filled
    * for the task, entity and result references that are present.
    */
   private void process(ClientTaskInfo[] tasksInfo) {
      for (ClientTaskInfo clientTaskInfo : tasksInfo) {
         ObjectTypeSpec objectTypeSpec =
               _objectTypesManager.getObjectTypeSpec(clientTaskInfo.entityType);
         if (objectTypeSpec != null) {
            clientTaskInfo.entityIconId = objectTypeSpec.icon;
         }
         if (clientTaskInfo.progress == -1 &&
               clientTaskInfo.state.equals(TaskState.SUCCESS)) {
            // when task has completed, set progress value to 100
            clientTaskInfo.progress = 100;
         }
         // set taskUid from taskRef
         if (clientTaskInfo.taskRef != null) {
            clientTaskInfo.taskUid =
                  _objectReferenceService.getUid(clientTaskInfo.taskRef);
         }
         // set entityUid from entity
         if (clientTaskInfo.entity != null) {
            clientTaskInfo.entityUid =
                  _objectReferenceService.getUid(clientTaskInfo.entity);
         }
         // if task failed then there will be no result set
         if (clientTaskInfo.result != null) {
            clientTaskInfo.resultEntityUid =
                  _objectReferenceService.getUid(clientTaskInfo.result);
         }
      }

   }

   private ClientTaskInfo[] filterTasksBasedOnState(Response response, String taskState)
            throws Exception {
      ClientTaskInfo[] result;

      // A null response, null result sets or an empty array of them yields an empty array, never
      // null, so sorting and process always get an array.
      if (response == null || response.resultSet == null ||response.resultSet.length == 0) {
         result = new ClientTaskInfo[0];
      } else {
         ArrayList<ClientTaskInfo> clientTaskInfoList = new ArrayList<ClientTaskInfo>();
         // Only the first result set is read, which matches the single query spec that
         // getRecentTasks sends.
         for (ResultItem resultItem : response.resultSet[0].items) {
            // Only the first property of each item is checked, and items whose first property is
            // not an 'info' ClientTaskInfo are dropped. The constants differ, so each task is
            // added at most once. 'running' keeps QUEUED and RUNNING tasks, and 'failed' keeps
            // only ERROR.
            if (resultItem.properties.length > 0 &&
                     "info".equals(resultItem.properties[0].propertyName) &&
                     resultItem.properties[0].value instanceof ClientTaskInfo){
               ClientTaskInfo cti = (ClientTaskInfo) resultItem.properties[0].value;
               if (taskState.equals(ALL)) {
                  clientTaskInfoList.add(cti);
               }
               if (taskState.equals(RUNNING) &&
                        (cti.state == TaskState.QUEUED || cti.state == TaskState.RUNNING)) {
                     clientTaskInfoList.add(cti);
               }
               if (taskState.equals(FAILED) &&  cti.state == TaskState.ERROR) {
                  clientTaskInfoList.add(cti);
               }
            }
         }
         result = clientTaskInfoList.toArray(
                  new ClientTaskInfo[clientTaskInfoList.size()]);
      }
      return result;
   }

   /**
    * The comparator holds no state, so one static instance serves every request. Swapping the
    * arguments gives descending queueTime.
    */
   private static Comparator<ClientTaskInfo> queueTimeComparator =
            new Comparator<ClientTaskInfo>() {
      /**
       * Orders tasks by queue time, newest first.
       */
      public int compare(ClientTaskInfo object1, ClientTaskInfo object2) {
         return object2.queueTime.compareTo(object1.queueTime);
      }
   };
}
