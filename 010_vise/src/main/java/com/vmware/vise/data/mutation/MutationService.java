package com.vmware.vise.data.mutation;

import com.vmware.vise.core.model.EntitySpecPair;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.core.model.service;
import com.vmware.vise.data.ResourceSpec;

/**
 * Adds, changes, removes and validates objects through the registered MutationProviders.
 * Failures are returned in the results, never thrown.
 */
@service
public interface MutationService {
   /** Adds an object described by the spec. */
   OperationResult add(Object spec);

   /** Adds one object per spec. */
   OperationResult[] addMulti(Object[] specs);

   /** Adds the property values the resource spec names. */
   OperationResult[] addData(ResourceSpec mutationSpec);

   /** Applies the spec to the entity. */
   OperationResult apply(Object entity, Object spec);

   /** Applies each spec to its entity. */
   OperationResult[] applyMulti(EntitySpecPair[] pairs);

   /** Applies several specs to one entity. */
   OperationResult applyMultiSpec(Object entity, Object[] specs);

   /** Applies one spec to several entities. */
   OperationResult[] applyOnMultiEntity(Object[] entities, Object spec);

   /** Changes the property values the resource spec names. */
   OperationResult[] applyData(ResourceSpec mutationSpec);

   /** Removes the entity. */
   OperationResult remove(Object entity, Object spec);

   /** Removes several entities. */
   OperationResult[] removeOnMultiEntity(Object[] entities, Object spec);

   /** Removes each entity with its spec. */
   OperationResult[] removeMulti(EntitySpecPair[] pairs);

   /** Removes the property values the resource spec names. */
   OperationResult[] removeData(ResourceSpec mutationSpec);

   /** Validates the spec against the entity. */
   ValidationResult validate(Object entity, Object spec);

   /** Validates each spec against its entity. */
   ValidationResult[] validateMulti(EntitySpecPair[] pairs);

   /** Validates several specs against one entity. */
   ValidationResult[] validateMultiSpec(Object entity, Object[] specs);

   /** Validates one spec against several entities. */
   ValidationResult[] validateOnMultiEntity(Object[] entities, Object spec);

   /** Validates the property values the resource spec names. */
   ValidationResult[] validateData(ResourceSpec mutationSpec);
}
