package com.vmware.vise.plugin.manifest.model.object;

import com.vmware.vise.plugin.manifest.model.object.menu.Menu;
import com.vmware.vise.plugin.manifest.model.object.summary.Summary;
import com.vmware.vise.plugin.manifest.model.object.view.Category;

/**
 * What the plugin adds to one object type: a summary card, views under Configure and Monitor,
 * and menu actions.
 */
public class ObjectScope {

   public Summary summary;

   public Category configureCategory;

   public Category monitorCategory;

   public Menu menu;
}
