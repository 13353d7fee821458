package com.vmware.vise.data.query.provider;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.provider.annotation.PropertyExpression;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines simple descriptor method for the expressions (matching the expression
 * method return type), which is used for building up the data spec of the query
 * specs.
 */
public final class ExpressionProviderMethod<A extends Annotation> {
   private static final Logger _logger =
         LoggerFactory.getLogger(ExpressionProviderMethod.class);

   private final ExpressionProvider _expressionProvider;
   private final Annotation _expressionDescriptor;
   private final Method _method;
   private final List<String> _methodParameters;
   /**
    * Results are cached per requested type. Because the setters use putIfAbsent, the first value
    * stored for a type is never replaced.
    */
   private final ConcurrentMap<Class<?>, Object> _expressionValuesByType;
   private final ConcurrentMap<Class<?>, List<? extends Object>>
      _expressionValueStructuresByType;
   /**
    * Zero means the hash has not been computed yet. A hash that really computes to 0 is
    * recalculated on every call.
    */
   private volatile int _cachedHashCode;


   /**
    * Creates a new registered ExpressionProviderMethod for the annotation
    * descriptor method on the instance of the {@link ExpressionProvider}.
    *
    * @param expressionProvider The instance of the ExpressionProvider.
    * @param expressionDescriptor The annotation with the expression
    * descriptor.
    * @param method method taking arguments according to the parameters
    * definition of the parent annotation, which is defined at particular
    * expression method.
    * @param methodParameters parameters definition used to build up the
    * expression through the method execution upon request.
    */
   public ExpressionProviderMethod(
         final ExpressionProvider expressionProvider,
         final Annotation expressionDescriptor, final Method method,
         final List<String> methodParameters) {
      // The provider, descriptor and method are required. methodParameters may be null, which
      // invokes the method with no arguments.
      ValidationUtil.paramsNotNull(
         new Object[] { expressionProvider, expressionDescriptor, method });

      _expressionProvider = expressionProvider;
      _expressionDescriptor = expressionDescriptor;
      _method = method;
      _methodParameters = methodParameters;
      _expressionValuesByType = new ConcurrentHashMap<Class<?>, Object>();
      _expressionValueStructuresByType =
            new ConcurrentHashMap<Class<?>, List<? extends Object>>();
   }

   /**
    * Invokes this registered ExpressionProviderMethod. Handles errors during
    * the invocation by skipping invalid expressions.
    *
    * @param expressionType The expected type of the expression.
    *
    * @return Instances' property value. Note: It is a cloned instance!
    */
   public Object invokeForType(final Class<?> expressionType) {
      Object expressionValue = null;

      expressionValue = getExpressionValueByType(expressionType);
      // A cached value is handed out as a copy, so callers may modify the result without changing
      // what later calls receive.
      if (expressionValue != null) {
         return cloneExpressionValue(expressionValue);
      }

      ExpressionProvider expressionProvider = getExpressionProvider();
      Method method = getMethod();
      if (expressionProvider != null && method != null) {
         try {
            List<String> methodParameterNames = getMethodParameters();
            // The registered parameter names themselves are the arguments. For example, parameters
            // ["a", "b"] invoke method("a", "b").
            Object[] methodArguments = new Object[
               methodParameterNames != null ? methodParameterNames.size() : 0];
            int i = 0;
            if (methodParameterNames != null) {
               for (String name : methodParameterNames) {
                  methodArguments[i++] = name;
               }
            }

            // verify method arguments list
            Type[] paramTypes = method.getGenericParameterTypes();
            // A count mismatch returns before anything is cached, so every later call retries and
            // logs this warning again.
            if (methodArguments.length != paramTypes.length) {
               _logger.warn("The number of parameters registered for the given"
                  + " method '" + expressionProvider.getClass().getName()
                  + "." + method.getName() + "' does not match with the real"
                  + " number of parameters in the method definition!"
                  + " Expression value will be null.");
               return null;
            }

            // Access checks are suppressed only for this call, and the flag is put back after the
            // invocation.
            synchronized (method) {
               boolean isMethodAccessible = method.isAccessible();
               if (!isMethodAccessible) {
                  method.setAccessible(true);
               }
               try {
                  expressionValue = method.invoke(expressionProvider, methodArguments);
               } finally {
                  if (!isMethodAccessible) {
                     method.setAccessible(isMethodAccessible);
                  }
               }
            }
         } catch (IllegalAccessException e) {
            _logger.warn("Error has occurred evaluating ExpressionProvider"
               + " method: '" + expressionProvider.getClass().getName() + "."
               + method.getName() + "'!", e);
         } catch (IllegalArgumentException e) {
            _logger.warn("Error has occurred evaluating ExpressionProvider"
               + " method: '" + expressionProvider.getClass().getName() + "."
               + method.getName() + "'!", e);
         } catch (InvocationTargetException e) {
            _logger.warn("Error has occurred evaluating ExpressionProvider"
               + " method: '" + expressionProvider.getClass().getName() + "."
               + method.getName() + "'!", e);
         }
      }
      // Concurrent first calls may each invoke the method. Only the first stored value is kept,
      // but each caller gets a copy of the value it computed itself.
      setExpressionValueByType(expressionType, expressionValue);
      return cloneExpressionValue(expressionValue);
   }

