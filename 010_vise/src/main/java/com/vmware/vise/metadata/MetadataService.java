package com.vmware.vise.metadata;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.core.model.service;

/**
 * Main un-authenticated metadata service interface. It provides method to 
 * retrieve types, properties and relationship metadata.
 *
 */
@service
public interface MetadataService {
   
   /**
    * Retrieves the type metadata for the inputName type.
    * In case of null value passed in the inputName parameter the method 
    * returns all existing types.
    * 
    * @param inputName - an optional parameter for the method.
    * @return TypeDescriptor[]
    */
   public TypeDescriptor[] getTypeMetadata(@optional String inputName);
   
   /**
    * Retrieves the relationship metadata for the given source type.
    * In case of null value passed in the input parameter the method 
    * returns all existing types.
    * 
    * @param type - an optional parameter which determinates 
    *        the source type of the relationship metadata.
    * @param type1 - an optional parameter which determinates 
    * the target type of the relationship metadata.
    *        
    * @return RelationshipDescriptor[]
    */
   public RelationshipDescriptor[] getRelationshipMetadata(@optional String type, @optional String type1);
   
   /**
    * Retrieves the property metadata for the given type.
    * 
    * @param typeName
    * @return PropertyDescriptor[]
    */
   public PropertyDescriptor[] getPropertyMetadata(@optional String typeName);
}
