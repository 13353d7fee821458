/*
 * Wraps one PropertyProviderBean and answers property requests by calling its methods through
 * reflection. The constructor scans the bean's declared methods once and fills three maps. The
 * first holds methods carrying a `type` annotation, keyed by their derived property name. The
 * second holds methods described by ModelMetadata, keyed by a (type, namespaced property) pair.
 * The third holds the property names offered per type, which getProvidedTypeInfos reports.
 * getProperties looks each requested name up by exact derived name, falls back to matching the
 * pair keys against the object's reference type, invokes the method and gathers values and errors
 * into one ResultSet; the maps are written only during construction.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.common.MappingUtil;
import com.vmware.vise.data.common.PathTemplate;
import com.vmware.vise.data.common.UnsupportedPropertyException;
import com.vmware.vise.data.query.DataException;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.Config;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A wrapper that manages a PropertyProviderBean
 */
public class ServicePropertyProviderAdapter implements PropertyProviderAdapter {
   /**
    * The wrapped bean; every reflective call targets it, and a null bean leaves all maps empty.
    */
   private PropertyProviderBean _providerInstance;
   /**
    * Property names offered per type, filled by both scanning paths; it is an ArrayList, so a name
    * registered twice for one type is listed twice.
    */
   private Map<String, ArrayList<String>> _propertyByType;
   /**
    * Methods with a `type` annotation, keyed by the name Utils.getPropertyName derives;
    * getProperties checks this map first, and such methods get no mapping variables.
    */
   private Map<String, Method> _methodByGeneratedPropertyName;
   /**
    * Methods described by ModelMetadata, keyed by (type, namespaced property) pairs; consulted
    * only when the exact-name lookup misses, through MappingUtil.matchesMapping.
    */
   private Map<Pair<String, String>, Method> _methodByTypePropertyPair;
   private static final Log _logger = LogFactory
         .getLog(ServicePropertyProviderAdapter.class);

   /**
    * Create a new PropertyProvider
    * @param propertyProviderInstance
    */
   public ServicePropertyProviderAdapter(PropertyProviderBean propertyProviderInstance) {
      _providerInstance = propertyProviderInstance;
      _propertyByType = new HashMap<String, ArrayList<String>>();
      _methodByGeneratedPropertyName = new HashMap<String, Method>();
      _methodByTypePropertyPair = new HashMap<Pair<String, String>, Method>();
      // Scanning must come after every map is created, since it writes into all three.
      processProvider();
   }

   /**
    * return the type(s) and the property(s) provided by this PropertyProvider
    */
   public TypeInfo[] getProvidedTypeInfos() {
      // Returns null, not an empty array, when the bean registered nothing.
      if (_propertyByType.size() == 0)
         return null;

      ArrayList<TypeInfo> typeInfos = new ArrayList<TypeInfo>();
      for (Map.Entry<String, ArrayList<String>> entry : _propertyByType.entrySet()) {
         TypeInfo typeInfo = new TypeInfo();

         typeInfo.type = entry.getKey();
         typeInfo.properties = entry.getValue().toArray(new String[0]);
         typeInfos.add(typeInfo);
      }

      return typeInfos.toArray(new TypeInfo[0]);
   }