   /**
    * Only Constraint and ResourceSpec values are copied. The ContextConstraint singleton, other
    * Cloneable types and non-cloneable values are returned by reference. If cloning fails, the
    * original object is returned.
    */
   private Object cloneExpressionValue(Object expressionValue) {
      Object clone = expressionValue;

      if (expressionValue != null
            && expressionValue instanceof Cloneable) {
         // clone the expression value
         try {
            if (expressionValue instanceof Constraint) {
               if (expressionValue instanceof ContextConstraint) {
                  clone = expressionValue;
               } else {
                  clone = ((Constraint) expressionValue).clone();
               }
            } else if (expressionValue instanceof ResourceSpec) {
               clone = ((ResourceSpec) expressionValue).clone();
            }
         } catch (CloneNotSupportedException e) {
            _logger.warn("Error has occurred cloning an ExpressionProvider"
               + " method value!", e);
         }
      } else {
         clone = expressionValue;
      }

      return clone;
   }

   /**
    * Gets the structures of the given type extracted from the constraint
    * value of this ExpressionProviderMethod.
    *
    * @param componentType The expected type of the expression value
    * components.
    *
    * @return Cloned list of the structures, or null.
    */
   public <T> List<T> getStructuresOfType(final Class<T> componentType) {
      // The unchecked cast relies on the cache having been filled under the same componentType key
      // with elements of that type.
      List<T> expressionValueStructureList =
         (List<T>) getExpressionValueStructuresByType(componentType);

      if (expressionValueStructureList != null) {
         return cloneExpressionValueStructures(expressionValueStructureList);
      }

      // Structures are always extracted from the Constraint-typed expression value. This also
      // fills that value's cache entry as a side effect.
      expressionValueStructureList =
         ExpressionProviderUtil.extractStructuresOfType(componentType,
            invokeForType(Constraint.class));
      setExpressionValueStructuresByType(componentType,
         expressionValueStructureList);

      return cloneExpressionValueStructures(expressionValueStructureList);
   }

   /**
    * The returned list holds only PropertySpec elements, and other Cloneable elements are dropped.
    * A single non-cloneable element makes the whole result null. A null input returns null.
    */
   private <T> List<T> cloneExpressionValueStructures(List<T> expressionValueStructures) {
      List<T> clone = expressionValueStructures;
      if (expressionValueStructures == null) {
         return null;
      }

      try {
         boolean isPropertySpec = false;

         clone = new ArrayList<T>(expressionValueStructures.size());
         for (T structure : expressionValueStructures) {
            isPropertySpec = false;

            if (structure instanceof Cloneable) {
               isPropertySpec =
                     PropertySpec.class.isAssignableFrom(structure.getClass());

               // only property specs are kept in the cloned list
               if (isPropertySpec) {
                  // replace the Context Constraint instead
                  PropertySpec pSpec = (PropertySpec) structure;
                  // The spec is cloned before the placeholder is replaced, so the cached spec's
                  // type and propertyNames are never overwritten.
                  pSpec = processContextConstraintForPropertySpec(pSpec.clone());
                  if (pSpec != null) {
                     clone.add((T)pSpec);
                  }
               }
            } else {
               throw new CloneNotSupportedException("Element which is not"
                     + " cloneable is found in the structure!");
            }
         }
      } catch (CloneNotSupportedException e) {
         _logger.warn("Error has occurred cloning an ExpressionProvider"
                  + " method value structure!", e);
         clone = null;
      }

      return clone;
   }

