/*
 * Finds the {name} placeholders in an event's linkableFormattedMessage and maps each name to
 * entity info taken from the underlying server event. Each name is resolved first against an
 * EventEx's key/value arguments by exact key. Otherwise it is resolved by reading, through
 * reflection, a field named after the name's first dotted segment anywhere up the event's class
 * chain. Whatever value is found becomes a ClientEventEntityInfo only if it is one of the known
 * event-argument types. Names that cannot be resolved still get a map entry, with a null value.
 * The class keeps no state between calls.
 */
package com.vmware.vise.mvc.events;

import com.vmware.vim.binding.vim.event.AlarmEventArgument;
import com.vmware.vim.binding.vim.event.ComputeResourceEventArgument;
import com.vmware.vim.binding.vim.event.DatacenterEventArgument;
import com.vmware.vim.binding.vim.event.DatastoreEventArgument;
import com.vmware.vim.binding.vim.event.DvsEventArgument;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.event.HostEventArgument;
import com.vmware.vim.binding.vim.event.ManagedEntityEventArgument;
import com.vmware.vim.binding.vim.event.NetworkEventArgument;
import com.vmware.vim.binding.vim.event.ResourcePoolEventArgument;
import com.vmware.vim.binding.vim.event.VmEventArgument;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.core.model.event.ClientEventEntityInfo;
import com.vmware.vise.core.model.event.ClientEventInfo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkableEntityParser {

   /**
    * Parse the linkable formatted message to get the linkable entities
    */
   public Map<String, ClientEventEntityInfo> getLinkableEntities(
         ClientEventInfo clientEvent) {
      Map<String, ClientEventEntityInfo> linkableEntities = new HashMap<String, ClientEventEntityInfo>();
      // Matches one brace pair with no braces inside; "Host {host.name} in {datacenter.name}"
      // yields "{host.name}" and then "{datacenter.name}". The message must be non-null for the
      // matcher.
      String regex = "\\{[^{}]+\\}";
      Matcher matcher = Pattern.compile(regex).matcher(
            clientEvent.linkableFormattedMessage);
      while (matcher.find()) {
         // Each match starts with '{' and holds exactly one '}', so the substring is the inner
         // text: "{vm.name}" gives "vm.name".
         int startIndex = matcher.group().indexOf("{");
         int endIndex = matcher.group().indexOf("}");
         String dataName = matcher.group().substring(startIndex + 1, endIndex);
         ClientEventEntityInfo entityEvent = getClientEventEntityOf(dataName, clientEvent.serverEvent);
         // A repeated placeholder rewrites the same key with the same result; the value may be
         // null.
         linkableEntities.put(dataName, entityEvent);
      }

      return linkableEntities;
   }

   /**
    * Get a specified ClientEventEntityInfo
    */
   private ClientEventEntityInfo getClientEventEntityOf(String dataName,
         Object targetEvent) {
      // "vm.name" splits into ["vm", "name"], and only "vm" is used for the field lookup; the
      // regex guarantees at least one character.
      String[] subNames = dataName.split("\\.");
      ClientEventEntityInfo clientEntityEvent = null;
      if (targetEvent instanceof EventEx) {
         EventEx eventEx = (EventEx) targetEvent;
         // An EventEx with null arguments returns null at once, skipping the field-based fallback.
         if (eventEx.arguments == null) {
            return null;
         } else {
            for (KeyAnyValue keyAnyValue : eventEx.arguments) {
               // The key is compared with the full dotted name, not just its first segment.
               if (keyAnyValue.getKey().equals(dataName)) {
                  // The first matching key wins; if its value is not a known argument type, the
                  // result is null and no field lookup is tried.
                  clientEntityEvent = buildClientEventEntityInfoByEventArgument(keyAnyValue.getValue());
                  return clientEntityEvent;
               }
            }
         }
      }

      // Fallback for non-EventEx events and for an EventEx whose arguments lack the key: "vm.name"
      // reads a field named "vm".
      Object eventArgument = getEntityEventArgumentOf(subNames[0], targetEvent);
      // some times, the linkable formatted message data names refer to the event argument
      // by key, others, they refer by the field name, we try both of the two ways to
      // get the ClientEventEntityInfo
      clientEntityEvent = buildClientEventEntityInfoByEventArgument(eventArgument);
      return clientEntityEvent;
   }


   /**
    * Build ClientEventEntityInfo by event argument
    */
   private ClientEventEntityInfo buildClientEventEntityInfoByEventArgument(
         Object eventArgument) {
      // Each branch passes the argument to the matching ClientEventEntityInfo constructor; any
      // other type, and null, gives null.
      ClientEventEntityInfo clientEventEntityInfo = null;
      if (eventArgument instanceof ComputeResourceEventArgument) {
         clientEventEntityInfo = new ClientEventEntityInfo(
               (ComputeResourceEventArgument) eventArgument);
      } else if (eventArgument instanceof DatacenterEventArgument) {
         clientEventEntityInfo = new ClientEventEntityInfo(
               (DatacenterEventArgument) eventArgument);
      } else if (eventArgument instanceof DatastoreEventArgument) {
         clientEventEntityInfo = new ClientEventEntityInfo(
               (DatastoreEventArgument) eventArgument);
      } else if (eventArgument instanceof DvsEventArgument) {
         clientEventEntityInfo = new ClientEventEntityInfo(
               (DvsEventArgument) eventArgument);
      } else if (eventArgument instanceof HostEventArgument) {
         clientEventEntityInfo = new ClientEventEntityInfo(
               (HostEventArgument) eventArgument);
      } else if (eventArgument instanceof NetworkEventArgument) {
         clientEventEntityInfo = new ClientEventEntityInfo(
               (NetworkEventArgument) eventArgument);
      } else if (eventArgument instanceof VmEventArgument) {
         clientEventEntityInfo = new ClientEventEntityInfo(
               (VmEventArgument) eventArgument);
      } else if (eventArgument instanceof ManagedEntityEventArgument) {
         clientEventEntityInfo = new ClientEventEntityInfo(
               (ManagedEntityEventArgument) eventArgument);
      } else if (eventArgument instanceof AlarmEventArgument) {
         clientEventEntityInfo = new ClientEventEntityInfo(
               (AlarmEventArgument) eventArgument);
      } else if (eventArgument instanceof ResourcePoolEventArgument) {
         clientEventEntityInfo = new ClientEventEntityInfo(
               (ResourcePoolEventArgument) eventArgument);
      }

      return clientEventEntityInfo;
   }


   /**
    * Receives only the first dotted segment of the placeholder name.
    */
   private Object getEntityEventArgumentOf(String dataName, Object targetEvent) {
      return findFieldFromObjectHierarchy(dataName, targetEvent);
   }

   /**
    * Find the field with fieldName from the inherit-chain of targetEvent
    */
   private Object findFieldFromObjectHierarchy(String fieldName,
         Object targetEvent) {
      // targetEvent must be non-null, or getClass throws here.
      Class<?> clazz = targetEvent.getClass();
      while (true) {
         try {
            // getDeclaredField sees only fields declared on this exact class, hence the walk up
            // the superclasses. A missing field, or one that cannot be read without setAccessible,
            // throws; the exception is swallowed and the search moves on.
            Field field = clazz.getDeclaredField(fieldName);
            return field.get(targetEvent);
         } catch (Exception e) {
            // do nothing
         }
         clazz = clazz.getSuperclass();
         // Object's superclass is null, so the walk stops there and returns null when no class has
         // a readable field.
         if (clazz == null) {
            return null;
         }
      }
   }
}
