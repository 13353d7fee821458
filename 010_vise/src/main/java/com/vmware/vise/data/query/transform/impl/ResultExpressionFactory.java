/*
 * Builds boolean and value expressions from data query constraints, to be evaluated against one
 * ResultItem and its property values. buildExpression stores the descriptor and the result item in
 * instance fields and then dispatches on the constraint's exact class. The helpers read those
 * fields instead of taking parameters, so each call overwrites the context of the previous one,
 * and one instance should not serve concurrent calls. Type and object constraints become CONTAINS
 * comparisons over what the item's properties refer to, property constraints compare one looked-up
 * value, and composite constraints recurse into their members. Resource types resolved through
 * registered adapters are cached per resource object for the life of the instance, and super types
 * come from the object model providers.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.expression.Expression;
import com.vmware.vise.data.query.expression.impl.ComparisonExpression;
import com.vmware.vise.data.query.expression.impl.ExpressionUtil;
import com.vmware.vise.data.query.expression.impl.LogicalExpression;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.annotation.PropertyExpression;
import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Expressions based on the provided Constraint and related Annotation(descriptor), and their
 * evaluation is made based on same provided Resource Object and its related properties.
 * Main expression elements that are recognized are:
 * <ol>
 * <li> {@link ContextConstraint}-they are built from provided properties, by using the values of the related resource properties</li>
 * <li> {@link Constraint}- expressions are built based on types</li>
 * <li> {@link PropertyConstraint}-expressions are built based on property values</li>
 * <li> {@link ObjectIdentityConstraint}-epxressions are built based on object instances</li>
 * <li> {@link CompositeConstraint}-sub expressions are built based on related nested members</li>
 * </ol>
 * 
 */
public class ResultExpressionFactory {


   private final static Logger _logger = LoggerFactory.getLogger(ResultExpressionFactory.class);
   private final DataServiceExtensionRegistryInternal _dataServiceExtensionRegistry;
   private final ObjectModelProviderRegistryInternal _objectModelProviderRegistry;
   /**
    * Cache from resource object to its resolved type name, keyed by the object's equals and
    * hashCode and kept across buildExpression calls; a null or empty entry counts as a miss in
    * getType.
    */
   private Map<Object, String> _resourceObjectTypes = new HashMap<Object, String>();
   
   /**
    * Per-call context set by buildExpression; only buildExpressionFromContextConstraint reads the
    * descriptor, while _resultItem feeds every extract method.
    */
   private Annotation _expressionDescriptor;
   private ResultItem _resultItem;
   private final List<ResultItem> _relatedResultItems;
   
   public ResultExpressionFactory(DataServiceExtensionRegistryInternal dataServiceExtensionRegistry,
                                 ObjectModelProviderRegistryInternal objectModelProviderRegistry,
                                 List<ResultItem> relatedResultItems) {
      _dataServiceExtensionRegistry = dataServiceExtensionRegistry;
      _objectModelProviderRegistry = objectModelProviderRegistry;
      _relatedResultItems = relatedResultItems;
   }
   
   /**
    * Build Expression from provided data
    * @param constraint The {@link Constraint}
    * @param expressionDescriptor The descriptor to be used for building Expressions related with {@link ContextConstraint}
    * @param resultItem ResultItem to be used as context when evaluating.
    * @return the built expression, or null if none could be built
    */
   public Expression<?> buildExpression(Object constraint, Annotation expressionDescriptor, ResultItem resultItem) {

      Expression<?> result = null;

      // Both fields must be set before dispatch because the build helpers read them instead of
      // parameters; a null constraint still overwrites them and then returns null.
      _expressionDescriptor = expressionDescriptor;
      _resultItem = resultItem;

      if (constraint != null) {
         Class<?> constraintClass = constraint.getClass();
         // Exact class match: only ContextConstraint itself goes to the value-building path, and
         // anything else, a subclass of it included, goes to buildBooleanExpression.
         if (constraintClass.equals(ContextConstraint.class)) {
            result = buildExpressionFromContextConstraint(constraint);
         }
         else {
            result = buildBooleanExpression(constraint);
         }
      }
      
      return result;
   }
   
