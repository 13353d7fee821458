/*
 * Routes add, apply, remove and validate requests to registered mutation providers and reports
 * every outcome as result objects instead of thrown exceptions. Object-based calls go through a
 * delegating service built over the service registry. ResourceSpec calls resolve one property
 * reference and reflectively pick a provider method whose MutationMapping matches it. Batch calls
 * first try a provider's multi-item method; when the delegate reports that method missing, they
 * call the single-item method per element. Results that add, apply and remove return normally are
 * handed to the object updates manager with the matching operation type, while validation results
 * never are.
 */
package com.vmware.vise.data.mutation.impl;

import com.vmware.vise.core.model.EntitySpecPair;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.OperationType;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.common.MappingUtil;
import com.vmware.vise.data.common.PropertyReference;
import com.vmware.vise.data.common.PropertyValidationNode;
import com.vmware.vise.data.mutation.MutationMapping;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.mutation.PropertyMutationData;
import com.vmware.vise.data.mutation.exception.MutationMappingNotFoundException;
import com.vmware.vise.data.provider.DelegatingServiceBase;
import com.vmware.vise.data.provider.ProviderMethodNotFoundException;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.updates.ObjectUpdatesManager;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.service.ServiceRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A basic implementation of APIs defined by <code>MutationService</code> using
 * the service registry.
 */
public class MutationServiceImpl implements MutationService {
   private static final Log _logger = LogFactory.getLog(MutationServiceImpl.class);

   /**
    * These names are passed to the delegate and used as provider method name prefixes.
    * doResourceSpecOperation maps exactly these three to update types, so any other operation name
    * gets no update notification.
    */
   private static final String ADD = "add";
   private static final String APPLY = "apply";
   private static final String REMOVE = "remove";

   /**
    * Receives the results of add, apply and remove calls together with the operation type that
    * produced them.
    */
   private final ObjectUpdatesManager _objectUpdatesManager;

   /*
    * Mutation provider discovery
    */
   private final ServiceRegistry _serviceRegistry;

   /**
    * Dispatches calls by operation name and argument list to MutationProvider services. Every
    * object-based method uses it, while the ResourceSpec path searches the registry directly in
    * lookupMethodInfo.
    */
   private DelegatingServiceBase _delegatingService;

   public MutationServiceImpl(final ServiceRegistry serviceRegistry,
                              final ObjectUpdatesManager objectUpdatesManager) {
      // Both dependencies must be non-null. The delegating service is created once here over the
      // same registry that lookupMethodInfo later scans.
      ValidationUtil.paramsNotNull(serviceRegistry, objectUpdatesManager);
      _serviceRegistry = serviceRegistry;
      _delegatingService = new DelegatingServiceBase(MutationProvider.class, _serviceRegistry);
      _objectUpdatesManager = objectUpdatesManager;
   }

   @Override
   public OperationResult add(final Object spec) {
      try {
         // A null spec throws here, and the catch below turns it into an OperationResult carrying
         // the error before any provider is reached.
         checkValidSpec(spec);
         OperationResult result = (OperationResult) _delegatingService.delegate(ADD,spec);
         // Only a result the provider actually returned is registered. Errors caught below are
         // returned without any update being sent.
         registerForUpdates(result, OperationType.ADD);
         return result;
      } catch (Exception e){
         _logger.error("MutationServiceImpl.add failed:", e);
         return getOperationError(e);
      }
   }

