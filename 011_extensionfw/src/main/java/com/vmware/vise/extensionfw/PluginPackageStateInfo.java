package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IdVersionPair;

import java.io.Serializable;

/**
 * The enablement state of a plugin package.
 */
public class PluginPackageStateInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private IdVersionPair _packageRef;
   private boolean _state;

   public IdVersionPair getPackageRef() {
      return _packageRef;
   }

   public void setPackageRef(IdVersionPair packageRef) {
      _packageRef = packageRef;
   }

   /**
    * @return true if the package is enabled.
    */
   public boolean getState() {
      return _state;
   }

   public void setState(boolean state) {
      _state = state;
   }
}