   private PropertySpec processContextConstraintForPropertySpec(
         PropertySpec pSpec) {
      // A spec whose type is the ContextConstraint class name and that has no property names acts
      // as a placeholder. It takes its type and names from a PropertyExpression descriptor that
      // lists target properties. Any other descriptor causes the spec to be dropped.
      if (ContextConstraint.class.getName().equals(pSpec.type)
            && ArrayUtil.isNullOrEmpty(pSpec.propertyNames)) {
         // replace the Context Constraint instead
         if (getExpressionDescriptor() instanceof PropertyExpression) {
            PropertyExpression annotation =
                  (PropertyExpression) getExpressionDescriptor();
            if (!ArrayUtil.isNullOrEmpty(annotation.targetProperty())) {
               // the annotation names the target properties to use
               pSpec.type = annotation.type();
               pSpec.propertyNames = annotation.targetProperty();
            } else {
               // we cannot process this!
               pSpec = null;
            }
         } else {
            pSpec = null;
         }
      }

      return pSpec;
   }

   /**
    * Gets the reference to the instance of the {@link ExpressionProvider}
    * corresponding to this ExpressionProviderMethod.
    *
    * @return The ExpressionProvider instance.
    */
   public ExpressionProvider getExpressionProvider() {
      return _expressionProvider;
   }

   /**
    * Gets the reference to the {@link Annotation} corresponding to this
    * ExpressionProviderMethod. This is used for matching the proper expression
    * definition for the requested context.
    *
    * @return The reference to the {@link Annotation} descriptor.
    */
   public Annotation getExpressionDescriptor() {
      return _expressionDescriptor;
   }

   /**
    * Gets the reference to the annotationed {@link Method} of an
    * {@link ExpressionProvider} that this ExpressionProviderMethod uses to
    * compute the property value.
    *
    * @return The Method used to compute the property value.
    */
   public Method getMethod() {
      return _method;
   }

   /**
    * Gets the list of the parameters used for the method invocation retrieving
    * this ExpressionProviderMethod.
    *
    * @return The list of the parameters used for the method invocation.
    */
   public List<String> getMethodParameters() {
      return _methodParameters;
   }

   /**
    * Gets the value of this ExpressionProviderMethod for the given type of
    * expression value.
    *
    * @param expressionType - The type of expression value.
    * @return the value of this result expression, corresponding to the given
    *         expression value type.
    */
   public Object getExpressionValueByType(final Class<?> expressionType) {
      return _expressionValuesByType.get(expressionType);
   }

   private void setExpressionValueByType(final Class<?> expressionType,
      final Object expressionValue) {
      if (expressionValue != null) {
         _expressionValuesByType.putIfAbsent(expressionType, expressionValue);
      }
   }

   /**
    * Gets the structure for the expression value of the expression, represented
    * by this ExpressionProviderMethod, for the given type of expression
    * structure.
    *
    * @param exprStructureType - The type of expression structure, which it
    *        belongs to.
    * @return List of expression structures used on for the composition of the
    *         expression value.
    */
   public List<? extends Object> getExpressionValueStructuresByType(
         Class<?> exprStructureType) {
      return _expressionValueStructuresByType.get(exprStructureType);
   }

   private void setExpressionValueStructuresByType(
         final Class<?> expressionType, final List<? extends Object> exprStructureList) {
      _expressionValueStructuresByType.putIfAbsent(expressionType, exprStructureList);
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (obj instanceof ExpressionProviderMethod) {
         ExpressionProviderMethod<?> target =
               (ExpressionProviderMethod<?>) obj;
         // Equality also compares both value caches, so two otherwise identical methods are equal
         // only while their cached contents match.
         return (_expressionProvider != null && _expressionProvider.equals(target._expressionProvider))
                && (_expressionDescriptor == null ? 
                     target._expressionDescriptor == null : _expressionDescriptor.equals(target._expressionDescriptor))
                && (_method == null ?
                     target._method == null : _method.equals(target._method))
                && (_methodParameters == null ? 
                     target._methodParameters == null : _methodParameters.equals(target._methodParameters))
                && (_expressionValuesByType == null ? 
                     target._expressionValuesByType == null : _expressionValuesByType.equals(target._expressionValuesByType))
                && (_expressionValueStructuresByType == null ? 
                     target._expressionValueStructuresByType == null : _expressionValueStructuresByType.equals(target._expressionValueStructuresByType));
      }

      return false;
   }

   @Override
   public int hashCode() {
      // The hash is computed once and then reused. It covers only the fields that do not
      // change, so the caches are left out.
      int result = _cachedHashCode;

      if (result == 0) {
         result = 17;
         result =
               31 * result + (_expressionProvider != null ? 
                     _expressionProvider.hashCode() : 0);
         result =
               31 * result + (_expressionDescriptor != null ?
                     _expressionDescriptor.hashCode() : 0);
         result = 31 * result
            + (_method != null ? _method.hashCode() : 0);
         result =
               31 * result + (_methodParameters != null ?
                     _methodParameters.hashCode() : 0);
      
         _cachedHashCode = result;
      }

      return result;
   }
}
