package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.Pair;

/**
 * Class that contains the info about a template instance
 *
 */
public class TemplateInstanceInfo {
   
   private String _id;
   
   private String _templateId;
   
   /**
    * TemplateInstantiator uses this ref, not the template's, as the plugin id of the parsed
    * extensions.
    */
   private IdVersionPair _pluginRef;
   
   /**
    * When two pairs share a variable name, the first one in the array wins. A pair whose value is
    * null counts as not set.
    */
   private Pair<String, String>[] _variableNameValues;
   
   /**
    * Null means nothing is excluded. Ids are matched exactly against ExtensionInfo ids after
    * parsing.
    */
   private String[] _excludedExtensionIds;
   
   /**
    * Get the id of the template instance.
    * @return template instance id
    */
   public String getId() {
      return _id;
   }
   
   /**
    * Set the id of the template instance.
    * @param id string representing the template instance id
    */
   public void setId(String id) {
      this._id = id;
   }
   
   /**
    * Get the id of the template on which the template instance is based.
    * @return string representing the id of the template on which the 
    * instance is based
    */
   public String getTemplateId() {
      return _templateId;
   }
   
   /**
    * Set the id of the template on which the template instance is based.
    * @param templateId string representing the id of the template on which the 
    * instance is based
    */
   public void setTemplateId(String templateId) {
      this._templateId = templateId;
   }
   
   /**
    * Get the reference to the plugin that contains the template instance.
    * @return the type {@link IdVersionPair} 
    */
   public IdVersionPair getPluginRef() {
      return _pluginRef;
   }
   
   /**
    * Set the reference to the plugin that contains the template instance.
    * @param pluginRef the type {@link IdVersionPair} 
    */
   public void setPluginRef(IdVersionPair pluginRef) {
      this._pluginRef = pluginRef;
   }
   
   /**
    * Get the values for the template variables.
    * @return all variable and their values for the current template instance
    */
   public Pair<String, String>[] getVariableNameValues() {
      return _variableNameValues;
   }
   
   /**
    * Set the values for the template variables.
    * @param variableNameValues the values for the template variables
    */
   public void setVariableNameValues(Pair<String, String>[] variableNameValues) {
      this._variableNameValues = variableNameValues;
   }
   
   /**
    * Get the list of extension ids that should be excluded from the current
    * instance.
    * @return list of extension ids
    */
   public String[] getExcludedExtensionIds() {
      return _excludedExtensionIds;
   }
   
   /**
    * Set the list of extension ids that should be excluded from the current
    * instance.
    * @param excludedExtensionIds list of extension ids that should excluded
    */
   public void setExcludedExtensionIds(String[] excludedExtensionIds) {
      this._excludedExtensionIds = excludedExtensionIds;
   }
}
