package com.vmware.vise.actionsfw;

/**
 * Contains the information needed for the actions service to find the toolbar actions
 * of a list view.
 */
public class ActionToolbarRequestSpec {
   /**
    * The list view (region) whose prioritized actions are returned.
    */
   public String listViewId;

   public ActionContext context;
}