   /**
    * Returns null when no descriptor was given, when it is not a PropertyExpression, or when it
    * names no target property; otherwise the looked-up value or values are wrapped through
    * ExpressionUtil. The constraint argument itself is not read.
    */
   private Expression<?> buildExpressionFromContextConstraint(Object constraint) {
      Expression<?> result = null;
      
      if (_expressionDescriptor == null) {
         return result;
      }
      
      if (_expressionDescriptor instanceof PropertyExpression) {
         PropertyExpression propertyExpression = (PropertyExpression) _expressionDescriptor;
         if (ArrayUtil.isNullOrEmpty(propertyExpression.targetProperty())) {
            return result;
         }
         
         // a single target property yields a single value, several yield a list
         if (propertyExpression.targetProperty().length == 1) {
            String targetProperty = propertyExpression.targetProperty()[0];
            // The descriptor's type acts as a filter, so a property whose owner type neither
            // equals it nor has it as a super type gives null.
            Object propertyValue = extractPropertyValueFromResult(
                                     propertyExpression.type(),
                                     targetProperty);
            result = ExpressionUtil.buildExpressionFromValue(propertyValue);
         } else {
            String[] targetProperties = propertyExpression.targetProperty();
            // Values keep the order of targetProperty and a property not found adds null, so for
            // {"a", "b"} with only b present the list is [null, valueOfB].
            List<Object> propertyValues = new ArrayList<Object>(targetProperties.length); 
            for (int i = 0; i< targetProperties.length; i++) {
               Object propertyValue = extractPropertyValueFromResult(
                                     propertyExpression.type(),
                                     targetProperties[i]);
               propertyValues.add(propertyValue);
            }
            result = ExpressionUtil.buildExpressionFromValue(propertyValues);
         }
      }
      
      return result;
   }
   
   /**
    * Dispatch compares exact runtime classes, so a subclass of a listed constraint type falls to
    * the final warning branch. buildExpression sends a top-level ContextConstraint elsewhere, so
    * that type can reach this method only as a nested member of a composite, and it yields no
    * expression.
    */
   private Expression<Boolean> buildBooleanExpression(Object constraint) {
      if (constraint == null) {
         return null;
      }

      Class<?> constraintClass = constraint.getClass();
      Expression<Boolean> result = null;
      
      if (constraintClass.equals(ContextConstraint.class)) {
         // not supported
         _logger.warn("Not supported Constraint of type '" + constraintClass + "', "
                                 + "no expression will be built!");
      }
      else if (constraintClass.equals(Constraint.class)) {
         result = buildBooleanExpressionFromTypeConstraint((Constraint) constraint);
      }
      else if (constraintClass.equals(ObjectIdentityConstraint.class)) {
         result = buildBooleanExpressionFromObjectIdentityConstraint(
                                          (ObjectIdentityConstraint) constraint);
      }
      else if (constraintClass.equals(PropertyConstraint.class)) {
         result = buildBooleanExpressionFromPropertyConstraint(
                                          (PropertyConstraint) constraint);
      }
      else if (constraintClass.equals(RelationalConstraint.class)) {
         // relational constraints are not evaluated, no expression is built
      }
      else if (constraintClass.equals(CompositeConstraint.class)) {
         result = buildBooleanExpressionFromCompositeConstraint(
                                          (CompositeConstraint) constraint);
      }
      else {
         // not supported
         _logger.warn("Not supported Constraint of type '" + constraintClass + "', "
                                 + "no expression will be built!");
      }
      
      return result;
   }
   
   /**
    * Builds "types in result CONTAINS targetType". With properties on objects resolving to TypeA
    * and TypeB, a targetType of TypeB matches; only exact type names take part, and super types
    * are not consulted here.
    */
   private Expression<Boolean> buildBooleanExpressionFromTypeConstraint(Constraint typeConstraint) {
      List<String> typesInResult = extractTypesFromResult();
      
      Expression<Boolean> result = new ComparisonExpression( 
                           ExpressionUtil.buildExpressionFromValue(typesInResult), 
                           ComparisonExpression.Operator.CONTAINS, 
                           ExpressionUtil.buildExpressionFromValue(typeConstraint.targetType));
      return result;
   }

