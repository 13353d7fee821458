package com.vmware.vise.util;

/**
 * An object that knows the plug-in it came from.
 */
public interface IPluginRef {

   /**
    * Sets the id and version of the plug-in the object came from.
    */
   void setPluginRef(IdVersionPair pluginRef);
}
