package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.ObjectUtil;

/**
 * Encapsulates basic details about an extension point
 * loaded by the framework.
 */
public class ExtensionPointInfo {
   /**
    * The unique id of this extension point.
    */
   private String _id;

   /**
    * Reference to the plugin package holding this extension point.
    */
   private IdVersionPair _pluginRef;

   /**
    * Type of the extension object that is associated with this extension
    * point, i.e. the type of java object that extensions that extend this
    * point provide.
    */
   private String _objectType;

   public String getId() {
      return _id;
   }

   public void setId(String id) {
      this._id = id;
   }

   public IdVersionPair getPluginRef() {
      return _pluginRef;
   }

   public void setPluginRef(IdVersionPair pluginRef) {
      this._pluginRef = pluginRef;
   }

   public String getObjectType() {
      return _objectType;
   }

   public void setObjectType(String objectType) {
      this._objectType = objectType;
   }

   /**
    * Checks whether the given extension point spec is compatible with this
    * spec, so that the extension framework can decide whether it can be
    * overridden.
    */
   public boolean equalsDefinition(ExtensionPointInfo other) {
      // A null argument never counts as an equal definition.
      if (other == null) {
         return false;
      }
      // The plugin reference is not compared, so the same id and object type from different plugin
      // versions count as the same definition.
      return ObjectUtil.objectsEqual(getId(), other.getId()) &&
         ObjectUtil.objectsEqual(getObjectType(), other.getObjectType());
   }
}
