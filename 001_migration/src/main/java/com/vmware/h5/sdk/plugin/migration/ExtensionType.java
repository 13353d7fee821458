/*
 * Classifies manifest extension point ids into known kinds. Each constant pairs a display name
 * with a regular expression, and the pattern is compiled once when the enum loads. matches tests a
 * whole id against that pattern, and toString gives back the display name.
 */
package com.vmware.h5.sdk.plugin.migration;

import java.util.regex.Pattern;

public enum ExtensionType {

   GLOBAL_VIEWS("vise.global.views",
         "vise\\.global\\.views"),

   NAVIGATOR("vise.navigator.nodespecs",
         "vise\\.navigator\\.nodespecs"),

   SHORTCUTS("vise.home.shortcuts",
         "vise\\.home\\.shortcuts"),

   ACTIONS("vise.actions.sets",
         "vise\\.actions\\.sets"),

   ACTIONS_SPECS("vise.actions.specs",
         "vise\\.actions\\.specs"),

   SOLUTION_MENUS("vsphere.core.menus.solutionMenus",
         "vsphere\\.core\\.menus\\.solutionMenus"),

   /**
    * From here on the display name is only the trailing segment, and the pattern captures the
    * object type word. For example, "vsphere.core.vm.summarySectionViews" matches with group "vm".
    */
   SUMMARY_VIEWS("summarySectionViews",
         "vsphere\\.core\\.(\\w+)\\.summarySectionViews"),

   MONITOR_VIEWS("monitorViews",
         "vsphere\\.core\\.(\\w+)\\.monitorViews"),

   CATEGORY_VIEWS("manageViews",
         "vsphere\\.core\\.(\\w+)\\.manageViews"),

   MANAGE_SETTING_VIEWS("settingsViews",
         "vsphere\\.core\\.(\\w+)\\.manage\\.settingsViews");

   private String extensionName;

   private Pattern pattern;

   ExtensionType(final String extensionName, final String regex) {
      this.extensionName = extensionName;

      this.pattern = Pattern.compile(regex);
   }

   /**
    * Uses Matcher.matches, so the entire id must fit. "vise.global.views.extra" does not match
    * GLOBAL_VIEWS.
    */
   public boolean matches(String extensionId) {
      return pattern.matcher(extensionId).matches();
   }

   @Override
   public String toString() {
      return extensionName;
   }
}
