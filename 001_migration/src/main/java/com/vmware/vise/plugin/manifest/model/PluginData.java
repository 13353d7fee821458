package com.vmware.vise.plugin.manifest.model;

import com.vmware.vise.plugin.manifest.model.home.HomeScope;
import com.vmware.vise.plugin.manifest.model.object.ObjectScope;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;
import com.vmware.vise.plugin.manifest.model.requirement.PluginRequirements;

import java.util.Map;

/**
 * The root of the plugin manifest (plugin.json).
 */
public class PluginData {

   public String manifestVersion;

   public PluginRequirements requirements;

   public PluginConfig configuration;

   public HomeScope homeScope;

   /**
    * The views and actions of the plugin, per inventory object type.
    */
   public Map<ObjectType, ObjectScope> objects;

   public Definitions definitions;

   public PluginData(final Map<ObjectType, ObjectScope> objects,
         final PluginConfig configuration) {
      this.objects = objects;
      this.configuration = configuration;
   }
}
