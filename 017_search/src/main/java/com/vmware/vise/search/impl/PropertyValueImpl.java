/*
 * Holds one property value read by a query, together with its descriptor, the object it came from,
 * the provider's model, its XQuery name and a generation number. Apart from the XQuery name, which
 * only the full constructor sets, every field can be replaced through its setter.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.search.metadata.PropertyDescriptor;

final class PropertyValueImpl implements PropertyValueInternal {

   private String _xqueryName;
   // we have to provide access to the actual generation
   // object that it belongs to
   private Object _provider;
   private PropertyDescriptor _descriptor;
   private Object _value;
   private long _generation;
   
   private String _providerModel;

   /**
    * Leaves every field null and the generation at zero; the XQuery name then stays null, since no
    * setter exists for it.
    */
   public PropertyValueImpl() {
   }
   
   public PropertyValueImpl(String xqueryName, Object provider, PropertyDescriptor descriptor,
         Object value, String providerModel, long generation) {
      _xqueryName = xqueryName;
      _provider = provider;
      _descriptor = descriptor;
      _value = value;
      _providerModel = providerModel;
      _generation = generation;
   }
   
   @Override
   public String getXqueryName() {
      return _xqueryName;
   }
   
   @Override
   public Object getProvider() {
      return _provider;
   }
   
   @Override
   public void setProvider(Object provider) {
      _provider = provider;
   }
   
   @Override
   public PropertyDescriptor getDescriptor() {
      return _descriptor;
   }
   
   @Override
   public void setDescriptor(PropertyDescriptor descriptor) {
      _descriptor = descriptor;
   }
   
   @Override
   public Object getValue() {
      return _value;
   }
   
   @Override
   public void setValue(Object value) {
      _value = value;
   }
   
   @Override
   public long getGeneration() {
      return _generation;
   }
   
   @Override
   public void setGeneration(long generation) {
      this._generation = generation;
   }
   
   @Override
   public String getProviderModel() {
      return _providerModel;
   }
   
   @Override
   public void setProviderModel(String providerModel) {
      this._providerModel = providerModel;
   }
   
   @Override
   public String toString() {
      // Renders as "descriptor = value (object: provider), xqueryName = name", using each field's
      // own toString, or null for an unset field.
      return String.format("%1$s = %2$s (object: %3$s), xqueryName = %4$s", 
            _descriptor, _value, _provider, _xqueryName);
   }
}
