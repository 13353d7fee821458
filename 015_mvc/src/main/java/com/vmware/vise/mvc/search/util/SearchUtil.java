package com.vmware.vise.mvc.search.util;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.FacetSpec;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.metadata.Descriptor;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers that build query constraints, property specs and facet specs for searches. Every
 * search constraint is built as (OR of the matches) EXCEPT (system folders OR root resource
 * pools).
 */
public class SearchUtil {

   private static final String USER_SEARCHABLE_OPTION = "userSearchable";
   private static final String DEFAULT_SEARCH_PROPERTY = "name";
   private static final String TEXT_SEARCH_TARGET_OPTION = "textSearchTarget";

   private static final String MANAGED_ENTITY = "ManagedEntity";
   private static final String TAG_PROP = "inventoryservice:tag";
   private static final String TAG_TYPE = "inventoryservice:InventoryServiceTag";
   private static final String TAG_NAME_PROP = "name";

   private static final String EXTENSIBLE_MANAGED_OBJECT =
         "ExtensibleManagedObject";
   private static final String TYPE = "@type";

   /**
    * Determines whether the object represented by descriptor should be
    * included in searches or not
    */
   public static boolean isUserSearchableDescriptor(final Descriptor descr) {
      // Only a "userSearchable" tag whose value equals "true", ignoring case, makes a descriptor
      // searchable. A null tag map or a missing key means not searchable.
      return descr.tags != null && descr.tags.containsKey(USER_SEARCHABLE_OPTION)
             && descr.tags.get(USER_SEARCHABLE_OPTION).equalsIgnoreCase("true");
   }

   /**
    * Creates constraint based on the default search property (@see
    * <code>DEFAULT_SEARCH_PROPERTY</code>) of the specified types
    *
    * @param typeNames
    * @param comparator
    * @param propertyValue
    *
    * @return the compound constraint for the provided types
    */
   public static Constraint createSearchConstraintForDefaultProperty(final List<String> typeNames,
                                                                     final Comparator comparator,
                                                                     final String propertyValue) {
      final List<Constraint> nonSystemConstrains = new ArrayList<>();

      // Builds one "name" constraint per type. For example, ["VirtualMachine", "HostSystem"] gives
      // two constraints that are ORed below.
      for(final String typeName : typeNames) {
         final Constraint constraint =
               QueryUtil.createPropertyConstraint(typeName,
                                                  DEFAULT_SEARCH_PROPERTY,
                                                  comparator, propertyValue);
         nonSystemConstrains.add(constraint);
      }
      // get single constraint with OR conjoiner
      final Constraint ORConjoinedConstraint =
            QueryUtil.combineIntoSingleConstraint(
                                                  nonSystemConstrains.toArray(new Constraint[nonSystemConstrains
                                                        .size()]),
                                                  Conjoiner.OR);

      // The system-entity filter must be the second operand of EXCEPT, because it is removed from
      // the OR-ed matches and not the other way round.
      final Constraint systemFoldersFilter =
            createSystemEntitiesFilterConstraint();

      // exclude the system entities from the result
      final Constraint filterConstConstraint =
            QueryUtil.combineIntoSingleConstraint(new Constraint[] {
                                                                   ORConjoinedConstraint,
                                                                   systemFoldersFilter },
                                                  Conjoiner.EXCEPT);

      return filterConstConstraint;
   }

   /**
    * Creates compound constraint from multiple atomic constraints for types
    * and their properties
    *
    * @param typeProperties
    * @param comparator
    * @param propertyValue
    *
    * @return the compound constraint for the provided types and properties
    */
   public static Constraint createSearchConstraintForProperties(final Map<String, List<String>> typeProperties,
                                                                final Comparator comparator,
                                                                final String propertyValue) {
      final List<Constraint> nonSystemConstrains = new ArrayList<>();

      // Each type yields the OR of its own property constraints, which is then ORed with the other
      // types. Map iteration order does not matter under OR.
      for(final Map.Entry<String, List<String>> entry : typeProperties.entrySet()) {
         nonSystemConstrains.add(createConstraintForSingleType(entry.getKey(),
                                                               entry.getValue(),
                                                               comparator,
                                                               propertyValue));
      }

      // Objects carrying a tag whose name matches the text are added for every comparator except
      // NOT_EQUALS.
      if(comparator != Comparator.NOT_EQUALS) {
         // add objects with specific tag
         nonSystemConstrains.add(getObjectsByTagName(propertyValue, comparator));
      }

      // get single constraint with OR conjoiner
      final Constraint ORConjoinedConstraint =
            QueryUtil.combineIntoSingleConstraint(
                                                  nonSystemConstrains.toArray(new Constraint[nonSystemConstrains
                                                        .size()]),
                                                  Conjoiner.OR);

      final Constraint systemFoldersFilter =
            createSystemEntitiesFilterConstraint();

      // exclude the system entities from the result
      final Constraint filterConstConstraint =
            QueryUtil.combineIntoSingleConstraint(new Constraint[] {
                                                                   ORConjoinedConstraint,
                                                                   systemFoldersFilter },
                                                  Conjoiner.EXCEPT);

      return filterConstConstraint;
   }

