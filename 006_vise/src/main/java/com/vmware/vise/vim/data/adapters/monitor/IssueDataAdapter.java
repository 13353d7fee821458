package com.vmware.vise.vim.data.adapters.monitor;

import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.alarm.Alarm;
import com.vmware.vim.binding.vim.alarm.AlarmInfo;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.CoreModelConstants;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.core.model.monitor.IssueStatus;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The issues of the session's VCs as {@link IssueInfo}s (property "info"): of the type
 * "AlarmIssue" the triggered alarms (all, or those of the entity "info.entity"), of the type
 * "Issue" the configuration issues of the entity "info.entity"; newest first.
 */
@type(IssueDataAdapter.ALARM_ISSUE + "," + IssueDataAdapter.ISSUE)
public class IssueDataAdapter extends VcMonitorAdapter {
   static final String ALARM_ISSUE = "AlarmIssue";
   static final String ISSUE = "Issue";

   /** The issue type of the triggered alarms. */
   private static final String ALARM = "Alarm";

   public IssueDataAdapter(DataService dataService) {
      super(dataService);
   }

   @Override
   List<ResultItem> query(QuerySpec spec, Map<String, Object> values, Set<String> properties)
         throws Exception {
      Object entity = values.get(ENTITY);
      boolean alarms = ALARM_ISSUE.equals(spec.resourceSpec.constraint.targetType);
      Map<Object, IssueInfo> issues = new LinkedHashMap<Object, IssueInfo>();
      for (VcService vc : vcServices(entity)) {
         ManagedObjectReference ref = entity instanceof ManagedObjectReference
               ? (ManagedObjectReference) entity : vc.getServiceInstanceContent().rootFolder;
         ManagedEntity managedEntity = vc.getManagedObject(ref);
         if (alarms) {
            AlarmState[] states = managedEntity.getTriggeredAlarmState();
            for (AlarmState state : states == null ? new AlarmState[0] : states) {
               if (entity == null || entity.equals(state.entity)) {
                  issues.put(DefaultUriSchemeUtil.createUri(ALARM_ISSUE, vc.getServiceGuid() + ":"
                        + state.key), alarmIssue(state, vc));
               }
            }
         } else if (entity != null) {
            Event[] events = managedEntity.getConfigIssue();
            for (Event event : events == null ? new Event[0] : events) {
               issues.put(DefaultUriSchemeUtil.createUri(ISSUE, vc.getServiceGuid() + ":"
                     + ref.getValue() + ":" + event.key), configIssue(event, ref));
            }
         }
      }
      List<Object> entities = new ArrayList<Object>();
      for (IssueInfo issue : issues.values()) {
         entities.add(issue.entity);
      }
      Map<Object, String> names = names(entities);
      List<Map.Entry<Object, IssueInfo>> sorted = new ArrayList<Map.Entry<Object, IssueInfo>>(
            issues.entrySet());
      sorted.sort((a, b) -> b.getValue().timestamp.compareTo(a.getValue().timestamp));
      List<ResultItem> items = new ArrayList<ResultItem>();
      for (Map.Entry<Object, IssueInfo> issue : sorted) {
         issue.getValue().entityName = names.get(issue.getValue().entity);
         items.add(item(issue.getKey(), properties, CoreModelConstants.INFO_PROPERTY,
               issue.getValue()));
      }
      return items;
   }

   /**
    * A triggered alarm: its alarm's name, its overall status (red, yellow) as details, new until
    * acknowledged.
    */
   private static IssueInfo alarmIssue(AlarmState state, VcService vc) {
      AlarmInfo alarm = vc.<Alarm>getManagedObject(state.alarm).getInfo();
      IssueInfo issue = new IssueInfo();
      issue.typeDisplayName = ALARM;
      issue.entity = state.entity;
      issue.description = alarm.name;
      issue.timestamp = date(state.time);
      issue.status = Boolean.TRUE.equals(state.acknowledged) ? IssueStatus.ACKNOWLEDGED
            : IssueStatus.NEW;
      issue.source = "AlarmManager";
      issue.details = state.overallStatus == null ? null : state.overallStatus.name();
      issue.service = state.key;
      return issue;
   }

   /** A configuration issue: the event's message, its type id as details. */
   private static IssueInfo configIssue(Event event, ManagedObjectReference entity) {
      IssueInfo issue = new IssueInfo();
      String type = event instanceof EventEx ? ((EventEx) event).eventTypeId
            : event.getClass().getSimpleName();
      issue.typeDisplayName = type;
      issue.entity = entity;
      issue.description = event.fullFormattedMessage;
      issue.timestamp = date(event.createdTime);
      issue.status = IssueStatus.NEW;
      issue.source = "EventManager";
      issue.details = type;
      issue.service = event.key;
      return issue;
   }
}