   /**
    * Builds "objects in result CONTAINS target", comparing the constraint's target with the
    * distinct resource objects referenced by the result item's properties.
    */
   private Expression<Boolean> buildBooleanExpressionFromObjectIdentityConstraint(
                                          ObjectIdentityConstraint constraint) {
      List<Object> objectsInResult = extractObjectsFromResult();
      
      Expression<Boolean> result = new ComparisonExpression( 
                           ExpressionUtil.buildExpressionFromValue(objectsInResult), 
                           ComparisonExpression.Operator.CONTAINS, 
                           ExpressionUtil.buildExpressionFromValue(constraint.target));
      return result;
   }
   
   private Expression<Boolean> buildBooleanExpressionFromPropertyConstraint(
                                          PropertyConstraint constraint) {
      // The left side is the value found for propertyName on an object of targetType or of one of
      // its subtypes, or null if none matches.
      Object propertyValue = extractPropertyValueFromResult(
                                    constraint.targetType,
                                    constraint.propertyName);
      
      Expression<Boolean> result = new ComparisonExpression(
                           ExpressionUtil.buildExpressionFromValue(propertyValue), 
                           ExpressionUtil.toComparisonExpressionOperator(constraint.comparator), 
                           ExpressionUtil.buildExpressionFromValue((constraint.comparableValue != null &&
                                                                    "NULL".equalsIgnoreCase(constraint.comparableValue.toString())) ?
                                                                    null :
                                                                    constraint.comparableValue)); 
      return result;
   }
   
   /**
    * Each nested constraint is built recursively through buildBooleanExpression and the results
    * are joined with the operator mapped from conjoiner. A nested constraint that yields no
    * expression, such as a RelationalConstraint, leaves null in its slot of the array.
    */
   private Expression<Boolean> buildBooleanExpressionFromCompositeConstraint(
                                          CompositeConstraint constraint) {
      Constraint[] nestedConstraints = constraint.nestedConstraints;
      @SuppressWarnings("unchecked")
      Expression<Boolean>[] nestedExpressions = new Expression[nestedConstraints.length];
      
      for (int i = 0; i < nestedConstraints.length; i++) {
         Constraint nestedConstraint = nestedConstraints[i];
         Expression<Boolean> nestedExpression = buildBooleanExpression(nestedConstraint);
         nestedExpressions[i] = nestedExpression;
      }
      
      Expression<Boolean> result = new LogicalExpression(
                        ExpressionUtil.toLogicalExpressionOperator(constraint.conjoiner), 
                        nestedExpressions);
      
      return result;
   }

   /**
    * Extract all types that are present based on the associated {@link ResultItem}.
    * Build up the proper expressions based on that.
    * @return List/Set that can be empty
    */
   private List<String> extractTypesFromResult() {
      List<String> result = new ArrayList<String>();
      
      if (_resultItem == null || 
            ArrayUtil.isNullOrEmpty(_resultItem.properties)) {         
         return result;
      }

      // The set drops repeated types, so three properties on objects of TypeA give a one-element
      // list; list order follows HashSet iteration and is not defined. An object with no
      // registered adapter adds null.
      Set<String> propertyValueTypes = new HashSet<String>();

      for (PropertyValue propertyValue : _resultItem.properties) {
         // Properties without a resource object are skipped, since getType throws on null.
         if (propertyValue.resourceObject != null) {
            String propertyValueType = getType(propertyValue.resourceObject);
            propertyValueTypes.add(propertyValueType);
         }
      }
      
      result.addAll(propertyValueTypes);
      return result;
   }
   
   /**
    * Extract all objects that are present based on the associated {@link ResultItem}.
    * Build up the proper expressions based on that.
    * @return List/Set that can be empty
    */
   private List<Object> extractObjectsFromResult() {
      List<Object> result = new ArrayList<Object>();
      
      if (_resultItem == null || 
            ArrayUtil.isNullOrEmpty(_resultItem.properties)) {         
         return result;
      }

      // Duplicates are removed by equals, so each referenced object appears once, in no defined
      // order.
      Set<Object> objects = new HashSet<Object>();

      for (PropertyValue propertyValue : _resultItem.properties) {
         if (propertyValue.resourceObject != null) {
            objects.add(propertyValue.resourceObject);
         }
      }
      
      result.addAll(objects);
      return result;
   }
   
