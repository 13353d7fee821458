/*
 * Rewrites a property constraint on Folder/childType into a filter on one boolean folder property,
 * chosen from a fixed table keyed by child type name, and returns it keyed by the constraint's
 * target type. Constraints on any other property yield null. The rewrite is refused with an
 * exception in four cases: strict translator mode is set in the options, the comparator is not
 * EQUALS or CONTAINS, the value is not a known type name, or the validator reports that the chosen
 * property cannot be filtered on.
 */
package com.vmware.vise.data.adapters.core.translator;

import com.google.common.collect.ImmutableMap;
import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.vise.data.adapters.core.CorePropertyConverter;
import com.vmware.vise.data.adapters.core.CoreQueryService;
import com.vmware.vise.data.adapters.core.RequestPropertyValidator;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryOption;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Translator which can handle query-constraints containing the Folder/childType property.
 * The requested child type is translated into an equivalent boolean folder property directly supported
 * by RISE endpoints.
 *
 * For example:
 *
 * Constraint(childType, EQ, HostSystem)
 *
 * is translated into
 *
 * Folder/isComputeResourceFolder EQ true
 */
final class ChildTypePropertyTranslator implements PropertyConstraintTranslator.PropertyConstraintTranslationHandler {
   /**
    * Core property name this handler reacts to; constraints are converted to this form before the
    * comparison.
    */
   public static final String FOLDER_CHILD_TYPE = "Folder/childType";

   private static final String DATACENTER = "Datacenter";
   private static final String DATASTORE = "Datastore";
   private static final String COMPUTE_RESOURCE = "ComputeResource";
   private static final String CLUSTER_COMPUTE_RESOURCE = "ClusterComputeResource";
   private static final String VIRTUAL_MACHINE = "VirtualMachine";
   private static final String VIRTUAL_APP = "VirtualApp";
   private static final String HOST_SYSTEM = "HostSystem";
   private static final String NETWORK = "Network";

   //This is the set of properties which need to exists in the RISE endpoint so that we can filter "logically"-folders.
   private static final String IS_DATACENTER_FOLDER = "Folder/isDatacenterOrRootFolder";
   private static final String IS_DATASTORE_FOLDER = "Folder/isDatastoreFolder";
   private static final String IS_COMPUTE_RESOURCE_FOLDER = "Folder/isComputeResourceFolder";
   private static final String IS_VM_FOLDER = "Folder/isVirtualMachineFolder";
   private static final String IS_VAPP_FOLDER = "Folder/isVirtualAppFolder";
   private static final String IS_NETWORK_FOLDER = "Folder/isNetworkFolder";

   /**
    * Maps a child type name to the boolean folder property that marks folders holding that type.
    */
   private final Map<String, String> _equivalentPropertyByType;

   private final RequestPropertyValidator _propertyValidator;
   private final CorePropertyConverter _propertyConverter;

   public ChildTypePropertyTranslator(
         RequestPropertyValidator propertyValidator,
         CorePropertyConverter propertyConverter) {
      _propertyValidator = propertyValidator;
      _propertyConverter = propertyConverter;

      // Several types share one flag: ComputeResource, ClusterComputeResource and HostSystem all
      // map to Folder/isComputeResourceFolder, so a filter for any of them selects the same
      // folders. Any name not listed here is rejected later.
      _equivalentPropertyByType = ImmutableMap.<String, String>builder()
            .put(DATACENTER, IS_DATACENTER_FOLDER)
            .put(DATASTORE, IS_DATASTORE_FOLDER)
            .put(COMPUTE_RESOURCE, IS_COMPUTE_RESOURCE_FOLDER)
            .put(CLUSTER_COMPUTE_RESOURCE, IS_COMPUTE_RESOURCE_FOLDER)
            .put(VIRTUAL_MACHINE, IS_VM_FOLDER)
            .put(VIRTUAL_APP, IS_VAPP_FOLDER)
            .put(HOST_SYSTEM, IS_COMPUTE_RESOURCE_FOLDER)
            .put(NETWORK, IS_NETWORK_FOLDER)
            .build();
   }

   /**
    * Handles the translation of {constraint targeting Folder/childType}, returns null for {all other constraints}.
    * {@inheritDoc}
    */
   @Override
   public Map<String, TranslationResult> tryTranslateConstraint(
         CoreQueryService connection,
         PropertyConstraint constraint,
         Map<String, Object> options) {
      // The constraint's target type and property name are converted to the core form first, so
      // the check below sees a single qualified name.
      final String property = _propertyConverter.toCoreProperty(constraint.targetType, constraint.propertyName);
      if (!property.equals(FOLDER_CHILD_TYPE)) {
         return null;
      }

      // In strict mode this rewrite is not allowed, so the constraint fails with an exception
      // instead of being translated.
      if (isClientSideFilteringDisabled(options)) {
         throw new UnsupportedOperationException("Cannot filter by non-filterable property: " + property);
      }

      Filter filter = getFilterForFolderChildType(constraint.comparator, constraint.comparableValue);
      TranslationResult translationResult = TranslationResult.filter(filter);

      // The single filter is keyed by the constraint's target type, the only model this result
      // applies to.
      return Collections.singletonMap(constraint.targetType, translationResult);
   }

   /**
    * Only supports EQUALS and CONTAINS, both of which are translated the same way.
    */
   private Filter getFilterForFolderChildType(Comparator comparator, Object comparableValue) {
      assert comparator != null;
      assert comparableValue != null;

      // CONTAINS gets no different handling from EQUALS: both yield the same equality filter on
      // one flag.
      if (!(comparator.equals(Comparator.EQUALS) || comparator.equals(Comparator.CONTAINS))) {
         throw new UnsupportedOperationException(
               String.format("Unsupported comparator '%s' for property '%s'", comparator, FOLDER_CHILD_TYPE));
      }

      if (!(comparableValue instanceof String)) {
         throw new IllegalArgumentException(
               String.format(
                     "Comparator '%s' requires comparable value of type String for property '%s', but got '%s'",
                     comparator, FOLDER_CHILD_TYPE, comparableValue.getClass().getName()));
      }

      // The lookup is an exact, case-sensitive match on the type name: HostSystem gives
      // Folder/isComputeResourceFolder, while hostsystem gives null and an exception.
      String equivalentProperty = _equivalentPropertyByType.get(comparableValue);
      if (equivalentProperty == null) {
         throw new UnsupportedOperationException(
               String.format("Unsupported comparator '%s' for property '%s' with comparable value '%s'",
                     Comparator.CONTAINS.name(), FOLDER_CHILD_TYPE, comparableValue));
      }

      // The equivalent flag must be filterable according to the validator; otherwise translation
      // fails with IllegalStateException rather than producing a filter.
      if (!_propertyValidator.canFilterByProperty(equivalentProperty)) {
         throw new IllegalStateException(
               String.format("Required filterable property %s is not advertised by RISE", equivalentProperty));
      }

      // The result always tests the flag for equality with true, whatever comparator was given.
      PropertyPredicate predicate =
            new PropertyPredicate(equivalentProperty, PropertyPredicate.ComparisonOperator.EQUAL, true);
      Filter filter = new Filter(Arrays.asList(predicate));
      return filter;
   }

   private static boolean isClientSideFilteringDisabled(Map<String, Object> options) {
      if (options == null) {
         return false;
      }

      // Strict mode is on only when the option holds Boolean.TRUE; a missing entry or any other
      // value, including the string true, leaves it off.
      Object strictModeOption = options.get(QueryOption.VISE_TO_RISE_TRANSLATOR_STRICT_MODE.name());
      return Boolean.TRUE.equals(strictModeOption);
   }
}
