/*
 * Static helpers for the search-based data adapter, with no mutable shared state: just constants
 * and a logger. They look up localized messages in one bundle, map data-service comparators onto
 * search operators, and turn object references into strings. They also find inventory service
 * endpoints through the linked VC group registry of the current session, and gather the object
 * identity targets of a search constraint tree. Other helpers build TypeInfo lists from descriptor
 * lists and make empty result sets that may carry an error; the adapter uses the last one both for
 * queries that failed to transform and for queries left without a result.
 */
package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.search.ComparisonOperator;
import com.vmware.vise.search.CompositeConstraint;
import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.ObjectIdentityConstraint;
import com.vmware.vise.search.QuerySpec;
import com.vmware.vise.search.RelationalConstraint;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.metadata.TypeDescriptor;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of base utilities.
 */
public class Utils {

   /**
    * Both getLocalizedString overloads resolve this bundle name through the class loader of this
    * class, so the bundle must be reachable from it.
    */
   private static final String RESOURCE_BUNDLE_NAME = "DataServiceAdapters";

   private static final Logger _logger = LoggerFactory.getLogger(Utils.class);

   /**
    * Passed to List.toArray so each list is copied into a new String array of its own size; it is
    * also returned as is when a type has no managed properties.
    */
   private static final String[] EMPTY_STRING_ARRAY = new String[] {};

