package com.vmware.vise.search.model;

/**
 * Represents a model name in the following format:
 * <model_name>/<property_name>, where the model_name is optional.
 */
public class ModelInfo {

   private final String _model;
   private final String _propertyName;

   /**
    * Single-argument form describes a plain property without a model, so getModel returns null.
    */
   public ModelInfo(String propertyName) {
      this(null, propertyName);
   }

   public ModelInfo(String model, String propertyName) {
      _model = model;
      _propertyName = propertyName;
   }

   public String getModel() {
      return _model;
   }

   public String getPropertyName() { return _propertyName; }
}