   /**
    * Creates compound constraint from multiple atomic constraints for single
    * type
    *
    * @param typeName
    * @param specificProperties
    * @param comparator
    * @param propertyValue
    *
    * @return the compound constraint for the provided types and properties
    */
   public static Constraint createSearchConstraintForType(final String typeName,
                                                          final List<String> specificProperties,
                                                          final Comparator comparator,
                                                          final String propertyValue) {
      // This is the single-type form of createSearchConstraintForProperties. It uses the same tag
      // rule and the same system-entity exclusion.
      final List<Constraint> nonSystemConstrains = new ArrayList<>();

      nonSystemConstrains
            .add(createConstraintForSingleType(typeName, specificProperties,
                                               comparator, propertyValue));

      if(comparator != Comparator.NOT_EQUALS) {
         nonSystemConstrains.add(getObjectsByTagName(propertyValue, comparator));
      }

      final Constraint ORConjoinedConstraint =
            QueryUtil.combineIntoSingleConstraint(
                                                  nonSystemConstrains.toArray(new Constraint[nonSystemConstrains
                                                        .size()]),
                                                  Conjoiner.OR);

      final Constraint systemFoldersFilter =
            createSystemEntitiesFilterConstraint();

      final Constraint filterConstConstraint =
            QueryUtil.combineIntoSingleConstraint(new Constraint[] {
                                                                   ORConjoinedConstraint,
                                                                   systemFoldersFilter },
                                                  Conjoiner.EXCEPT);
      return filterConstConstraint;
   }

   /**
    * @param typeNames
    * @return the {@code PropertySpec[]} containing default search property (@see
    *         {@code DEFAULT_SEARCH_PROPERTY}) for each of the typeNames
    *         specified
    */
   public static PropertySpec[] createPropSpecsForDefaultProperty(final List<String> typeNames) {
      // Creates one spec per type, in list order, each requesting only "name". An empty list gives
      // an empty array.
      final List<PropertySpec> propertySpecList = new ArrayList<>();
      for(final String type : typeNames) {
         final PropertySpec spec = new PropertySpec();
         spec.type = type;
         spec.propertyNames = new String[] { DEFAULT_SEARCH_PROPERTY };
         propertySpecList.add(spec);
      }
      return propertySpecList
            .toArray(new PropertySpec[propertySpecList.size()]);
   }

   public static String generateRandomConstraintId() {
      // Returns a new random UUID string on every call.
      return UUID.randomUUID().toString();
   }

   /**
    * Returns list of all properties to be included in searches for this
    * instance of service
    *
    * This method makes two assumptions - that {@code USER_SEARCHABLE_OPTION} is
    * declared only on types and properties that are indeed searchable and that
    * the {@code USER_SEARCHABLE_OPTION} is declared for a property only if it's
    * declared for its type.
    *
    * @param {@code List <TypeDescriptor>} types to be searched
    * @param {@code List <PropertyDescriptor>} properties to be searched
    *
    * @return map with key types and list of property names as value
    */
   public static Map<String, List<String>> getSearchableProperties(final List<TypeDescriptor> typeDescrList,
                                                                   final List<PropertyDescriptor> propertyDescrList) {
      // Types are keyed first, so the property loop below can attach names only to types that are
      // themselves user searchable.
      Map<String, List<String>> searchableProperitesMap = new HashMap<>();
      // put type keys in map
      for(final TypeDescriptor typeDescr : typeDescrList) {
         if(!isUserSearchableDescriptor(typeDescr)) {
            continue;
         }
         searchableProperitesMap.put(typeDescr.name, new ArrayList<String>());
      }
      // add searchable properties
      for(final PropertyDescriptor propDescr : propertyDescrList) {
         // A property is kept only if it is user searchable, has the value type "string" (ignoring
         // case) and passes isTextSearchTargetProperty.
         if(!isUserSearchableDescriptor(propDescr)
            // we only want string properties
            || !propDescr.valueTypeName.equalsIgnoreCase("string")
            || !isTextSearchTargetProperty(propDescr)) {
            continue;
         }

         // A property whose provider type is not a key is dropped, even when the property itself
         // is tagged searchable.
         if(searchableProperitesMap.containsKey(propDescr.providerName)) {
            searchableProperitesMap.get(propDescr.providerName).add(
                                                                    propDescr.name);
         }
      }
      return searchableProperitesMap;
   }