   /**
    * Retrieves localized messages from the resource bundle for the provided
    * key.
    */
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key,
            Utils.class.getClassLoader());
   }

   /**
    * Retrieves localized messages from the resource bundle for the provided key
    * and with the provided substitution arguments.
    */
   public static String getLocalizedString(String key, String[] arguments) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, arguments,
            Utils.class.getClassLoader());
   }

   /**
    * The comparator must not be null, because equals is called on it; each supported comparator
    * maps to the search operator of the same name.
    */
   public static ComparisonOperator toComparisonOperator(Comparator comparator) {
      if (comparator.equals(Comparator.CONTAINS)) {
         return ComparisonOperator.CONTAINS;
      } else if (comparator.equals(Comparator.CONTAINS_ANY_OF)) {
         return ComparisonOperator.CONTAINS_ANY_OF;
      } else if (comparator.equals(Comparator.ENDS_WITH)) {
         return ComparisonOperator.ENDS_WITH;
      } else if (comparator.equals(Comparator.EQUALS)) {
         return ComparisonOperator.EQUALS;
      } else if (comparator.equals(Comparator.EQUALS_ANY_OF)) {
         return ComparisonOperator.EQUALS_ANY_OF;
      } else if (comparator.equals(Comparator.GREATER)) {
         return ComparisonOperator.GREATER;
      } else if (comparator.equals(Comparator.GREATER_OR_EQUALS)) {
         return ComparisonOperator.GREATER_OR_EQUALS;
      } else if (comparator.equals(Comparator.MATCHES)) {
         return ComparisonOperator.MATCHES;
      } else if (comparator.equals(Comparator.NOT_EQUALS)) {
         return ComparisonOperator.NOT_EQUALS;
      } else if (comparator.equals(Comparator.RANGES_BETWEEN)) {
         return ComparisonOperator.RANGES_BETWEEN;
      } else if (comparator.equals(Comparator.SMALLER)) {
         return ComparisonOperator.SMALLER;
      } else if (comparator.equals(Comparator.SMALLER_OR_EQUALS)) {
         return ComparisonOperator.SMALLER_OR_EQUALS;
      } else if (comparator.equals(Comparator.STARTS_WITH)) {
         return ComparisonOperator.STARTS_WITH;
      } else if (comparator.equals(Comparator.TEXTUALLY_MATCHES)) {
         return ComparisonOperator.TEXTUALLY_MATCHES;
      }
      // Any comparator not listed above gives null, so callers must handle a missing operator.
      return null;
   }

   /**
    * Serializes a {@link ManagedObjectReference} into a string of the form
    * serverGuid:type:value.
    * 
    * @param moRef the ManagedObjectReference to serialize
    */
   public static String serializeMO(ManagedObjectReference moRef) {

      // A null reference gives null rather than a string built from nulls.
      if (moRef == null) {
         return null;
      }
      // The parts are joined with colons in a fixed order; for example guid g1, type
      // VirtualMachine and value vm-12 give g1:VirtualMachine:vm-12.
      return moRef.getServerGuid() + ":" + moRef.getType() + ":"
            + moRef.getValue();
   }

   /**
    * Gets the {@link ServiceEndpointEx} of type
    * {@link ServiceEndpointType#IS} whose VC guid equals the service guid of
    * the given {@link VcService}.
    * 
    * @param vcService the {@link VcService} which has the queried endpoint
    */
   public static ServiceEndpointEx getInventoryServiceEndpoint(
         VcService vcService) {
      String vcServiceGuid = vcService.getServiceGuid();

      // The first endpoint in the order of getServiceEndPoints that is of type IS and whose VC
      // guid equals the service guid wins.
      for (ServiceEndpointEx ep : vcService.getServiceEndPoints()) {
         if ((ep.getServiceEndpointType() == ServiceEndpointType.IS)
               && vcServiceGuid.equals(ep.getVcGuid())) {
            return ep;
         }
      }
      // When no endpoint matches, a runtime fault with a localized message is thrown, so this
      // method never returns null.
      String errorMsg = Utils.getLocalizedString("error.EndpointNotFound");
      throw MixedUtil.getRuntimeFault(errorMsg);
   }

   /**
    * Gets the {@link ServiceEndpointEx}' of type
    * {@link ServiceEndpointType#IS} which have one of the uuids provided
    * in the schemeSpecificPart, or all such endpoints of the matching
    * {@link LinkedVcGroup}s when {@code includeAll} is set.
    * 
    * @param schemeSpecificPart
    *           the uuids of the VC nodes whose {@link LinkedVcGroup}s are
    *           searched.
    * @param includeAll
    *           whether all inventory service endpoints of the groups are
    *           returned.
    */
   public static Set<ServiceEndpointEx> getInventoryServiceEndpoints(
         Collection<String> schemeSpecificPart, boolean includeAll) {
      // A null uuid collection yields an empty immutable set, not an error.
      if (schemeSpecificPart == null) {
         return Collections.emptySet();
      }

      // The registry belongs to the current session; without one the lookup is logged and nothing
      // is returned.
      LinkedVcGroupRegistry registry =
            VimSessionUtil.getLinkedVcGroupRegistry();
      if (registry == null) {
         _logger.info("VimSessionUtil.getLinkedVcGroupRegistry() returned null.");
         return Collections.emptySet();
      }

      // Several uuids may lead to the same group; because results go into a set, an endpoint
      // reached more than once is kept once, as far as the endpoint's equals allows.
      Set<ServiceEndpointEx> endpoints = new HashSet<ServiceEndpointEx>();
      for (String uuid : schemeSpecificPart) {
         LinkedVcGroup group = registry.getLinkedGroupByServiceUuid(uuid);
         // Uuids that belong to no known group are skipped silently.
         if (group == null) {
            continue;
         }

         for (ServiceEndpointEx ep : group.getServiceEndPoints()) {
            if (ep.getServiceEndpointType() == ServiceEndpointType.IS) {
               // With includeAll every IS endpoint of the group is taken; otherwise its instance
               // uuid or VC guid must be among the given uuids. Example: input {a}, with a group
               // holding IS endpoints of VC guid a and b, gives only the first unless includeAll
               // is set.
               if (includeAll || schemeSpecificPart.contains(ep.getInstanceUuid())
                     || schemeSpecificPart.contains(ep.getVcGuid())) {
                  endpoints.add(ep);
               }
            }
         }
      }
      return endpoints;
   }

   /*
    * Collects the targets of the object identity constraints of the query,
    * including those nested in composite and relational constraints.
    */
   public static Object[] getEnumeratedObjects(QuerySpec querySpec) {
      ArrayList<Object> objects = new ArrayList<Object>();
      // Passing true makes the walk also follow the nested constraint of relational constraints.
      fillObjectsFromConstraints(querySpec.constraint, objects, true);
      return objects.toArray();
   }

   /*
    * Groups the property names by provider id into TypeInfo entries.
    */
   static List<TypeInfo> getProviderTypes(List<PropertyDescriptor> descriptors) {
      if (descriptors == null) {
         return Collections.emptyList();
      }

      // Property names are grouped by provider id, keeping descriptor order within a provider. For
      // example (p1,x), (p2,y), (p1,z) give p1 with [x, z] and p2 with [y].
      Map<String, List<String>> typeProperties =
            new HashMap<String, List<String>>();

      for (PropertyDescriptor descriptor : descriptors) {
         String providerId = descriptor.getProvider();

         List<String> properties = typeProperties.get(providerId);
         if (properties == null) {
            properties = new ArrayList<String>();
            typeProperties.put(providerId, properties);
         }
         properties.add(descriptor.getName());
      }

      List<TypeInfo> typesWithProperties = new ArrayList<TypeInfo>();
      Set<String> dsTypes = typeProperties.keySet();

      // The keys come from a HashMap, so the order of the returned TypeInfo entries is
      // unspecified.
      for (String dsType : dsTypes) {
         String[] properties =
               typeProperties.get(dsType).toArray(EMPTY_STRING_ARRAY);
         TypeInfo curentTypeInfo = new TypeInfo();
         curentTypeInfo.type = dsType;
         curentTypeInfo.properties = properties;

         typesWithProperties.add(curentTypeInfo);
      }

      return typesWithProperties;
   }

   /*
    * Creates a TypeInfo with all properties for each adapter type descriptor.
    */
   static List<TypeInfo> getAdapterTypes(List<TypeDescriptor> descriptors) {
      if (descriptors == null) {
         return Collections.emptyList();
      }

      List<TypeInfo> typesWithProperties = new ArrayList<TypeInfo>();
      for (TypeDescriptor td : descriptors) {
         String adapterType = td.getType();
         // Each adapter type gets every managed property name plus the wildcard, or an empty array
         // when the type is not a managed object type.
         String[] properties = getProperties(adapterType);
         TypeInfo curentTypeInfo = new TypeInfo();
         curentTypeInfo.type = adapterType;
         curentTypeInfo.properties = properties;

         typesWithProperties.add(curentTypeInfo);
      }

      return typesWithProperties;
   }

   /*
    * Helper method for collecting the enumerated objects in the constraints inside of a query
    * specification.
    */
   private static void fillObjectsFromConstraints(
         Constraint constraint, ArrayList<Object> list, boolean treatMoRefTypeConstraintsAsObjects) {
      // A null constraint ends this branch of the recursion.
      if (constraint == null) {
         return;
      }
      // The target is added as returned, even when it is null; constraint kinds not handled below
      // add nothing.
      if (ObjectIdentityConstraint.class.isInstance(constraint)) {
         Object target = ((ObjectIdentityConstraint) constraint).getTarget();
         list.add(target);
      } else if (CompositeConstraint.class.isInstance(constraint)) {
         for (Constraint nestedConstraint : ((CompositeConstraint)constraint).getNestedConstraints()) {
            fillObjectsFromConstraints(nestedConstraint, list, treatMoRefTypeConstraintsAsObjects);
         }
      } else if (RelationalConstraint.class.isInstance(constraint)) {
         // the nested constraint of a relation is only followed when requested
         if (treatMoRefTypeConstraintsAsObjects) {
            // The nested constraint of the relation is walked with the same flag, so deeper
            // relations are followed too.
            Constraint nestedConstraint = ((RelationalConstraint) constraint)
                  .getNestedConstraint();
            fillObjectsFromConstraints(
                  nestedConstraint, list, treatMoRefTypeConstraintsAsObjects);
         }
      }
   }

   /*
    * Return all properties for an MoRef type.
    */
   private static String[] getProperties(String type) {
      assert type != null;
      List<String> properties = new ArrayList<String>();
      try {
         // Any exception during the type lookup is logged below, and the names gathered so far are
         // returned without the wildcard.
         VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
         VmodlType vmodlType = typeMap.getVmodlType(type);

         // The instanceof test also fails for a null lookup result, so unknown type names yield an
         // empty array.
         if (!(vmodlType instanceof ManagedObjectType)) {
            return EMPTY_STRING_ARRAY;
         }

         ManagedProperty[] managedProperties =
               ((ManagedObjectType) vmodlType).getManagedProperties();
         for (ManagedProperty managedProperty : managedProperties) {
            properties.add(managedProperty.getName());
         }

         // any property is allowed
         properties.add("*");
      } catch (Exception e) {
         _logger.error("Error happened when processing all properties for "
               + type, e);
      }

      // When the list is empty this returns the shared empty array itself, not a new one.
      return properties.toArray(EMPTY_STRING_ARRAY);
   }

   /**
    * Builds an empty result set for a query: no items, flagged as sorted and paged, with the error
    * turned into a method fault by MixedUtil.
    */
   public static DynamicProviderResultSet newDynamicProviderResultSet(
         String queryName, Exception error) {
      DynamicProviderResultSet resultSet = new DynamicProviderResultSet();
      // A null query name becomes an empty string, so the result always carries a non-null name.
      resultSet.queryName = (queryName == null) ? ""
            : queryName;
      resultSet.items = new ResultItem[0];
      resultSet.error = MixedUtil.getMethodFault(error);
      resultSet.sorted = true;
      resultSet.paged = true;

      return resultSet;
   }
}