   @Override
   public OperationResult[] addMulti(final Object[] spec) {
      try {
         // Null or empty spec arrays throw IllegalArgumentException. That is not a
         // ProviderMethodNotFoundException, so it ends in a single error result rather than the
         // per-spec fallback.
         checkValidSpecs(spec);
         // The delegate receives the array as ArrayUtil.getTypedArray produces it, not the raw
         // Object[].
         Object specTypedArray = ArrayUtil.getTypedArray(spec);
         OperationResult[] results = (OperationResult[]) _delegatingService
                 .delegate("addMulti",specTypedArray);
         registerForUpdates(results, OperationType.ADD);
         return results;
      } catch (Exception e){
         // When no provider offers addMulti, each spec goes through add on its own. Each item is
         // then checked, logged and registered separately, and results line up index by index with
         // the input. For example, three specs with one failing give three results, one of which
         // holds the error.
         if(e instanceof ProviderMethodNotFoundException){
            OperationResult[] results = new OperationResult[spec.length];
            for(int i = 0; i < spec.length; i++){
               results[i] = add(spec[i]);
            }
            return results;
         }
         _logger.error("MutationServiceImpl.addMulti failed:", e);
         // Any other failure collapses into a one-element array, so the result length need not
         // match the number of specs.
         return new OperationResult[] {getOperationError(e)};
      }
   }

   @Override
   public OperationResult[] addData(final ResourceSpec mutationSpec) {
      return doResourceSpecOperation(mutationSpec, ADD);
   }


   @Override
   public OperationResult apply(final Object entity,
                                final Object spec) {
      try {
         // The entity is checked before the spec, so when both are null the reported error
         // concerns the entity.
         checkValidEntity(entity);
         checkValidSpec(spec);
         OperationResult result = (OperationResult) _delegatingService.delegate(APPLY,entity,spec);
         registerForUpdates(result, OperationType.CHANGE);
         return result;
      } catch (Exception e){
         _logger.error("MutationServiceImpl.apply failed:", e);
         return getOperationError(e);
      }
   }

   @Override
   public OperationResult[] applyMulti(final EntitySpecPair[] entitySpecPairs) {
      // Each pair is applied separately through apply, so a failure only fills its own slot and
      // every successful change is registered individually.
      OperationResult[] results = new OperationResult[entitySpecPairs.length];
      int i = 0;
      for (EntitySpecPair pair : entitySpecPairs) {
         OperationResult result = apply(pair.entity, pair.spec);
         results[i++] = result;
      }

      return results;
   }

   @Override
   public OperationResult applyMultiSpec(Object entity, Object[] specs){
      try {
         checkValidEntity(entity);
         checkValidSpecs(specs);
         // Unlike the other batch calls, this has no per-spec fallback. A provider without
         // applyMultiSpec therefore yields one error result for the whole call.
         OperationResult result = (OperationResult) _delegatingService
            .delegate("applyMultiSpec",entity,ArrayUtil.getTypedArray(specs));
        registerForUpdates(result, OperationType.CHANGE);
        return result;
      } catch (Exception e){
         _logger.error("MutationServiceImpl.applyMultiSpec failed:", e);
          return getOperationError(e);
      }
   }

   @Override
   public OperationResult[] applyOnMultiEntity(Object[] entities, Object spec){
      try {
         checkValidEntities(entities);
         checkValidSpec(spec);
         OperationResult[] results =(OperationResult[]) _delegatingService
            .delegate("applyOnMultiEntity",ArrayUtil.getTypedArray(entities),spec);
         registerForUpdates(results, OperationType.CHANGE);
         return results;
      } catch (Exception e){
         // The fallback applies the same spec to each entity in turn through apply, giving one
         // result per entity in input order.
         if(e instanceof ProviderMethodNotFoundException){
            OperationResult[] results = new OperationResult[entities.length];
            for(int i = 0; i < entities.length; i++){
               results[i] = apply(entities[i], spec);
            }
            return results;
         }
         _logger.error("MutationServiceImpl.applyOnMultiEntity failed:", e);
         return new OperationResult[] {getOperationError(e)};
      }
   }

   @Override
   public OperationResult[] applyData(final ResourceSpec mutationSpec) {
      return doResourceSpecOperation(mutationSpec, APPLY);
   }


