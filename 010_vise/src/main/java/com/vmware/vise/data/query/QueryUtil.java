package com.vmware.vise.data.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.impl.ObjectReferenceServiceImpl;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.impl.QueryExecutorImpl;
import com.vmware.vise.data.query.util.impl.QuerySpecBuilderImpl;
import com.vmware.vise.data.query.util.impl.ResultAnalyzerImpl;

/**
 * Static entry to the query helpers (QuerySpecBuilder, QueryExecutor, ObjectReferenceService)
 * over the process-wide extension registry that the data service (or
 * DataServiceExtensionRegistryFactory) sets.
 */
public final class QueryUtil {
   /** No result sets. */
   public static final ResultSet[] EMPTYSET = new ResultSet[0];

   private static volatile DataServiceExtensionRegistryInternal _registry;
   private static volatile ObjectReferenceService _objectReferenceService;
   private static volatile QuerySpecBuilder _querySpecBuilder;

   private QueryUtil() {
   }

   /**
    * Sets the registry the helpers resolve references through.
    */
   public static void setDataServiceExtensionRegistry(DataServiceExtensionRegistry registry) {
      DataServiceExtensionRegistryInternal internal =
            (DataServiceExtensionRegistryInternal) registry;
      ObjectReferenceService orService = new ObjectReferenceServiceImpl(internal);
      _querySpecBuilder = new QuerySpecBuilderImpl(orService);
      _objectReferenceService = orService;
      _registry = internal;
   }

   private static ObjectReferenceService getObjectReferenceService() {
      if (_registry == null) {
         throw new IllegalStateException("No data service extension registry is set");
      }
      return _objectReferenceService;
   }

   private static QuerySpecBuilder getBuilder() {
      getObjectReferenceService();
      return _querySpecBuilder;
   }

   private static QueryExecutorImpl getExecutor(DataService dataService) {
      return new QueryExecutorImpl(dataService, getObjectReferenceService(), getBuilder(),
            new ResultAnalyzerImpl());
   }

   // --- references ---

   /** The type of the referenced object, or null when no adapter knows it. */
   public static String getReferenceType(Object reference) {
      return getObjectReferenceService().getResourceObjectType(reference);
   }

   /** The UID of the reference. */
   public static String getReferenceUid(Object reference) {
      return getObjectReferenceService().getUid(reference);
   }

   /** The server GUID of the reference. */
   public static String getReferenceServerGuid(Object reference) {
      return getObjectReferenceService().getServerGuid(reference);
   }

   /** The reference of the UID. */
   public static Object getReference(String uid) {
      return getObjectReferenceService().getReference(uid);
   }

   // --- query specs and constraints ---

   public static QuerySpec buildQuerySpec(Object[] targetObjectRefs, String[] properties) {
      return getBuilder().buildQuerySpec(targetObjectRefs, properties);
   }

   public static QuerySpec buildQuerySpec(Constraint constraint, String[] properties) {
      return getBuilder().buildQuerySpec(constraint, properties);
   }

   public static boolean areEquivalent(QuerySpec querySpec1, QuerySpec querySpec2) {
      return getBuilder().areEquivalent(querySpec1, querySpec2);
   }

   public static ObjectIdentityConstraint createObjectIdentityConstraint(Object object) {
      return getBuilder().createObjectIdentityConstraint(object);
   }

   public static RelationalConstraint createRelationalConstraint(String relation,
         Constraint constraintOnRelatedObject, Boolean hasInverseRelation, String targetType) {
      return getBuilder().createRelationalConstraint(relation, constraintOnRelatedObject,
            hasInverseRelation, targetType);
   }

   public static Constraint createConstraintForRelationship(Object parentObject,
         String relation, String targetType) {
      return getBuilder().createConstraintForRelationship(parentObject, relation, targetType);
   }

   public static PropertyConstraint createPropertyConstraint(String targetType,
         String propertyName, Comparator comparator, Object comparableValue) {
      return getBuilder().createPropertyConstraint(targetType, propertyName, comparator,
            comparableValue);
   }

   public static Constraint combineIntoSingleConstraint(Constraint[] constraints,
         Conjoiner conjoiner) {
      return getBuilder().combineIntoSingleConstraint(constraints, conjoiner);
   }

