/*
 * Carries what the actions service needs to pick actions: wanted action uids, target types, a
 * policy for global actions that starts as INCLUDE, and the target context. The clone can have its
 * lists and context changed without affecting the original.
 */
package com.vmware.vise.actionsfw;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the information needed for the actions service to find
 * appropriate actions.
 *
 */
public class ActionsRequestSpec implements Cloneable {
   public List<String> actionUids;
   public List<String> targetTypes;
   public RequestPolicy globalActions = RequestPolicy.INCLUDE;
   public ActionContext context;

   @Override
   public ActionsRequestSpec clone() {
      try {
         ActionsRequestSpec clone = (ActionsRequestSpec) super.clone();
         // The lists are copied so that adding or removing entries on the clone leaves the
         // original's lists unchanged; the String elements themselves are shared.
         clone.actionUids = this.actionUids == null ? null :
                           new ArrayList<String>(this.actionUids);
         clone.targetTypes = this.targetTypes == null ? null :
                           new ArrayList<String>(this.targetTypes);
         // ActionContext.clone copies the target list, but the target objects in it are still
         // shared with the original.
         clone.context = this.context == null ? null : this.context.clone();
         return clone;
      } catch (CloneNotSupportedException e) {
         // this will never happen
         throw new AssertionError();
      }
   }
}