   @Override
   public OperationResult remove(final Object entity, final Object spec) {
      try {
         checkValidEntity(entity);
         Object result = null;
         // A null spec is allowed for removal. The delegate is then called with the entity alone,
         // so providers may offer a one-argument remove.
         if(spec != null){
            result = _delegatingService.delegate(REMOVE, entity, spec);
         }else{
            result = _delegatingService.delegate(REMOVE, entity);
         }
         registerForUpdates((OperationResult)result, OperationType.DELETE);
         return (OperationResult)result;
      } catch (Exception e){
         _logger.error("MutationServiceImpl.remove failed:", e);
         return getOperationError(e);
      }
   }

   @Override
   public OperationResult[] removeOnMultiEntity(Object[] entities, Object spec){
      try {
         checkValidEntities(entities);
         Object result = null;
         Object entityTypedArray = ArrayUtil.getTypedArray(entities);
         // As in remove, a null spec selects the entity-only form of the provider method.
         if(spec != null){
            result = _delegatingService.delegate(
               "removeOnMultiEntity", entityTypedArray, spec);
         }else{
            result = _delegatingService.delegate(
               "removeOnMultiEntity", entityTypedArray);
         }
         registerForUpdates((OperationResult[])result, OperationType.DELETE);
         return (OperationResult[])result;
      } catch (Exception e){
         // The fallback removes each entity separately and passes the same spec to each, which may
         // be null.
         if(e instanceof ProviderMethodNotFoundException){
            OperationResult[] results = new OperationResult[entities.length];
            for(int i = 0; i < entities.length; i++){
               results[i] = remove(entities[i], spec);
            }
            return results;
         }
         _logger.error("MutationServiceImpl.removeOnMultiEntity failed:", e);
         return new OperationResult[] {getOperationError(e)};
      }
   }

   @Override
   public OperationResult[] removeMulti(final EntitySpecPair[] entitySpecPairs) {
      OperationResult[] results = new OperationResult[entitySpecPairs.length];
      int i = 0;
      for (EntitySpecPair pair : entitySpecPairs) {
         // Each pair goes through remove, so its own null spec still selects the entity-only
         // removal.
         OperationResult result = remove(pair.entity, pair.spec);
         results[i++] = result;
      }

      return results;
   }

   @Override
   public OperationResult[] removeData(final ResourceSpec mutationSpec) {
      return doResourceSpecOperation(mutationSpec, REMOVE);
   }

   @Override
   public ValidationResult validate(Object entity, final Object spec){
      try {
         // Unlike the mutating calls, the entity is not checked here. Only the spec must be
         // non-null.
         checkValidSpec(spec);
         Object result = null;
         // A null entity selects the spec-only validate form. Validation results are never passed
         // to the updates manager.
         if(entity != null){
            result = _delegatingService.delegate("validate",entity,spec);
         }else{
            result = _delegatingService.delegate("validate",spec);
         }
         return (ValidationResult)result;
      } catch (Exception e){
         _logger.error("MutationServiceImpl.validate failed:", e);
         return getValidationError(e);
      }
   }

   @Override
   public ValidationResult[] validateMulti(final EntitySpecPair[] entitySpecPairs) {
      ValidationResult[] results = new ValidationResult[entitySpecPairs.length];
      int i = 0;
      for (EntitySpecPair pair : entitySpecPairs) {
         ValidationResult result = validate(pair.entity, pair.spec);
         results[i++] = result;
      }

      return results;
   }

   @Override
   public ValidationResult[] validateMultiSpec(Object entity, Object[] specs){
      try {
         checkValidSpecs(specs);
         Object result = null;
         Object specsTypedArray = ArrayUtil.getTypedArray(specs);
         // A null entity again selects the form without an entity. The fallback below keeps that
         // null when validating each spec separately.
         if(entity != null){
            result = _delegatingService
               .delegate("validateMultiSpec", entity, specsTypedArray);
         }else{
          result = _delegatingService
              .delegate("validateMultiSpec", specsTypedArray);
         }
         return (ValidationResult[])result;
      } catch (Exception e){
         if(e instanceof ProviderMethodNotFoundException){
            ValidationResult[] results = new ValidationResult[specs.length];
            for(int i = 0; i < specs.length; i++){
               results[i] = validate(entity, specs[i]);
            }
            return results;
         }
         _logger.error("MutationServiceImpl.validateMultiSpec failed:", e);
         return new ValidationResult[] {getValidationError(e)};
      }
   }

