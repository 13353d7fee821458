package com.vmware.vise.search;

/**
 * Interface that resembles the metadata for a certain property of a certain type of object
 * 
 * provides the information completely for a property(name, type) and more additional metadata specific to
 * property handling
 *
 */
public interface PropertyInfo {
   /**
    * For example,
    * {urn:vim25}VirtualMachine.name
    * 
    * @return the name of the property
    */
   String getName();
   
   /**
    * For example,
    * name
    * 
    * @return the "simple" name of this property.
    */
   String getSimpleName();
   
   /**
    * @return the provider of this property.
    */
   String getProvider();
   
   /**
    * Should be the fully specified name of a resource model.
    * 
    * For example,
    * urn:vim25#VirtualMachineResourceModel
    * 
    * @return the fully specified resource model.
    */
   String getProviderResourceModel();
   
   /**
    * For example,
    * VirtualMachineResourceModel
    * 
    * @return canonical resource model - only "VirtualMachineResourceModel" is supported since query execution will have only 
    * UI model available (in the aggregator each object will be retrieved via ui-model)
    */
   String getProviderResourceModelCanonicalName();
   
   
   /**
    * @return the type of property as fully-qualified name,
    * e.g. {urn:vim25}string.
    */
   String getType();
   
   /**
    * @return true if the property is multi-cardinality,
    * i.e. the property holds a collection.
    */
   boolean isMultiCardinality();
}
