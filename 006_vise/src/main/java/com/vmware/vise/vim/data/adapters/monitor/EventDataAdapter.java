package com.vmware.vise.vim.data.adapters.monitor;

import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.event.ComputeResourceEventArgument;
import com.vmware.vim.binding.vim.event.DatacenterEventArgument;
import com.vmware.vim.binding.vim.event.EntityEventArgument;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventDescription;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.event.EventFilterSpec;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.event.HostEventArgument;
import com.vmware.vim.binding.vim.event.VmEventArgument;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.CoreModelConstants;
import com.vmware.vise.core.model.event.ClientEventDetailInfo;
import com.vmware.vise.core.model.event.ClientEventEntityInfo;
import com.vmware.vise.core.model.event.ClientEventInfo;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The events of the session's VCs (type "Event", the binding class's name, as the events view
 * asks): those of an entity ("info.entity" with "info.recursion"), of a VC ("info.serverGuid")
 * or of an event chain ("info.eventChainId"), newest first, in pages of {@link #PAGE_SIZE}
 * ("info.currentPage"; a page is found by its number, so "requestingPrevPage" needs no state).
 * Properties: "info" (a {@link ClientEventInfo} whose messages and category follow the VC's
 * description of the event type), "taskInfoName" (the name of the task of the event's chain)
 * and "contextSensitiveMessage" (the message as the VC formats it on the type of the
 * "contextObject" parameter, else the full message).
 */
@type("Event")
public class EventDataAdapter extends VcMonitorAdapter {
   /** The number of events of a page. */
   static final int PAGE_SIZE = 100;

   private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

   public EventDataAdapter(DataService dataService) {
      super(dataService);
   }

   @Override
   int pageSize(QuerySpec spec) {
      return PAGE_SIZE;
   }

   @Override
   List<ResultItem> query(QuerySpec spec, Map<String, Object> values, Set<String> properties)
         throws Exception {
      Object entity = values.get(ENTITY);
      Object serverGuid = values.get(CoreModelConstants.INFO_SERVERGUID_PROPERTY);
      EventFilterSpec filter = new EventFilterSpec();
      filter.eventChainId = (Integer) values.get(CoreModelConstants.INFO_EVENTCHAINID_PROPERTY);
      if (entity instanceof ManagedObjectReference) {
         filter.entity = new EventFilterSpec.ByEntity();
         filter.entity.entity = (ManagedObjectReference) entity;
         String recursion = (String) values.get(CoreModelConstants.INFO_RECURSION_PROPERTY);
         filter.entity.recursion = recursion == null ? EventFilterSpec.RecursionOption.self
               : EventFilterSpec.RecursionOption.valueOf(
                     recursion.substring("recursion.".length()));
      }
      Map<String, String> taskNames =
            properties.contains(CoreModelConstants.TASK_INFO_NAME_PROPERTY)
            ? taskNames() : new HashMap<String, String>();
      Object context = contextObject(spec);
      List<ClientEventInfo> infos = new ArrayList<ClientEventInfo>();
      Map<ClientEventInfo, String> contextMessages = new HashMap<ClientEventInfo, String>();
      for (VcService vc : vcServices(entity)) {
         String guid = vc.getServiceGuid();
         if (serverGuid != null && !serverGuid.equals(guid)) {
            continue;
         }
         EventManager eventManager =
               vc.getManagedObject(vc.getServiceInstanceContent().eventManager);
         EventDescription description = eventManager.getDescription();
         Event[] events = eventManager.queryEvents(filter);
         for (Event event : events == null ? new Event[0] : events) {
            ClientEventInfo info = clientEventInfo(event, guid, description);
            infos.add(info);
            String format = context instanceof ManagedObjectReference && info.eventDetail != null
                  ? formatOn(info.eventDetail, ((ManagedObjectReference) context).getType()) : null;
            contextMessages.put(info, format == null ? info.fullFormattedMessage
                  : format(format, event, false));
         }
      }
      infos.sort((a, b) -> b.createdTime.compareTo(a.createdTime));
      List<ResultItem> items = new ArrayList<ResultItem>();
      for (ClientEventInfo info : infos) {
         items.add(item(DefaultUriSchemeUtil.createUri("Event", info.serverGuid + ":" + info.key),
               properties, CoreModelConstants.INFO_PROPERTY, info,
               CoreModelConstants.TASK_INFO_NAME_PROPERTY,
               taskNames.get(info.serverGuid + ":" + info.chainId),
               CoreModelConstants.CONTEXT_SENSITIVE_MESSAGE_PROPERTY, contextMessages.get(info)));
      }
      return items;
   }

   /** The client's info of an event, its texts following the detail of its type. */
   private static ClientEventInfo clientEventInfo(Event event, String serverGuid,
         EventDescription description) {
      ClientEventInfo info = new ClientEventInfo();
      info.serverEvent = event;
      info.eventType = event.getClass().getSimpleName();
      info.eventTypeId = event instanceof EventEx ? ((EventEx) event).eventTypeId : info.eventType;
      EventDescription.EventDetail detail = null;
      for (EventDescription.EventDetail d : description == null || description.eventInfo == null
            ? new EventDescription.EventDetail[0] : description.eventInfo) {
         detail = d.getKey().getName().equals(info.eventTypeId) ? d : detail;
      }
      info.eventDetail = detail == null ? null : new ClientEventDetailInfo(detail);
      info.createdTime = date(event.createdTime);
      info.userName = event.userName;
      info.fullFormattedMessage = event.fullFormattedMessage;
      info.linkableFormattedMessage = detail != null && detail.fullFormat != null
            ? format(detail.fullFormat, event, true)
            : event.fullFormattedMessage != null ? event.fullFormattedMessage : info.eventTypeId;
      info.categoryKey = detail != null ? detail.category
            : event instanceof EventEx ? ((EventEx) event).severity : null;
      for (ElementDescription category : description == null || description.category == null
            ? new ElementDescription[0] : description.category) {
         info.categoryName = category.key.equals(info.categoryKey) ? category.label
               : info.categoryName;
      }
      info.longDescription = detail == null ? null : detail.longDescription;
      info.serverGuid = serverGuid;
      info.key = event.key;
      info.chainId = event.chainId;
      info.associatedEntities = new LinkedHashMap<String, ClientEventEntityInfo>();
      String[] names = {"vm", "host", "computeResource", "datacenter"};
      EntityEventArgument[] arguments = {event.vm, event.host, event.computeResource,
            event.datacenter};
      for (int i = 0; i < names.length; i++) {
         ClientEventEntityInfo entity = entityInfo(arguments[i]);
         if (entity != null && info.targetEntityMor == null) {
            info.targetEntityMor = entity.entity;
            info.targetEntityName = entity.name;
         }
         if (entity != null) {
            info.associatedEntities.put(names[i], entity);
         }
      }
      return info;
   }

   private static ClientEventEntityInfo entityInfo(EntityEventArgument argument) {
      return argument instanceof VmEventArgument
               ? new ClientEventEntityInfo((VmEventArgument) argument)
            : argument instanceof HostEventArgument
               ? new ClientEventEntityInfo((HostEventArgument) argument)
            : argument instanceof ComputeResourceEventArgument
               ? new ClientEventEntityInfo((ComputeResourceEventArgument) argument)
            : argument instanceof DatacenterEventArgument
               ? new ClientEventEntityInfo((DatacenterEventArgument) argument) : null;
   }

   /** The format of the detail on an object of the type, null when it has none. */
   private static String formatOn(ClientEventDetailInfo detail, String type) {
      switch (type) {
         case "VirtualMachine":
            return detail.formatOnVm;
         case "HostSystem":
            return detail.formatOnHost;
         case "ComputeResource":
         case "ClusterComputeResource":
            return detail.formatOnComputeResource;
         case "Datacenter":
            return detail.formatOnDatacenter;
         default:
            return null;
      }
   }

   /**
    * Fills each {path} of the format from the event: an argument of an EventEx by its key, else
    * the event's fields along the path. With linkable, a placeholder that names an entity
    * argument is kept for the client to link.
    */
   static String format(String format, Event event, boolean linkable) {
      Matcher matcher = PLACEHOLDER.matcher(format);
      StringBuffer result = new StringBuffer();
      while (matcher.find()) {
         String path = matcher.group(1);
         Object value = event;
         KeyAnyValue[] arguments = event instanceof EventEx ? ((EventEx) event).arguments : null;
         for (KeyAnyValue argument : arguments == null ? new KeyAnyValue[0] : arguments) {
            value = argument.getKey().equals(path) ? argument.getValue() : value;
         }
         String[] names = value == event ? path.split("\\.") : new String[0];
         for (int i = 0; i < names.length && value != null
               && !(linkable && value instanceof EntityEventArgument); i++) {
            try {
               value = value.getClass().getField(names[i]).get(value);
            } catch (ReflectiveOperationException e) {
               value = null;
            }
         }
         String text = linkable && value instanceof EntityEventArgument ? matcher.group()
               : value instanceof EntityEventArgument ? ((EntityEventArgument) value).name
               : value == null ? "" : String.valueOf(value);
         matcher.appendReplacement(result, Matcher.quoteReplacement(text));
      }
      matcher.appendTail(result);
      return result.toString();
   }

   /** The "contextObject" parameter of the query's property specs. */
   private static Object contextObject(QuerySpec spec) {
      Object context = null;
      for (PropertySpec propertySpec : spec.resourceSpec.propertySpecs == null
            ? new PropertySpec[0] : spec.resourceSpec.propertySpecs) {
         for (ParameterSpec parameter : propertySpec.parameters == null ? new ParameterSpec[0]
               : propertySpec.parameters) {
            if (CoreModelConstants.CONTEXT_OBJECT_PARAMETER_NAME.equals(parameter.propertyName)) {
               context = parameter.parameter;
            }
         }
      }
      return context;
   }

   /** The names of the recent tasks of the session's VCs, by "serverGuid:eventChainId". */
   private Map<String, String> taskNames() throws Exception {
      PropertyConstraint recent = QueryUtil.createPropertyConstraint(CoreModelConstants.TASK_TYPE,
            CoreModelConstants.INFO_RECENTTASKS_PROPERTY,
            com.vmware.vise.data.query.Comparator.EQUALS, Boolean.TRUE);
      ResultSet tasks = QueryUtil.getData(_dataService, QueryUtil.buildQuerySpec(recent,
            new String[] { CoreModelConstants.INFO_PROPERTY }));
      Map<String, String> names = new HashMap<String, String>();
      for (ResultItem item : tasks.items == null ? new ResultItem[0] : tasks.items) {
         if (item.properties.length > 0 && item.properties[0].value instanceof ClientTaskInfo) {
            ClientTaskInfo task = (ClientTaskInfo) item.properties[0].value;
            names.put(task.serverGuid + ":" + task.eventChainId, task.description);
         }
      }
      return names;
   }
}