   /**
    * provide the requested properties
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec requestSpec) {
      ValidationUtil.paramsNotNull(requestSpec);
      Object[] resourceObjects = requestSpec.objects;
      PropertySpec[] propertySpecs = requestSpec.properties;

      // Without objects or specs there is nothing to fetch, and null rather than an empty
      // ResultSet is returned.
      if (ArrayUtil.isNullOrEmpty(resourceObjects)
            || ArrayUtil.isNullOrEmpty(propertySpecs)) {
         return null;
      }

      ResultSet resultSet = new ResultSet();
      List<DataException> errors = new ArrayList<DataException>();
      ArrayList<ResultItem> resultItems = new ArrayList<ResultItem>();

      // One ResultItem is made per (spec, object) pair, so two specs over three objects give six
      // items, each object appearing twice.
      for (PropertySpec spec : propertySpecs) {
         // Parameters are indexed by property name per spec; if two parameters name the same
         // property, the later one wins.
         HashMap<String, ParameterSpec> parameterByPropertyName = new HashMap<String, ParameterSpec>();
         if (spec.parameters != null) {
            for (ParameterSpec parameter : spec.parameters) {
               parameterByPropertyName.put(parameter.propertyName, parameter);
            }
         }

         for (Object resourceObject : resourceObjects) {
            ResultItem resultItem = new ResultItem();
            resultItem.resourceObject = resourceObject;
            resultItems.add(resultItem);

            ArrayList<PropertyValue> propertyValues = new ArrayList<PropertyValue>();
            for (String propertyName : spec.propertyNames) {
               Map<String, Object> mappingVariables = null;
               // Exact derived name first; on a miss, a fresh variables map is filled by the
               // pattern match and later fed to argument resolution.
               Method method = _methodByGeneratedPropertyName.get(propertyName);
               if (method == null) {
                  mappingVariables = new HashMap<String, Object>();
                  method = getPropertyAccessor(resourceObject, propertyName,
                        mappingVariables);
               }

               // A name with no accessor is skipped silently, neither valued nor reported as an
               // error.
               if (method != null) {
                  try {
                     PropertyValue propertyValue = invokeMethod(
                           method,
                           propertyName,
                           resourceObject,
                           parameterByPropertyName.get(propertyName),
                           mappingVariables);
                     propertyValues.add(propertyValue);
                  } catch (Exception e) {
                     // Failures caused by UnsupportedPropertyException are dropped without log or
                     // error, so that property is simply absent; any other failure is logged and
                     // recorded with its object and name, and the loop goes on with the next name.
                     if (!(e.getCause() instanceof UnsupportedPropertyException)) {
                        // Reflection wraps the bean's own exception in InvocationTargetException,
                        // so unwrapping reports the real cause.
                        Throwable unwrappedException = e instanceof InvocationTargetException
                              ? ((InvocationTargetException) e).getCause() : e;
                        String errorMsg = String.format(
                              "Error when fetching property {%1s} from property provider {%2s}",
                              propertyName,
                              _providerInstance.getClass().toString());
                        _logger.error(errorMsg, unwrappedException);
                        errors.add(DataException.newInstance(unwrappedException,
                              resourceObject, propertyName));
                     }
                  }
               }
            }

            // Items that got no values keep properties unset rather than holding an empty array.
            if (!propertyValues.isEmpty()) {
               resultItem.properties = propertyValues
                     .toArray(new PropertyValue[0]);
            }
         }
      }

      resultSet.items = resultItems.toArray(new ResultItem[0]);
      // After ResultUtil.mergeDuplicates, more than one remaining error becomes a
      // CompositeException, and exactly one is set directly.
      if (errors.size() > 0) {
         errors = ResultUtil.mergeDuplicates(errors);
         if (errors.size() > 1) {
            resultSet.error = new CompositeException(errors);
         } else {
            resultSet.error = errors.get(0);
         }
      }

      return resultSet;
   }

   /**
    * Get the PropertyProvider instance
    */
   public PropertyProviderBean getPropertyProvider() {
      return _providerInstance;
   }

   /**
    * Get the proper value for a parameter in a PropertyProvider.
    * A null means that the property does not match for some technical reason
    */
   private static String getPropertyAccessorParam(String param1, String param2) {
      // Merges a class-level value with a method-level one: an empty side yields the other; when
      // both are set, the method value is kept only if PathTemplate.matches(param1, param2) holds,
      // otherwise null makes the caller skip the method (for a property) or pass a null namespace.
      if (StringUtil.isNullOrEmpty(param1)) {
         return param2;
      }

      if (StringUtil.isNullOrEmpty(param2)) {
         return param1;
      }

      if (PathTemplate.matches(param1, param2)) {
         return param2;
      }

      return null;
   }

   /**
    * Get the proper value for a parameter in a PropertyProvider
    */
   private static String[] getPropertyAccessorTypes(String[] types1, String[] types2) {
      // Intersects class-level and method-level type lists, keeping method order: {A,B} and {B,C}
      // give {B}, and an empty side yields the other unchanged; an empty intersection registers
      // the method under no type.
      if (ArrayUtil.isNullOrEmpty(types1)) {
         return types2;
      }

      if (ArrayUtil.isNullOrEmpty(types2)) {
         return types1;
      }

      List<String> result = new ArrayList<String>(types2.length);
      for (String type2 : types2) {
         for (String type1 : types1) {
            if (type1.equals(type2)) {
               result.add(type2);
               break;
            }
         }
      }

      return result.toArray(new String[result.size()]);
   }

