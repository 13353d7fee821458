// Stands in for the management server (VC): its task manager (recent tasks), event manager
// (description of the event types, queryEvents by entity and chain, postEvent), the triggered
// alarm states and configuration issues of its entities and its alarms' info, computed from the
// "eventDescription", "events", "alarms" and "issues" sections and the Task objects of the VC's
// data file; posted events are kept in memory.
package com.vmware.vim.vmomi.client.impl;

import static com.vmware.vim.vmomi.client.impl.InMemoryVcManagers.array;
import static com.vmware.vim.vmomi.client.impl.InMemoryVcManagers.key;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.alarm.AlarmInfo;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventDescription;
import com.vmware.vim.binding.vim.event.EventFilterSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

/**
 * The monitoring data of one VC file.
 *
 * <pre>
 * "eventDescription": {"category": [{"key": "info", "label": "Information"}, ...],
 *    "eventInfo": [{"key": "&lt;event type or eventTypeId&gt;", "category": "info",
 *       "description": "...", "fullFormat": "... {vm.name} ...", "formatOnVm": "...", ...}]},
 * "events": [{"type": "EventEx", "key": 1, "chainId": 1, "createdTime": "2026-01-01T10:00:00Z",
 *    "userName": "...", "fullFormattedMessage": "...", "eventTypeId": "...", "severity": "info",
 *    "vm": {"name": "web01", "vm": "@VirtualMachine:vm-20"}, "host": {...}, ...}],
 * "alarms": [{"key": "alarm-1", "name": "...",
 *    "triggered": [{"entity": "@VirtualMachine:vm-20", "overallStatus": "red",
 *                   "time": "...", "acknowledged": false}]}],
 * "issues": {"HostSystem:host-9": [&lt;events as above&gt;]}
 * </pre>
 *
 * An event's "type" is the wire name of its binding class (default EventEx). The recent tasks are
 * the file's Task objects. Posted events get the next key (and it as their chain when they have
 * none) and the time of posting when they carry none.
 */
final class InMemoryVcMonitor {
   private final JsonObject _file;
   private final Gson _gson;
   private final List<Event> _events = new ArrayList<Event>();

   InMemoryVcMonitor(JsonObject file, Gson gson) {
      _file = file;
      _gson = gson;
      for (JsonElement e : array(_file, "events")) {
         _events.add(event(e.getAsJsonObject()));
      }
   }

   /** The answer to a call on the task or event manager, an entity or an alarm. */
   Object call(ManagedObjectReference mor, String method, Object[] args) {
      switch (method) {
         case "getRecentTask":
            return getRecentTask(mor);
         case "getDescription":
            if (!mor.getType().equals("EventManager")) {
               break;
            }
            return getDescription();
         case "queryEvents":
            return queryEvents((EventFilterSpec) args[0]);
         case "postEvent":
            postEvent((Event) args[0]);
            return null;
         case "getTriggeredAlarmState":
            return getTriggeredAlarmState(mor);
         case "getConfigIssue":
            return getConfigIssue(mor);
         case "getInfo":
            if (!mor.getType().equals("Alarm")) {
               break;
            }
            return getAlarmInfo(mor);
         default:
            break;
      }
      throw new NotSupported(mor.getType() + "." + method + " is not offered by this server");
   }

   private ManagedObjectReference[] getRecentTask(ManagedObjectReference taskManager) {
      List<ManagedObjectReference> tasks = new ArrayList<ManagedObjectReference>();
      for (String key : objects().keySet()) {
         if (key.startsWith("Task:")) {
            tasks.add(new ManagedObjectReference("Task", key.substring("Task:".length()),
                  taskManager.getServerGuid()));
         }
      }
      return tasks.toArray(new ManagedObjectReference[tasks.size()]);
   }

   private EventDescription getDescription() {
      JsonObject json = _file.has("eventDescription") ? _file.getAsJsonObject("eventDescription")
            : new JsonObject();
      EventDescription description = new EventDescription();
      description.category = _gson.fromJson(array(json, "category"), ElementDescription[].class);
      List<EventDescription.EventDetail> details = new ArrayList<EventDescription.EventDetail>();
      for (JsonElement e : array(json, "eventInfo")) {
         JsonObject o = e.getAsJsonObject().deepCopy();
         String key = o.remove("key").getAsString();
         EventDescription.EventDetail detail =
               _gson.fromJson(o, EventDescription.EventDetail.class);
         detail.key = new TypeNameImpl(key);
         details.add(detail);
      }
      description.eventInfo = details.toArray(new EventDescription.EventDetail[details.size()]);
      return description;
   }

