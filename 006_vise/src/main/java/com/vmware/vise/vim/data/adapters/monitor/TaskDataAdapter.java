package com.vmware.vise.vim.data.adapters.monitor;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.CoreModelConstants;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tasks of the session's VCs as {@link ClientTaskInfo}s (property "info") of the type
 * vsphere:Task: the recent tasks of each VC's task manager, of one entity when "info.entity" is
 * given, newest (by queue time) first. The task objects themselves stay with the property
 * collector's adapter, which gives their VC infos.
 */
@type(CoreModelConstants.TASK_TYPE)
public class TaskDataAdapter extends VcMonitorAdapter {
   private final ObjectReferenceService _objectReferenceService;

   public TaskDataAdapter(DataService dataService, ObjectReferenceService objectReferenceService) {
      super(dataService);
      _objectReferenceService = objectReferenceService;
   }

   @Override
   List<ResultItem> query(QuerySpec spec, Map<String, Object> values, Set<String> properties)
         throws Exception {
      Object entity = values.get(ENTITY);
      List<ManagedObjectReference> tasks = new ArrayList<ManagedObjectReference>();
      for (VcService vc : vcServices(entity)) {
         TaskManager taskManager = vc.getManagedObject(vc.getServiceInstanceContent().taskManager);
         ManagedObjectReference[] recent = taskManager.getRecentTask();
         Collections.addAll(tasks, recent == null ? new ManagedObjectReference[0] : recent);
      }
      List<ClientTaskInfo> infos = new ArrayList<ClientTaskInfo>();
      PropertyValue[] taskInfos = tasks.isEmpty() ? new PropertyValue[0]
            : QueryUtil.getProperty(_dataService, tasks.toArray(),
                  CoreModelConstants.INFO_PROPERTY);
      for (PropertyValue value : taskInfos) {
         TaskInfo info = (TaskInfo) value.value;
         if (info != null && (entity == null || entity.equals(info.entity))) {
            infos.add(clientTaskInfo(info, (ManagedObjectReference) value.resourceObject));
         }
      }
      infos.sort((a, b) -> b.queueTime.compareTo(a.queueTime));
      List<ResultItem> items = new ArrayList<ResultItem>();
      for (ClientTaskInfo info : infos) {
         items.add(item(info.taskRef, properties, CoreModelConstants.INFO_PROPERTY, info));
      }
      return items;
   }

   /** The client's info of a task, with its localized name and the uids of its objects. */
   private ClientTaskInfo clientTaskInfo(TaskInfo info, ManagedObjectReference task) {
      ClientTaskInfo result = new ClientTaskInfo();
      result.key = info.key;
      result.taskRef = info.task != null ? info.task : task;
      result.serverGuid = task.getServerGuid();
      String label = LocalizationUtil.getLocalizedMessage(info.descriptionId + ".label", null);
      result.description = label != null ? label : info.descriptionId;
      result.entity = info.entity;
      result.entityName = info.entityName;
      result.entityType = info.entity == null ? null : info.entity.getType();
      if (info.result instanceof ManagedObjectReference) {
         result.result = info.result;
         result.resultType = ((ManagedObjectReference) info.result).getType();
      }
      result.state = info.state == null ? null : TaskState.valueOf(info.state.name().toUpperCase());
      result.cancelable = info.cancelable;
      result.error = info.error;
      result.progress = info.progress == null ? -1 : info.progress;
      result.queueTime = date(info.queueTime);
      result.startTime = date(info.startTime);
      result.completionTime = date(info.completeTime);
      result.eventChainId = info.eventChainId;
      result.parentTaskKey = info.parentTaskKey;
      result.rootTaskKey = info.rootTaskKey;
      result.taskUid = _objectReferenceService.getUid(result.taskRef);
      result.entityUid = info.entity == null ? null : _objectReferenceService.getUid(info.entity);
      result.resultEntityUid = result.result == null ? null
            : _objectReferenceService.getUid(result.result);
      return result;
   }
}
