package com.vmware.vise.extensionfw.impl;

/**
 * Class that contains the info about a variable in the template.
 *
 */
public class TemplateVariableInfo {

   /**
    * Used inside the regex token ${name} during instantiation.
    */
   private String _name;

   /**
    * Required by default. A variable without an instance value or a non-empty default aborts
    * instantiation unless this is set false.
    */
   private boolean _isRequired = true;

   /**
    * Null and "" both mean no default.
    */
   private String _defaultValue;

   /**
    * Construct the TemplateVariableInfo
    * @param name - the template variable name
    */
   public TemplateVariableInfo(String name) {
      setName(name);
   }

   /**
    * Get the name of the template variable.
    * @return the template variable name
    */
   public String getName() {
      return _name;
   }
   
   /**
    * Set the name of the template variable.
    * @param name string that represents the template variable name
    */
   public void setName(String name) {
      _name = name;
   }

   /**
    * Get whether the current template variable should have value.
    * @return true if the template variable is required, false otherwise.
    */
   public boolean isRequired() {
      return _isRequired;
   }

   /**
    * Set whether the current template variable is required.
    * @param required true, if the variable is required, false otherwise
    */
   public void setRequired(boolean required) {
      _isRequired = required;
   }

   /**
    * Get the default value of the variable. It is used when there isn't
    * a value specified in the template instance.
    * @return string that represents the default value of the 
    * template variable
    */
   public String getDefaultValue() {
      return _defaultValue;
   }

   /**
    * Set the default value of the variable.
    * @param defaultValue string that represents the default value of the 
    * template variable
    */
   public void setDefaultValue(String defaultValue) {
      _defaultValue = defaultValue;
   }

}
