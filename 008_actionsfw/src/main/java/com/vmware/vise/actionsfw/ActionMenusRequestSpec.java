package com.vmware.vise.actionsfw;

import java.util.List;

/**
 * Contains the information needed for the actions service to find menus.
 */
public class ActionMenusRequestSpec {
   /**
    * The menu extension points to query; null stands for the service's default menu points.
    */
   public List<String> menuTypes;

   /**
    * The uids of the menus to return; null returns all menus of the points.
    */
   public List<String> menuIds;

   public ActionContext context;
}