   @Override
   public ValidationResult[] validateOnMultiEntity(Object[] entities, Object spec){
      try{
         // Entities are not checked, so a null or empty array still reaches ArrayUtil and the
         // delegate.
         checkValidSpec(spec);
         Object entitiesTypedArray = ArrayUtil.getTypedArray(entities);
         Object result = _delegatingService
            .delegate("validateOnMultiEntity",entitiesTypedArray,spec);
         return (ValidationResult[])result;
      } catch(Exception e){
         if(e instanceof ProviderMethodNotFoundException){
            // When the provider lacks validateOnMultiEntity, a null or empty entity array becomes
            // one spec-only validate call. That gives a one-element result instead of an empty
            // one.
            if(entities == null || entities.length == 0){
               return new ValidationResult[] {validate(null, spec)};
            }
            ValidationResult[] results = new ValidationResult[entities.length];
            for(int i = 0; i < entities.length; i++){
               results[i] = validate(entities[i], spec);
            }
            return results;
         }
         _logger.error("MutationServiceImpl.validateOnMultiEntity failed:", e);
         return new ValidationResult[] {getValidationError(e)};
      }
   }

   @Override
   public ValidationResult[] validateData(final ResourceSpec mutationSpec) {
      // On the ResourceSpec path, provider methods are matched by names starting with "validate".
      return doResourceSpecValidation(mutationSpec, "validate");
   }

   /*******************************************************************************
    *                           Helper code block
    ******************************************************************************/

   private OperationResult[] doResourceSpecOperation(ResourceSpec mutationSpec, String operationName) {
      // Failures in the spec check or in resolving resources return one error result. After that
      // point, invokeOperationProvider turns provider failures into results for each resource.
      List<OperationResult> operationResults = new LinkedList<>();
      ResourceMutationData[] resourceMutationData;
      try {
         checkValidSpec(mutationSpec);
         resourceMutationData = resolveResources(mutationSpec);
      } catch (Exception e) {
         _logger.error("Mutation operation '" + operationName + "' failed", e);
         OperationResult error = getOperationError(e);
         return new OperationResult[] {error};
      }

      for (ResourceMutationData data : resourceMutationData) {
         OperationResult[] results = invokeOperationProvider(data, operationName);
         Collections.addAll(operationResults, results);
      }

      // Results of all resources are flattened in order. resolveResources yields a single
      // resource, so this holds that resource's results.
      OperationResult[] uniqueOperationResults = operationResults.toArray(new OperationResult[operationResults.size()]);
      // An operation name other than add, apply or remove leaves the type null and skips update
      // registration.
      OperationType operationType = null;
      if(operationName.equals(ADD)){
         operationType = OperationType.ADD;
      }else if(operationName.equals(APPLY)){
         operationType = OperationType.CHANGE;
      }else if(operationName.equals(REMOVE)){
         operationType = OperationType.DELETE;
      }
      if(operationType != null){
         registerForUpdates(uniqueOperationResults, operationType);
      }
      return uniqueOperationResults;
   }

   private ValidationResult[] doResourceSpecValidation(ResourceSpec mutationSpec, String validationName) {
      // Exactly one ValidationResult is produced per resolved resource, and validation results are
      // not registered for updates.
      List<ValidationResult> validationResults = new LinkedList<>();
      ResourceMutationData[] resourceMutationData;
      try {
         checkValidSpec(mutationSpec);
         resourceMutationData = resolveResources(mutationSpec);
      } catch (Exception e) {
         _logger.error("Validation failed", e);
         ValidationResult error = getValidationError(e);
         return new ValidationResult[] {error};
      }

      for (ResourceMutationData data : resourceMutationData) {
         ValidationResult result = invokeValidationProvider(data, validationName);
         validationResults.add(result);
      }

      return validationResults.toArray(new ValidationResult[validationResults.size()]);

   }