   public static boolean isTextSearchTargetProperty(final PropertyDescriptor propertyDescr) {
      // This defaults the opposite way to isUserSearchableDescriptor. With no tags or no
      // "textSearchTarget" key the property is a target, and only an explicit value other than
      // "true" excludes it.
      return propertyDescr.tags == null
             || !propertyDescr.tags.containsKey(TEXT_SEARCH_TARGET_OPTION)
             || propertyDescr.tags.get(TEXT_SEARCH_TARGET_OPTION)
                   .equalsIgnoreCase("true");
   }

   public static FacetSpec createFacetSpecRequestType() {
      final PropertySpec facetPropertSpec = new PropertySpec();
      // Faceting on "@type" of ExtensibleManagedObject groups the matches by their object type.
      facetPropertSpec.type = EXTENSIBLE_MANAGED_OBJECT;
      facetPropertSpec.propertyNames = new String[] { TYPE };

      final FacetSpec facetSpec = new FacetSpec();
      facetSpec.propSpec = facetPropertSpec;
      return facetSpec;
   }

   private static Constraint createConstraintForSingleType(final String typeName,
                                                           final List<String> specificProperties,
                                                           final Comparator comparator,
                                                           final String propertyValue) {
      final List<Constraint> constraints = new ArrayList<>();
      // "name" is always searched. It is added separately only when the caller did not list it, so
      // it never gets two constraints. ["description"] gives name + description, while ["name",
      // "description"] gives the same two constraints.
      if(!specificProperties.contains(DEFAULT_SEARCH_PROPERTY)) {
         constraints.add(QueryUtil.createPropertyConstraint(typeName,
                                                            DEFAULT_SEARCH_PROPERTY,
                                                            comparator,
                                                            propertyValue));
      }

      for(final String specificProperty : specificProperties) {
         constraints.add(QueryUtil.createPropertyConstraint(typeName,
                                                            specificProperty,
                                                            comparator,
                                                            propertyValue));
      }

      return QueryUtil.combineIntoSingleConstraint(
                                                   constraints
                                                         .toArray(new Constraint[constraints
                                                               .size()]),
                                                   Conjoiner.OR);
   }

   /**
    * Matches folders with isSystemFolder = "true" and resource pools with isRootRP = "true".
    * Callers use it only as the excluded side of an EXCEPT.
    */
   private static Constraint createSystemEntitiesFilterConstraint() {
      // Folders
      final PropertyConstraint isSystemFolderConstr =
            QueryUtil.createPropertyConstraint("Folder", "isSystemFolder",
                                               Comparator.EQUALS, "true");

      // Resource pools
      final PropertyConstraint isRootRPConstr =
            QueryUtil.createPropertyConstraint("ResourcePool", "isRootRP",
                                               Comparator.EQUALS, "true");

      // return single constraint based on folders and
      // resource pools joined by OR
      return QueryUtil.combineIntoSingleConstraint(
                                                   new Constraint[] {
                                                                     isSystemFolderConstr,
                                                                     isRootRPConstr },
                                                   Conjoiner.OR);
   }

   /**
    * Matches ManagedEntity objects related through "inventoryservice:tag" to a tag whose name
    * matches tagName. A null comparator falls back to CONTAINS.
    */
   private static Constraint getObjectsByTagName(final String tagName,
                                                 Comparator comparator) {
      // compile tag name constraint on InventoryServiceTag type
      if(comparator == null) {
         // CONTAINS is used when no comparator is given
         comparator = Comparator.CONTAINS;
      }
      // The comparator is applied to the tag's own "name" on InventoryServiceTag, not to the
      // entity's name.
      final PropertyConstraint tagNameConstraint =
            QueryUtil.createPropertyConstraint(TAG_TYPE, TAG_NAME_PROP,
                                               comparator, tagName);

      // constraint for ManagedEntities related to the matching
      // InventoryServiceTag
      final Constraint relationalConstraint =
            QueryUtil.createRelationalConstraint(TAG_PROP, tagNameConstraint,
                                                 false, MANAGED_ENTITY);

      return relationalConstraint;
   }

}
