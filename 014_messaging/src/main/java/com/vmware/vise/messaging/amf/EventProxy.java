/*
 * Fills in the full formatted message of VIM events just before they are serialized.
 * getInstanceToSerialize first swaps fault-tolerance markers in the event's VM name for localized
 * suffixes. It then builds a message-catalog key from the event's type, localizes it, and fills
 * {a.b} placeholders by walking property paths through the proxy's getValue via resolveValue and
 * toStringValue. The VM name is changed on the event object itself, so it is put back after
 * formatting, and the substituted name survives only inside the stored message.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.event.ExtendedEvent;
import com.vmware.vim.binding.vim.event.VmEventArgument;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.core.model.BooleanDataObject;
import com.vmware.vise.core.model.DateDataObject;
import com.vmware.vise.core.model.NumberDataObject;
import com.vmware.vise.core.model.StringDataObject;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventProxy extends DataObjectProxy {
   private static final Log _logger = LogFactory.getLog(EventProxy.class);
   static final long serialVersionUID = -4141214967245211278L;
   /*
    * Suffix indicating this VM is the primary VM of FT.
    */
   static final String FT_PRIMARY_NAME_SUFFIX = "\\p";
   /*
    * Suffix indicating this VM is the secondary VM of FT.
    */
   static final String FT_SECONDARY_NAME_SUFFIX = "\\s";

   public EventProxy() {
      this(null);
   }

   public EventProxy(final Object defaultInstance) {
      super(defaultInstance);
   }

   /**
    * @see DataObjectProxy#getInstanceToSerialize(Object)
    */
   @Override
   public Object getInstanceToSerialize(final Object instance) {
      // Instances that are not events pass through unchanged.
      if (instance instanceof Event) {
         Event event = (Event) instance;
         String key = null;
         KeyAnyValue[] args = null;
         // resolve FT VM name this event
         final String oldName = fixupFTVmName(event.getVm());

         // The key depends on the event kind: ExtendedEvent and EventEx use their event type id,
         // and any other event uses its simple class name, e.g. a class named VmFooEvent gives
         // "VmFooEvent.fullFormat"; only EventEx supplies format arguments.
         if (event instanceof ExtendedEvent) {
            ExtendedEvent ee = (ExtendedEvent) event;
            key = ee.getEventTypeId() + ".fullFormat";
         } else if (event instanceof EventEx) {
            EventEx ee = (EventEx) event;
            key = ee.getEventTypeId() + ".fullFormat";
            args = ee.getArguments();
         } else {
            key = event.getClass().getSimpleName() + ".fullFormat";
         }

         if (key != null) {
            // Strips a leading "Vmomi.Event.", so "Vmomi.Event.X.fullFormat" is looked up as
            // "X.fullFormat".
            if (key.startsWith("Vmomi.Event.")) {
               key = key.substring("Vmomi.Event.".length());
            }

            String message = LocalizationUtil.getLocalizedMessage(key, args);
            // Placeholders are filled from the same instance whose VM name was just rewritten, so
            // {vm.name} picks up the localized fault-tolerance suffix.
            message = formatMessage(message, instance);

            // When localization yields null, the event keeps whatever full formatted message it
            // already had.
            if (message != null) {
               event.setFullFormattedMessage(message);
            }
         }

         // recover to the original name temporarily
         if (oldName != null) {
            // oldName is non-null only when the event had a VM argument; restoring it puts the \p
            // or \s marker back on the object being serialized.
            final VmEventArgument vmArgument = event.getVm();
            if (vmArgument != null) {
               vmArgument.setName(oldName);
            }
         }
      }

      return instance;
   }

   /**
    * Replace arguments within braces like {a.b} with values of the
    * corresponding property of the object specified by the argument.
    *
    * @param message
    *           message to format
    * @param source
    *           filled into the message
    */
   private String formatMessage(final String message, final Object source) {
      if (message == null) {
         return message;
      }

      // Single pass over the message: text outside braces is copied, and each brace pair is
      // replaced by its resolved value, or by nothing when that is null; e.g. "Powered on
      // {vm.name}" with a VM named "web" gives "Powered on web".
      final StringBuffer buffer = new StringBuffer();
      int start = -1;
      int end = -1;
      final int len = message.length();
      for (int i = 0; i < len; i++) {
         final char ch = message.charAt(i);
         switch (ch) {
         case '{':
            // A second '{' before any '}' moves the start, so the characters after the earlier '{'
            // are not copied.
            start = i;
            break;
         case '}':
            // A '}' with no open brace is dropped, not copied.
            if (start == -1) {
               break;
            }

            end = i;
            String key = message.substring(start + 1, end);
            start = -1;
            final String value = this.resolveValue(source, key.split("\\."));
            if (value != null) {
               buffer.append(value);
            }
            break;
         default:
            if (start == -1) {
               buffer.append(ch);
            }
         }
      }

      // An opening brace that is never closed is copied through verbatim, together with the rest
      // of the message.
      if (start != -1) {
         buffer.append(message.substring(start));
      }

      return buffer.toString();
   }

   /**
    * Resolve the value of the property specified by the "paths" arguments.
    *
    * @param source object used to resolve property value.
    * @param paths property paths.
    * @return string representation of the value resolved.
    */
   private String resolveValue(final Object source, final String[] paths) {
      Object obj = source;

      if (obj == null) {
         return null;
      }

      // Each call consumes one path segment: ["vm","name"] reads vm from the event, then recurses
      // to read name from that result; a null object at any level ends with null.
      if (paths.length == 0) {
         return toStringValue(obj);
      }

      final String path = paths[0];
      try {
         obj = this.getValue(obj, path);

         if (paths.length == 1) {
            return toStringValue(obj);
         }
      } catch (Exception e) {
         // Any exception while reading a segment abandons the whole path, so the placeholder is
         // left empty.
         _logger.warn("Failed to resolve path " + Arrays.toString(paths));
         return null;
      }

      final String[] tmpPaths = new String[paths.length - 1];
      System.arraycopy(paths, 1, tmpPaths, 0, tmpPaths.length);

      return resolveValue(obj, tmpPaths);
   }

   private String toStringValue(Object obj) {
      // Unset booleans and numbers, and null, become the empty string rather than "null"; the
      // other data objects yield their wrapped value.
      String result = "";
      if (obj instanceof StringDataObject) {
         result = ((StringDataObject) obj).getValue();
      } else if (obj instanceof BooleanDataObject) {
         final BooleanDataObject bdo = (BooleanDataObject) obj;
         if (!bdo.getIsUnset()) {
            result = String.valueOf(bdo.isValue());
         }
      } else if (obj instanceof NumberDataObject) {
         final NumberDataObject ndo = (NumberDataObject) obj;
         if (!ndo.getIsUnset()) {
            result = String.valueOf(ndo.getValue());
         }
      } else if (obj instanceof DateDataObject) {
         // TODO is toString appropriate for dates?
         result = String.valueOf(((DateDataObject) obj).getValue());
      } else if (obj != null) {
         result = String.valueOf(obj);
      }
      return result;
   }

   /**
    * Returns the original name after writing the substituted one back into the argument; returns
    * null when there is no VM argument.
    */
   private String fixupFTVmName(final VmEventArgument vmArgument) {
      if (vmArgument == null) {
         return null;
      }

      String name = vmArgument.getName();
      String oldName = name;
      // E.g. "db\p" becomes "db" followed by the text for "enum.ft.primary.suffix"; each marker is
      // replaced only if its localized suffix is non-null.
      int pos = name.indexOf(FT_PRIMARY_NAME_SUFFIX);
      String ftPrimarySuffix = null;
      if (pos >= 0) {
         ftPrimarySuffix = LocalizationUtil.getLocalizedMessage(
               "enum.ft.primary.suffix", null);

         if (ftPrimarySuffix != null) {
            name = name.replace(FT_PRIMARY_NAME_SUFFIX, ftPrimarySuffix);
         }
      }

      pos = name.indexOf(FT_SECONDARY_NAME_SUFFIX);
      String ftSecondarySuffix = null;
      if (pos >= 0) {
         ftSecondarySuffix = LocalizationUtil.getLocalizedMessage(
               "enum.ft.secondary.suffix", null);
         if (ftSecondarySuffix != null) {
            name = name.replace(FT_SECONDARY_NAME_SUFFIX, ftSecondarySuffix);
         }
      }

      vmArgument.setName(name);

      return oldName;
   }
}
