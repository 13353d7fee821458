package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.util.IdVersionPair;

/**
 * Class that contains the info about a template
 */
public class TemplateInfo implements Cloneable {

   private String _id;

   /**
    * Null or empty means the template has no parent; TemplateMerger then returns it unmerged.
    */
   private String _inheritedTemplateId;

   private IdVersionPair _pluginRef;

   /**
    * May be null, which callers treat as no variables.
    */
   private TemplateVariableInfo[] _variableInfos;

   /**
    * Variable tokens here take the form ${name}. They are replaced by TemplateInstantiator.
    */
   private String _templateXmlStr;

   /**
    * Get the id of the template.
    * 
    * @return template id
    */
   public String getId() {
      return _id;
   }

   /**
    * Set the id of the template.
    * 
    * @param id
    *           string representing the template id
    */
   public void setId(String id) {
      _id = id;
   }

   /**
    * Get the id of the inherited template.
    * 
    * @return inherited template id or null
    */
   public String getInheritedTemplateId() {
      return _inheritedTemplateId;
   }

   /**
    * Set the id of the inherited template.
    * 
    * @param inheritedTemplateId
    *           string representing the id of the inherited template
    */
   public void setInheritedTemplateId(String inheritedTemplateId) {
      _inheritedTemplateId = inheritedTemplateId;
   }

   /**
    * Get the reference to the plugin that contains the template.
    * 
    * @return the type {@link IdVersionPair}
    */
   public IdVersionPair getPluginRef() {
      return _pluginRef;
   }

   /**
    * Set the reference to the plugin that contains the template.
    * 
    * @param pluginRef
    */
   public void setPluginRef(IdVersionPair pluginRef) {
      _pluginRef = pluginRef;
   }

   /**
    * Get all the info about the template variables - name, default value and is
    * this variable required.
    * 
    * @return template variable information
    */
   public TemplateVariableInfo[] getVariableInfos() {
      return _variableInfos;
   }

   /**
    * Set the info about the template variables.
    * 
    * @param variableInfos
    *           info about the template variables
    */
   public void setVariableInfos(TemplateVariableInfo[] variableInfos) {
      _variableInfos = variableInfos;
   }

   /**
    * Get the XML definition of the template, which may contain template
    * variable placeholders.
    * 
    * @return string that contains XML content of the template
    */
   public String getTemplateXmlStr() {
      return _templateXmlStr;
   }

   /**
    * Set the XML definition of the template, which may contain template
    * variable placeholders.
    * 
    * @param templateXmlStr
    *           string that contains XML content of the template
    */
   public void setTemplateXmlStr(String templateXmlStr) {
      _templateXmlStr = templateXmlStr;
   }

   /**
    * Clone method. Clones the instance of this template
    */
   @Override
   public Object clone() {
      try {
         // Shallow copy: the clone shares the same variable-info array and IdVersionPair as this
         // object. Because the class implements Cloneable, the exception path is not taken.
         return super.clone();
      }
      catch (CloneNotSupportedException e) {
         return null;
      }
   }

}