   /**
    * Get the accessor
    */
   private Method getPropertyAccessor(
         Object resourceObject,
         String propertyName,
         Map<String, Object> mappingVariables) {
      // The object's reference type and the requested name are matched together against each
      // registered pattern pair.
      String type = QueryUtil.getReferenceType(resourceObject);

      // The first match in HashMap iteration order wins, and that order is unspecified, so
      // overlapping patterns have no fixed winner; a successful match also writes captured
      // variables into mappingVariables.
      for (Pair<String, String> typePropertyPair : _methodByTypePropertyPair
            .keySet()) {
         if (MappingUtil.matchesMapping(typePropertyPair.first,
               typePropertyPair.second,
               type,
               propertyName,
               mappingVariables)) {
            return _methodByTypePropertyPair.get(typePropertyPair);
         }
      }

      return null;
   }

   /**
    * invoke the method to obtain the value
    */
   private PropertyValue invokeMethod(
         Method method,
         String propertyName,
         Object resourceObject,
         ParameterSpec parameter,
         Map<String, Object> mappingVariables) throws Exception {
      // A null object yields a null value, which the caller still adds to its list.
      if ((method == null) || (resourceObject == null)) {
         return null;
      }

      PropertyValue result = new PropertyValue();
      result.propertyName = propertyName;
      result.resourceObject = resourceObject;
      Object parameterObject = null;
      if (parameter != null) {
         parameterObject = parameter.parameter;
      }

      // Arguments are chosen for the method's signature from the object, the spec parameter (null
      // when none was given) and the mapping variables.
      Object[] argsArray = MappingUtil.resolveArgs(method, new Object[] {resourceObject,
            parameterObject}, mappingVariables);

      // Only the reflective call is timed; the finally block warns past
      // Config.PROPERTY_PROVIDER_BEAN_METHOD_TIME_THRESHOLD whether the call returned or threw,
      // adding the exception message if any, and the exception is rethrown unchanged.
      long startTime = System.currentTimeMillis();
      Exception exceptionCaught = null;
      try {
         result.value = method.invoke(_providerInstance, argsArray);
      } catch (Exception e) {
         exceptionCaught = e;
         throw e;
      } finally {
         long executionTime = System.currentTimeMillis() - startTime;
         if ((executionTime > Config.PROPERTY_PROVIDER_BEAN_METHOD_TIME_THRESHOLD)
               && _logger.isWarnEnabled()) {
            _logger.warn(new StringBuilder("A PropertyProviderBean method's execution took too long: ")
                  .append(executionTime)
                  .append(" milliseconds.")
                  .append(exceptionCaught != null ? (" The method failed with an exception: " + exceptionCaught.getMessage())
                        : "")
                  .append(" (Provider instance: ")
                  .append(_providerInstance)
                  .append(", method: ")
                  .append(method)
                  .append(", property: ")
                  .append("ref: ")
                  .append(resourceObject)
                  .append(", method args: ")
                  .append(Arrays.toString(argsArray))
                  .append(")")
                  .toString());
         }
      }

      return result;
   }

   /**
    * Search data contracts in a PropertyProvider
    */
   private void processProvider() {
      if (_providerInstance == null) {
         return;
      }

      // Only methods declared on the bean's concrete class are scanned, not inherited ones; the
      // class-level ModelMetadata is merged into every method's own metadata.
      Class<?> objectType = _providerInstance.getClass();
      ModelMetadata providerMetadata = objectType.getAnnotation(ModelMetadata.class);

      // search for annotations in methods
      for (Method m : objectType.getDeclaredMethods()) {
         // Each method goes through both paths, so one method may be registered both by exact name
         // and by type/property pair.
         processPropertyAccessor(m, providerMetadata);
         processGetMethod(m);
      }
   }

