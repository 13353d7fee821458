package com.vmware.vise.plugin.manifest.model.object.menu;

import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconReference;

/**
 * A menu action and its trigger.
 */
public class Action<T extends ActionTrigger> extends MenuItem {

   private String id;

   private String labelKey;

   private SpriteSheetIconReference icon;

   private Boolean acceptsMultipleTargets;

   private final T trigger;

   public Action(final T trigger) {
      super("action");
      this.trigger = trigger;
   }

   public void setId(final String id) {
      this.id = id;
   }

   public void changeLabelKey(final String labelKey) {
      this.labelKey = labelKey;
   }

   public void changeIcon(final SpriteSheetIconReference icon) {
      this.icon = icon;
   }

   public void changeAcceptsMultipleTargets(final boolean acceptsMultipleTargets) {
      this.acceptsMultipleTargets = acceptsMultipleTargets;
   }
}