   private static ResourceMutationData[] resolveResources(ResourceSpec mutationSpec) {
      List<ResourceMutationData> resourceMutationDataList = new LinkedList<>();
      // Only an ObjectIdentityConstraint is accepted. Any other constraint, including null,
      // throws, and the callers turn that into one error result.
      if(!(mutationSpec.constraint instanceof ObjectIdentityConstraint)){
         throw new UnsupportedOperationException("Mutation requests for constraints"
               + "other than ObjectIdentityConstraint not supported yet!");
      }

      ObjectIdentityConstraint targetConstraint = (ObjectIdentityConstraint)mutationSpec.constraint;
      Object providerRef = targetConstraint.target;
      // Only the first property name of the first property spec, and that spec's first parameter,
      // are used; further names, specs or parameters are ignored. A missing or empty array throws
      // here, and the callers' catch turns it into an error result.
      String propertyName = mutationSpec.propertySpecs[0].propertyNames[0];
      Object mutationContext = mutationSpec.propertySpecs[0].parameters[0].parameter;

      PropertyReference resourceRef = new PropertyReference();
      resourceRef.providerRef = providerRef;
      resourceRef.propertyName = propertyName;
      resourceRef.argument = mutationContext;

      resourceMutationDataList.add(new ResourceMutationData(resourceRef));

      // The returned array always has exactly one element.
      return resourceMutationDataList.toArray(new ResourceMutationData[resourceMutationDataList.size()]);
   }

   private MethodInfo lookupMethodInfo(ResourceMutationData resData, String methodNamePrefix) {
      // The type is derived from the target reference and, together with the property name, must
      // match a method's MutationMapping.
      String type = QueryUtil.getReferenceType(resData.getResourceRef().providerRef);
      String property = resData.getResourceRef().propertyName;
      Map<String, Object> discoveredArgs = resData.getDiscoveredArgs();

      // Providers are fetched from the registry on every lookup, so methods of providers
      // registered later are found without rebuilding anything.
      List<MutationProvider> providers =
            (List<MutationProvider>) (List) _serviceRegistry.getServices(MutationProvider.class.getName());
      for (MutationProvider provider : providers) {
         // The first method that passes all three checks wins. The order follows the registry list
         // and then Class.getMethods, whose order is not defined, so when several methods match,
         // which one is used is not fixed. The prefix test is startsWith, so "apply" also matches
         // a method such as "applySettings".
         for (Method method : provider.getClass().getMethods()) {
            MutationMapping mapping = method.getAnnotation(MutationMapping.class);
            if (mapping == null) {
               continue;
            }
            if (!method.getName().startsWith(methodNamePrefix)) {
               continue;
            }
            if (!MappingUtil.matchesMapping(mapping.type(), mapping.property(),
                                            type, property, discoveredArgs)) {
               continue;
            }

            return new MethodInfo(provider, method);
         }
      }

      // No match
      return null;
   }