   /**
    * Extract property value from the associated {@link ResultItem}.
    * Build up the proper expressions based on that, filtered based on the optional type and also property name
    * @param type
    * @param propertyName
    * @return value of property
    */
   private Object extractPropertyValueFromResult(String type, String propertyName) {
      Object result = null;
      
      if (_resultItem == null || 
            ArrayUtil.isNullOrEmpty(_resultItem.properties)) {         
         return result;
      }
      
      // Owner type for properties that carry no resource object of their own; it stays empty when
      // the result item itself has no resource object.
      String resultItemType = "";
      
      if (_resultItem.resourceObject != null) {
         resultItemType = getType(_resultItem.resourceObject);
      }

      // The first property with a matching name whose owner type passes checkType wins, and later
      // matches are ignored. Example: an item of TypeA with property x and no per-property object,
      // filter TypeB: the owner type is TypeA, and if a model provider lists TypeB among TypeA's
      // super types, x's value is returned.
      for (PropertyValue propertyValue : _resultItem.properties) {
         // propertyName is the receiver of equals, so it must not be null; a property's own name
         // may be.
         if (propertyName.equals(propertyValue.propertyName)) {
            String propertyValueType = resultItemType;
            if (propertyValue.resourceObject != null) {
               propertyValueType = getType(propertyValue.resourceObject);
            }
            if (checkType(propertyValueType, type)) {
               return propertyValue.value;
            }
         }
      }
      
     return result;
   }
   
   /**
    * Resolves a type name through the ResourceObjectReferenceAdapter registered for the object's
    * runtime class and caches it, storing null when no adapter exists. Because a cached null or
    * empty value counts as a miss, such objects are resolved again on every call.
    */
   private String getType(Object resourceObject) {
      if (resourceObject == null) {
         throw new IllegalArgumentException(
                     "Null resource object provided to lookup reference type!");
      }

      String refType = _resourceObjectTypes.get(resourceObject);
      if (StringUtil.isNullOrEmpty(refType)) {
         ResourceObjectReferenceAdapter adapter = _dataServiceExtensionRegistry
                  .getObjectRefTypeAdapter(resourceObject.getClass());

         if (adapter != null) {
            refType = adapter.getResourceType(resourceObject);
         }
         else {
            refType = null;
         }

         _resourceObjectTypes.put(resourceObject, refType);
      }
      return refType;
   }
   
   /**
    * targetType is the receiver of equals, so the filter must not be null; foundType may be null,
    * and then only the super-type lookup can match.
    */
   private boolean checkType(String foundType, String targetType) {
      if (targetType.equals(foundType)) {
         return true;
      }

      String superTypes[] = getSuperTypes(foundType);
      if (!ArrayUtil.isNullOrEmpty(superTypes)) {
         for (String superType : superTypes) {
            if (targetType.equals(superType)) {
               return true;
            }
         }
      }

      return false;
   }
   
   /**
    * The first provider that returns a non-null array decides, even when that array is empty, so
    * later providers are not asked. Iteration holds the provider list's monitor. Returns null when
    * there is no registry, no provider list, or no provider knows the type.
    */
   private String[] getSuperTypes(String objectType) {
      List<ObjectModelProvider> modelProviders = getAllObjectModelProviders();

      if (modelProviders != null) {
         synchronized (modelProviders) {
            for (ObjectModelProvider provider : modelProviders) {
               String[] superTypes = provider.getSuperTypes(objectType);
               if (superTypes != null) {
                  return superTypes;
               }
            }
         }
      }

      return null;
   }
   
   /**
    * Returns null when no object model provider registry was supplied, which getSuperTypes treats
    * as no super types.
    */
   private List<ObjectModelProvider> getAllObjectModelProviders() {
      List<ObjectModelProvider> modelProviders = null;
      if (_objectModelProviderRegistry != null) {
         modelProviders = _objectModelProviderRegistry.getAllObjectModelProviders();
      }
      return modelProviders;
   }
}
