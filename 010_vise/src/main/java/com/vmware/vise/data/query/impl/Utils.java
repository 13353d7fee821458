package com.vmware.vise.data.query.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Helpers of the data service.
 */
public final class Utils {
   private static final String RESOURCE_BUNDLE_NAME = "DataService";
   private static final String NAMELESS_QUERY_PREFIX = "query-";

   /** The ordering of queries that ask for none: items stay in UID order. */
   public static final OrderingCriteria DEFAULT_ORDERING_CRITERIA = new OrderingCriteria();
   public static final FacetInfo[] EMPTY_FACET_INFOS = new FacetInfo[0];
   public static final IdentifiableGenerationNumber[] EMPTY_IDENTIFIABLE_GENERATIONS =
         new IdentifiableGenerationNumber[0];
   public static final PropertyValue[] EMPTY_PROPERTY_VALUES = new PropertyValue[0];
   public static final QuerySpec[] EMPTY_QUERY_SPECS = new QuerySpec[0];
   public static final ResultItem[] EMPTY_RESULT_ITEMS = new ResultItem[0];

   static {
      DEFAULT_ORDERING_CRITERIA.orderingProperties = new OrderingPropertySpec[0];
   }

   private Utils() {
   }

   /**
    * The message of the key in the data service bundle.
    */
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, Utils.class.getClassLoader());
   }

   /**
    * Names the queries that have no name, with names no other query of the batch has.
    */
   public static void generateNamesForNamelessQueries(QuerySpec[] querySpecs) {
      if (querySpecs == null) {
         return;
      }
      Set<String> names = new HashSet<String>();
      for (QuerySpec spec : querySpecs) {
         if (spec != null && !StringUtil.isNullOrEmpty(spec.name)) {
            names.add(spec.name);
         }
      }
      int counter = 0;
      for (QuerySpec spec : querySpecs) {
         if (spec != null && StringUtil.isNullOrEmpty(spec.name)) {
            String name;
            do {
               name = NAMELESS_QUERY_PREFIX + counter++;
            } while (names.contains(name));
            spec.name = name;
            names.add(name);
         }
      }
   }

   /**
    * Whether the query's constraint targets a type that is not explicitly owned (or no
    * type at all), so objects of more concrete types may be found.
    */
   public static boolean containsNonExplicitType(QuerySpec query,
         MetadataServiceRegistryInternal metadataRegistry) {
      if (query == null || query.resourceSpec == null) {
         return false;
      }
      Set<String> types = new HashSet<String>();
      collectTargetTypes(query.resourceSpec.constraint, types);
      if (types.isEmpty()) {
         return true;
      }
      for (String type : types) {
         if (metadataRegistry == null || !metadataRegistry.isTypeExplicit(type)) {
            return true;
         }
      }
      return false;
   }

   private static void collectTargetTypes(Constraint constraint, Set<String> types) {
      if (constraint == null) {
         return;
      }
      String type = constraint.targetType;
      if (constraint instanceof ObjectIdentityConstraint && StringUtil.isNullOrEmpty(type)) {
         type = QueryUtil.getReferenceType(((ObjectIdentityConstraint) constraint).target);
      } else if (constraint instanceof CompositeConstraint
            && ((CompositeConstraint) constraint).nestedConstraints != null) {
         for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
            collectTargetTypes(nested, types);
         }
         return;
      }
      if (!StringUtil.isNullOrEmpty(type)) {
         types.add(type);
      }
   }

   /**
    * The objects the query names by identity; empty unless its constraint is object
    * constrained.
    */
   public static Object[] getEnumeratedObjects(QuerySpec spec) {
      if (spec == null || spec.resourceSpec == null
            || !isObjectConstrained(spec.resourceSpec.constraint)) {
         return new Object[0];
      }
      return getConstrainedObjects(spec.resourceSpec.constraint).toArray();
   }

   /**
    * The objects the constraint names by identity; for a relational constraint, those its
    * constraint on the related objects names.
    */
   public static Object[] getEnumeratedObjects(Constraint constraint) {
      if (constraint instanceof RelationalConstraint) {
         constraint = ((RelationalConstraint) constraint).constraintOnRelatedObject;
      }
      if (!isObjectConstrained(constraint)) {
         return new Object[0];
      }
      return getConstrainedObjects(constraint).toArray();
   }

   /**
    * Whether the constraint is an identity constraint, or an OR of object constrained
    * constraints.
    */
   public static boolean isObjectConstrained(Constraint constraint) {
      if (constraint instanceof ObjectIdentityConstraint) {
         return true;
      }
      if (!(constraint instanceof CompositeConstraint)) {
         return false;
      }
      CompositeConstraint composite = (CompositeConstraint) constraint;
      if (composite.conjoiner != Conjoiner.OR || composite.nestedConstraints == null
            || composite.nestedConstraints.length == 0) {
         return false;
      }
      for (Constraint nested : composite.nestedConstraints) {
         if (!isObjectConstrained(nested)) {
            return false;
         }
      }
      return true;
   }

   /**
    * The targets of the identity constraints in the constraint.
    */
   public static Set<Object> getConstrainedObjects(Constraint constraint) {
      Set<Object> result = new LinkedHashSet<Object>();
      for (ObjectIdentityConstraint oic : getObjectConstraints(constraint)) {
         result.add(oic.target);
      }
      return result;
   }

   /**
    * The identity constraints in the constraint (at any depth of composites).
    */
   public static Set<ObjectIdentityConstraint> getObjectConstraints(Constraint constraint) {
      Set<ObjectIdentityConstraint> result = new LinkedHashSet<ObjectIdentityConstraint>();
      collectObjectConstraints(constraint, result);
      return result;
   }

   private static void collectObjectConstraints(Constraint constraint,
         Set<ObjectIdentityConstraint> result) {
      if (constraint instanceof ObjectIdentityConstraint) {
         result.add((ObjectIdentityConstraint) constraint);
      } else if (constraint instanceof CompositeConstraint
            && ((CompositeConstraint) constraint).nestedConstraints != null) {
         for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
            collectObjectConstraints(nested, result);
         }
      }
   }

   /**
    * All property names of the specs.
    */
   public static List<String> getPropertyNames(PropertySpec[] propertySpecs) {
      List<String> result = new ArrayList<String>();
      if (propertySpecs != null) {
         for (PropertySpec spec : propertySpecs) {
            if (spec != null && spec.propertyNames != null) {
               result.addAll(Arrays.asList(spec.propertyNames));
            }
         }
      }
      return result;
   }

   public static PropertySpec newPropertySpec(String type, String[] propertyNames,
         ParameterSpec[] parameters) {
      PropertySpec spec = new PropertySpec();
      spec.type = type;
      spec.propertyNames = propertyNames;
      spec.parameters = parameters;
      return spec;
   }

   public static OrderingPropertySpec newOrderingPropertySpec(String type,
         String[] propertyNames, ParameterSpec[] parameters, SortType orderingType) {
      OrderingPropertySpec spec = new OrderingPropertySpec();
      spec.type = type;
      spec.propertyNames = propertyNames;
      spec.parameters = parameters;
      spec.orderingType = orderingType;
      return spec;
   }

   /**
    * The property in the namespace: "ns:property", or the property for no namespace.
    */
   public static String getNamespacedProperty(String property, String namespace) {
      if (StringUtil.isNullOrEmpty(namespace)) {
         return property;
      }
      return namespace + ":" + property;
   }

   /**
    * The property a getter serves: getFooBar gives fooBar; null for other methods.
    */
   public static String getPropertyName(Method method) {
      String name = method.getName();
      if (name.length() <= 3 || !name.startsWith("get")
            || !Character.isUpperCase(name.charAt(3))) {
         return null;
      }
      return Character.toLowerCase(name.charAt(3)) + name.substring(4);
   }

   public static String getQueryNames(QuerySpec[] querySpecs) {
      return querySpecs == null ? "[]" : getQueryNames(Arrays.asList(querySpecs));
   }

   /**
    * The names of the queries, for logs.
    */
   public static String getQueryNames(Collection<QuerySpec> querySpecs) {
      List<String> names = new ArrayList<String>();
      if (querySpecs != null) {
         for (QuerySpec spec : querySpecs) {
            names.add(spec == null ? null : spec.name);
         }
      }
      return names.toString();
   }

   /**
    * The object a property value belongs to: its own resource object, else the item's.
    */
   public static Object getResourceObject(ResultItem item, PropertyValue value) {
      return value.resourceObject != null ? value.resourceObject : item.resourceObject;
   }

   /**
    * The part of the string before the first occurrence of subStr (all of it if none).
    */
   public static String getStringBeforeSubStr(String str, String subStr) {
      int index = str.indexOf(subStr);
      return index < 0 ? str : str.substring(0, index);
   }

   /**
    * The string without the suffix, if it ends with it.
    */
   public static String stripIfEndsWith(String str, String suffix) {
      if (str != null && str.endsWith(suffix)) {
         return str.substring(0, str.length() - suffix.length());
      }
      return str;
   }

   public static String renderPropertyProvider(PropertyProviderAdapter provider) {
      return renderPropertyProvider(provider, true);
   }

   /**
    * The name of the provider (of the bean it wraps) for logs; with the identity of the
    * instance when withIdentity is set.
    */
   public static String renderPropertyProvider(PropertyProviderAdapter provider,
         boolean withIdentity) {
      if (provider == null) {
         return "null";
      }
      Object instance = provider;
      if (provider instanceof ServicePropertyProviderAdapter
            && ((ServicePropertyProviderAdapter) provider).getPropertyProvider() != null) {
         instance = ((ServicePropertyProviderAdapter) provider).getPropertyProvider();
      }
      String name = instance.getClass().getName();
      return withIdentity
            ? name + "@" + Integer.toHexString(System.identityHashCode(instance)) : name;
   }

   public static String renderQuerySpec(QuerySpec querySpec) {
      return String.valueOf(querySpec);
   }

   public static String renderQuerySpecs(QuerySpec[] querySpecs) {
      StringBuilder sb = new StringBuilder();
      if (querySpecs != null) {
         for (QuerySpec spec : querySpecs) {
            sb.append(renderQuerySpec(spec)).append('\n');
         }
      }
      return sb.toString();
   }

   public static String renderResultSets(ResultSet[] resultSets) {
      StringBuilder sb = new StringBuilder();
      if (resultSets != null) {
         for (ResultSet resultSet : resultSets) {
            sb.append(resultSet).append('\n');
         }
      }
      return sb.toString();
   }
}