   /**
    * Normalizes any provider return to an array. A single result is wrapped, an array is kept, and
    * null or any other type becomes one result whose error names the returned class, or null when
    * nothing was returned. Exceptions, including a missing mapping, become one error result.
    */
   private OperationResult[] invokeOperationProvider(ResourceMutationData resData, String opName) {
      OperationResult[] operationResult;
      try {
         Object providerInvocationResult = invokeMethod(resData, opName);

         // Analyze the result
         if (providerInvocationResult instanceof OperationResult) {
            operationResult = new OperationResult[] {(OperationResult) providerInvocationResult};
         } else if (providerInvocationResult instanceof OperationResult[]) {
            operationResult = (OperationResult[]) providerInvocationResult;
         } else {
            Class<?> componentClazz = providerInvocationResult == null ? null : providerInvocationResult.getClass();
            OperationResult error = new OperationResult();
            error.error = new Exception("Unexpected return type: " + componentClazz);
            operationResult = new OperationResult[] {error};
            _logger.error(String.format(
                  "Unknown return type %s has been returned when mutation operation %s had been invoked for object %s",
                  componentClazz, opName, resData.getResourceRef().providerRef));
         }
      } catch (Exception e) {
         operationResult = new OperationResult[] {getOperationError(e)};
         _logger.error("Error when invoking operation '" + opName + "' on object " +
                       resData.getResourceRef().providerRef, e);
      }

      // Update missing results' fields with input data
      for (OperationResult res : operationResult) {
         PropertyReference resourceRef = resData.getResourceRef();
         // A result with entity, property name and parameter all unset, such as an error result
         // from getOperationError, is stamped with the request's reference so callers can tell
         // which resource it belongs to. A result with any of the three set is left unchanged.
         if ((res.entity == null) && (res.propertyName == null) && (res.parameter == null)) {
            res.entity = resourceRef.providerRef;
            res.propertyName = resourceRef.propertyName;
            res.parameter = resourceRef.argument;
         }
      }
      return operationResult;
   }

   private ValidationResult invokeValidationProvider(ResourceMutationData resData,
                                                     String validationName) {
      ValidationResult result;
      try {
         Object providerInvocationResult = invokeMethod(resData, validationName);
         // A null return becomes an empty ValidationResult. A return of another type throws
         // ClassCastException inside the try and so becomes an error result.
         if (providerInvocationResult != null) {
            result = (ValidationResult) providerInvocationResult;
         } else {
            result = new ValidationResult();
         }
      } catch (Exception e) {
         result = getValidationError(e);
         _logger.error("Error when invoking operation '" + validationName + "' on object " +
                       resData.getResourceRef().providerRef, e);
      }

      PropertyReference resourceRef = resData.getResourceRef();
      if ((result.entity == null) && (result.propertyName == null) && (result.parameter == null)) {
         result.entity = resourceRef.providerRef;
         result.propertyName = resourceRef.propertyName;
         result.parameter = resourceRef.argument;
      }
      // A result without a validation tree gets a root PropertyValidationNode named after the
      // property, so the returned result node is never null.
      if (result.result == null) {
         PropertyValidationNode node = new PropertyValidationNode();
         node.propertyName = resData.getResourceRef().propertyName;
         result.result = node;
      }
      return result;
   }

   private Object invokeMethod(ResourceMutationData resData, String opName)
         throws IllegalAccessException, InvocationTargetException {
      // Find the method info
      MethodInfo methodInfo = lookupMethodInfo(resData, opName);
      // When no annotated provider method matches, this throws an exception carrying the reference
      // and the prefix. The callers catch it as an ordinary failure.
      if (methodInfo == null) {
         // No matching method for the property.
         throw new MutationMappingNotFoundException(resData.getResourceRef(), opName);
      }

      // A PropertyMutationData argument is expanded into its parameter and data
      Object[] mapped;
      if (resData.getResourceRef().argument instanceof PropertyMutationData) {
         PropertyMutationData argument = (PropertyMutationData) resData.getResourceRef().argument;
         mapped = new Object[] {resData.getResourceRef().providerRef,
                                argument.propertyParameter,
                                argument.data};
      } else {
         // Any other argument, including null, is passed through unchanged after the target,
         // giving two candidate values.
         mapped = new Object[] {resData.getResourceRef().providerRef,
                                resData.getResourceRef().argument};
      }

      // Invoke with discovered/configured arguments
      Map<String, Object> discoveredArgs = resData.getDiscoveredArgs();
      // MappingUtil.resolveArgs uses the chosen method together with these candidate values and
      // the discovered arguments to build the actual argument list.
      Object[] methodArgs = MappingUtil.resolveArgs(methodInfo.method, mapped, discoveredArgs);

      try {
         return methodInfo.method.invoke(methodInfo.provider, methodArgs);
      } catch (Exception e) {
         // Any invocation failure, including a provider exception that reflection has already
         // wrapped, is wrapped again with the provider and method named in the message.
         // invokeOperationProvider and invokeValidationProvider catch it and return it as an error
         // result.
         throw new InvocationTargetException(e, "Failure in provider " + methodInfo.provider +
                                             ", method " + methodInfo.method);
      }
   }