   /**
    * The events of the chain, if one is given, and of the entity, if one is given: those with an
    * argument naming the entity (recursion self), one of its descendants (children) or either
    * (all); newest first.
    */
   private Event[] queryEvents(EventFilterSpec filter) {
      List<Event> found = new ArrayList<Event>();
      synchronized (_events) {
         for (Event event : _events) {
            if ((filter.eventChainId == null || filter.eventChainId == event.chainId)
                  && (filter.entity == null || concerns(event, filter.entity))) {
               found.add(0, event);
            }
         }
      }
      return found.toArray(new Event[found.size()]);
   }

   private void postEvent(Event event) {
      synchronized (_events) {
         event.key = _events.isEmpty() ? 1 : _events.get(_events.size() - 1).key + 1;
         event.chainId = event.chainId == 0 ? event.key : event.chainId;
         event.createdTime = event.createdTime == null ? Calendar.getInstance() : event.createdTime;
         _events.add(event);
      }
   }

   /** The alarm states of the entity and of its descendants. */
   private AlarmState[] getTriggeredAlarmState(ManagedObjectReference entity) {
      List<AlarmState> states = new ArrayList<AlarmState>();
      for (JsonElement alarm : array(_file, "alarms")) {
         JsonObject a = alarm.getAsJsonObject();
         for (JsonElement triggered : array(a, "triggered")) {
            AlarmState state = _gson.fromJson(triggered, AlarmState.class);
            state.alarm = new ManagedObjectReference("Alarm", a.get("key").getAsString(),
                  entity.getServerGuid());
            state.key = state.alarm.getValue() + "." + state.entity.getValue();
            if (isWithin(key(state.entity), key(entity), true)) {
               states.add(state);
            }
         }
      }
      return states.toArray(new AlarmState[states.size()]);
   }

   private Event[] getConfigIssue(ManagedObjectReference entity) {
      List<Event> issues = new ArrayList<Event>();
      JsonObject all = _file.has("issues") ? _file.getAsJsonObject("issues") : new JsonObject();
      for (JsonElement e : array(all, key(entity))) {
         issues.add(event(e.getAsJsonObject()));
      }
      return issues.toArray(new Event[issues.size()]);
   }

   private AlarmInfo getAlarmInfo(ManagedObjectReference alarm) {
      for (JsonElement e : array(_file, "alarms")) {
         if (e.getAsJsonObject().get("key").getAsString().equals(alarm.getValue())) {
            return _gson.fromJson(e, AlarmInfo.class);
         }
      }
      throw new ManagedObjectNotFound(alarm);
   }

   private boolean concerns(Event event, EventFilterSpec.ByEntity filter) {
      String wanted = key(filter.entity);
      for (Object argument : new Object[] {event.vm, event.host, event.computeResource,
            event.datacenter}) {
         ManagedObjectReference entity = entityOf(argument);
         if (entity != null && isWithin(key(entity), wanted,
               filter.recursion != EventFilterSpec.RecursionOption.children)
               && (filter.recursion != EventFilterSpec.RecursionOption.self
                  || key(entity).equals(wanted))) {
            return true;
         }
      }
      return false;
   }

   /** Whether the object lies below the ancestor (or, with self, is the ancestor itself). */
   private boolean isWithin(String key, String ancestor, boolean self) {
      for (String k = self ? key : parent(key); k != null; k = parent(k)) {
         if (k.equals(ancestor)) {
            return true;
         }
      }
      return false;
   }

   private String parent(String key) {
      JsonObject object = objects().getAsJsonObject(key);
      return object != null && object.has("parent")
            ? object.get("parent").getAsString().substring(1) : null;
   }

   /** The entity that an event argument (VmEventArgument, HostEventArgument, ...) names. */
   private static ManagedObjectReference entityOf(Object argument) {
      if (argument == null) {
         return null;
      }
      for (java.lang.reflect.Field field : argument.getClass().getFields()) {
         if (field.getType() == ManagedObjectReference.class) {
            try {
               return (ManagedObjectReference) field.get(argument);
            } catch (IllegalAccessException e) {
               return null;
            }
         }
      }
      return null;
   }

   /** An event of the file, of the binding class that its "type" names. */
   private Event event(JsonObject json) {
      String type = json.has("type") ? json.get("type").getAsString() : "EventEx";
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type);
      if (vmodlType == null) {
         throw new IllegalStateException("No event type " + type);
      }
      return (Event) _gson.fromJson(json, vmodlType.getTypeClass());
   }

   private JsonObject objects() {
      return _file.getAsJsonObject("objects");
   }
}