   /**
    * Search for accessors
    */
   private void processGetMethod(Method method) {
      // Methods for which no name is derived are ignored.
      String generatedPropertyName = Utils.getPropertyName(method);
      if (StringUtil.isNullOrEmpty(generatedPropertyName)) {
         return;
      }

      // search for a type annotation on the method
      boolean isTypePropertyFound = false;
      // Only the first `type` annotation is used; a method without one stays out of the exact-name
      // map.
      for (Annotation annotation : method.getAnnotations()) {
         if (type.class.isInstance(annotation)) {
            populateTypeToPropertyMapping((type) annotation,
                  generatedPropertyName);
            isTypePropertyFound = true;
            break;
         }
      }

      if (isTypePropertyFound) {
         // Public methods are made accessible before being stored for later reflective calls.
         applyWorkaroundForJavaBug4071957(method);
         _methodByGeneratedPropertyName.put(generatedPropertyName, method);
      }
   }

   /**
    * Search for annotations in methods with ModelMetadata provider
    */
   private void processPropertyAccessor(Method method, ModelMetadata providerMetadata) {
      String generatedPropertyName = Utils.getPropertyName(method);
      if (StringUtil.isNullOrEmpty(generatedPropertyName)) {
         return;
      }

      String[] types = null;
      String propertyNamespace = null;
      // The property defaults to the derived name and is overridden by a non-empty method-level
      // ModelMetadata.property.
      String property = generatedPropertyName;

      ModelMetadata metadataAnnotation = method.getAnnotation(ModelMetadata.class);
      if (metadataAnnotation != null) {
         if (!StringUtil.isNullOrEmpty(metadataAnnotation.property())) {
            property = metadataAnnotation.property();
         }

         types = metadataAnnotation.type();
         propertyNamespace = metadataAnnotation.propertyNamespace();
      }

      // Class-level metadata is merged in after the method's own: an empty class value keeps the
      // method's, and a property that fails the template check becomes null, which skips the
      // method below.
      if (providerMetadata != null) {
         property = getPropertyAccessorParam(providerMetadata.property(),
               property);
         propertyNamespace = getPropertyAccessorParam(providerMetadata.propertyNamespace(),
               propertyNamespace);
         types = getPropertyAccessorTypes(providerMetadata.type(), types);
      }

      if (ArrayUtil.isNullOrEmpty(types) || StringUtil.isNullOrEmpty(property)) {
         return;
      }

      // The method is stored once per type under the same namespaced property, and that property
      // is also listed for each type.
      for (String type : types) {
         applyWorkaroundForJavaBug4071957(method);
         _methodByTypePropertyPair.put(new Pair<String, String>(type,
               Utils.getNamespacedProperty(property, propertyNamespace), true),
               method);
         populateTypeToPropertyMapping(type,
               Utils.getNamespacedProperty(property, propertyNamespace));
      }
   }

   /**
    * Work around JVM bug 4071957 by making public methods accessible
    */
   private void applyWorkaroundForJavaBug4071957(Method accessor) {
      if (Modifier.isPublic(accessor.getModifiers())) {
         accessor.setAccessible(true);
      }
   }

   /**
    * Populate mapping
    */
   private void populateTypeToPropertyMapping(
         type typeAnnotation,
         String propertyName) {
      // Splits the annotation value on commas and trims each part, so "A, B" registers the
      // property under both A and B.
      String ANNOTATION_TYPE_SEPARATOR = ",";
      String[] types = typeAnnotation.value().split(ANNOTATION_TYPE_SEPARATOR);

      for (String type : types) {
         populateTypeToPropertyMapping(type.trim(), propertyName);
      }
   }

   /**
    * Populate mapping
    */
   private void populateTypeToPropertyMapping(String type, String propertyName) {
      // The list is created on first use of a type, and names are appended without a duplicate
      // check.
      ArrayList<String> properties = _propertyByType.get(type);
      if (properties == null) {
         properties = new ArrayList<String>();
         _propertyByType.put(type, properties);
      }

      properties.add(propertyName);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      // Shows the bean's class name, or "null" when no bean was wrapped.
      return (super.toString() + "(" + (_providerInstance == null ? "null"
            : _providerInstance.getClass().getName()) + ")");
   }
}