   /**
    * An error result carries only the exception. Its entity fields stay null, which lets
    * invokeOperationProvider fill them from the request.
    */
   private static OperationResult getOperationError(Exception e) {
      OperationResult operationError = new OperationResult();
      operationError.error = e;
      return operationError;
   }

   /**
    * As with operation errors, the entity fields stay null so invokeValidationProvider can stamp
    * the request's reference onto the result.
    */
   private static ValidationResult getValidationError(Exception e){
      ValidationResult validationError = new ValidationResult();
      validationError.error = e;
      return validationError;
   }

   /*******************************************************************************
    *                          Checker code block
    *******************************************************************************/
   private static void checkValidSpec(Object mutationSpec) throws IllegalArgumentException {
      // All four checks throw IllegalArgumentException, and every public caller catches it and
      // returns an error result. Because it is never a ProviderMethodNotFoundException, batch
      // methods do not fall back to per-item calls when these checks fail.
      if (mutationSpec == null) {
         throw new IllegalArgumentException("The spec parameter cannot be null");
      }
   }

   private static void checkValidSpecs(Object[] mutationSpecs) throws IllegalArgumentException {
      if (mutationSpecs == null || mutationSpecs.length == 0) {
         throw new IllegalArgumentException("The spec param cannot be null or empty" +
               " in the MutationService methods");
      }
   }

   private static void checkValidEntity(Object entity) throws IllegalArgumentException {
      if (entity == null) {
         throw new IllegalArgumentException("The entity param cannot be null" +
               " in the MutationService methods");
      }
   }

   private static void checkValidEntities(Object[] entities) throws IllegalArgumentException {
      if (entities == null || entities.length == 0) {
         throw new IllegalArgumentException("The entity param cannot be null or empty" +
               " in the MutationService methods");
      }
   }

   /**
    * Craft an operation specific notification
    *
    * @param result Operation result
    * @param operationType Vise operation type performed on the entity (@see com.vmware.vise.core.model.OperationType)
    */
   private void registerForUpdates(OperationResult result, OperationType operationType){
      if(_objectUpdatesManager == null){
         return;
      }
      // The single result is wrapped in a one-element array so both overloads share the same
      // sendUpdates call.
      OperationResult[] results = {result};
      _objectUpdatesManager.sendUpdates(results, operationType);

   }
   /**
    * Batch and ResourceSpec results are sent in one sendUpdates call instead of one call per item.
    */
   private void registerForUpdates(OperationResult[] results, OperationType operationType){
      if(_objectUpdatesManager == null){
         return;
      }
      _objectUpdatesManager.sendUpdates(results, operationType);
   }

   /*******************************************************************************
    *                          Helper classes block
    *******************************************************************************/

   private static class MethodInfo {
      /**
       * Pairs a provider instance with the reflective method found on its class, so invokeMethod
       * calls the method on that same instance.
       */
      public MethodInfo(MutationProvider provider, Method method) {
         this.provider = provider;
         this.method = method;
      }

      public MutationProvider provider;
      public Method method;
   }

   private static class ResourceMutationData {
      /**
       * Holds one resolved property reference and an argument map that starts empty. The same map
       * is used for mapping matching in lookupMethodInfo and for argument resolution in
       * invokeMethod.
       */
      public ResourceMutationData(PropertyReference resourceRef) {
         _resourceRef = resourceRef;
         _discoveredArgs = new HashMap<String, Object>();
      }

      public PropertyReference getResourceRef() {
         return _resourceRef;
      }

      public Map<String, Object> getDiscoveredArgs() {
         return _discoveredArgs;
      }

      private PropertyReference _resourceRef;
      private Map<String, Object> _discoveredArgs;
   }
}
