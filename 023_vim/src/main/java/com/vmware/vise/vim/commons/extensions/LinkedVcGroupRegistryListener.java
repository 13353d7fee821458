package com.vmware.vise.vim.commons.extensions;

import javax.servlet.http.HttpSession;

import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

/**
 * Told when a linked VC group is added to or removed from a session's registry, or when one of
 * its tags is added or removed.
 */
public interface LinkedVcGroupRegistryListener {

   void onGroupEvent(Event event);

   /**
    * A change of a registry: the group, the tag (empty for add and remove), the session of the
    * registry and the operation.
    */
   public static class Event {

      /** The kinds of change. */
      public enum GroupOp {
         add, remove, addTag, removeTag
      }

      public final LinkedVcGroup group;
      public final String tag;
      public HttpSession session;
      public final GroupOp operation;

      public Event(LinkedVcGroup group, String tag, HttpSession session, GroupOp operation) {
         this.group = group;
         this.tag = tag;
         this.session = session;
         this.operation = operation;
      }

      public HttpSession getSession() {
         return session;
      }
   }
}