   public static Constraint combineIntoSingleConstraint(Object[] targetObjectRefs,
         Conjoiner conjoiner) {
      return getBuilder().combineIntoSingleConstraint(targetObjectRefs, conjoiner);
   }

   public static CompositeConstraint createCompositeConstraint(Constraint[] constraints,
         Conjoiner conjoiner) {
      return getBuilder().createCompositeConstraint(constraints, conjoiner);
   }

   public static boolean validateQueryConstraint(Constraint constraint) {
      return getBuilder().validateQueryConstraint(constraint);
   }

   // --- running queries ---

   /** Runs one query; throws when it yields nothing or only an error. */
   public static ResultSet getData(DataService dataService, QuerySpec querySpec)
         throws Exception {
      return getExecutor(dataService).getData(querySpec);
   }

   /** The value of a property of an object. */
   public static <T> T getProperty(DataService dataService, Object object, String property)
         throws Exception {
      return getExecutor(dataService).getProperty(object, property);
   }

   /** The values of a property of several objects. */
   public static PropertyValue[] getProperty(DataService dataService, Object[] objects,
         String property) throws Exception {
      return getExecutor(dataService).getProperty(objects, property);
   }

   /** The values of properties of several objects. */
   public static PropertyValue[] getProperties(DataService dataService, Object[] objects,
         String[] properties) throws Exception {
      return getExecutor(dataService).getProperties(objects, properties);
   }

   /**
    * The values of parameterized properties of an object; the parameters are keyed by
    * property name.
    */
   public static PropertyValue[] getProperties(DataService dataService, Object object,
         String[] properties, Map<String, List<ParameterSpec>> parameters) throws Exception {
      QuerySpec querySpec = buildQuerySpec(new Object[] {object}, properties);
      if (parameters != null && !parameters.isEmpty()) {
         List<ParameterSpec> allParameters = new ArrayList<ParameterSpec>();
         for (List<ParameterSpec> list : parameters.values()) {
            allParameters.addAll(list);
         }
         for (PropertySpec spec : querySpec.resourceSpec.propertySpecs) {
            spec.parameters = allParameters.toArray(new ParameterSpec[allParameters.size()]);
         }
      }
      List<PropertyValue> result = new ArrayList<PropertyValue>();
      for (ResultItem item : getData(dataService, querySpec).items) {
         if (item.properties != null) {
            for (PropertyValue value : item.properties) {
               result.add(value);
            }
         }
      }
      return result.toArray(new PropertyValue[result.size()]);
   }

   /** The properties of the objects related to an object. */
   public static PropertyValue[] getPropertiesForRelatedObjects(DataService dataService,
         Object object, String relation, String targetType, String[] properties)
         throws Exception {
      return getExecutor(dataService).getPropertiesForRelatedObjects(object, relation,
            targetType, properties);
   }

   /** The value of the named property among the items. */
   public static <T> T findPropertyValueIn(String property, List<ResultItem> items) {
      return new ResultAnalyzerImpl().<T>findPropertyValueIn(property, items);
   }

   /** Whether a data adapter finds the object. */
   public static boolean objectExists(Object object, DataService dataService) {
      QuerySpec querySpec = getBuilder().buildQuerySpec(
            createObjectIdentityConstraint(object), new String[0]);
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] {querySpec};
      Response response = dataService.getData(request);
      if (response == null || response.resultSet == null || response.resultSet.length == 0) {
         return false;
      }
      ResultSet resultSet = response.resultSet[0];
      return resultSet.error == null && resultSet.items != null && resultSet.items.length > 0;
   }

   /** The message of the key in the data service bundle. */
   public static String getLocalizedString(String key) {
      return Utils.getLocalizedString(key);
   }

   /**
    * Property values by the uid of their object and property name.
    */
   public static class PropertyValueMap
         extends com.vmware.vise.data.query.util.PropertyValueMap {
      /** Adds the value under the uid of its object and its property name. */
      public void putProperty(PropertyValue value) {
         putProperty(getReferenceUid(value.resourceObject), value);
      }
   }
}
