package com.vmware.vise.search.impl;

import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vise.search.ComparisonOperator;
import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.ConstraintConjoiner;
import com.vmware.vise.search.ConstraintFactory;
import com.vmware.vise.search.SimplePropertyConstraint;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.metadata.TypeDescriptor;
import com.vmware.vise.search.model.ModelUtils;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.transform.Transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * It is responsible for making any transformations necessary in
 * the original user-provided SimplePropertyConstraints required
 * to perform the search. For instance, <code>SELECT *</code> (search
 * all properties for all types) or <code>SELECT text:*</code>
 * (search all text-based properties for all types) would be
 * handled here by converting the single SimplePropertyConstraint
 * into multiple SimplePropertyConstraints, one composite constraint
 * combining them with an "OR" relation. 
 */
final class SearchPropertyConstraintTransformer implements 
      Transformer<Constraint> {

   /**
    * Type names come from the binding classes' simple names, so they follow any rename of those
    * classes.
    */
   private static final String TYPE_FOLDER = Folder.class.getSimpleName();
   private static final String FILTER_SYSTEM_FOLDER_PROPERTY = "isSystemFolder";
   private static final String TYPE_RP = ResourcePool.class.getSimpleName();
   private static final String FILTER_SYSTEM_RP_PROPERTY = "isRootRP";

   private final MetadataDirectory _metadataDirectory;
   private final ConstraintFactory _constraintFactory;

   SearchPropertyConstraintTransformer(MetadataDirectory metadataDir,
                                       ConstraintFactory factory) {
      ValidationUtil.paramsNotNull(metadataDir, factory);

      _metadataDirectory = metadataDir;
      _constraintFactory = factory;
   }

   @Override
   public Result<Constraint> transform(Constraint toTransform) {
      // Only simple property constraints are rewritten; any other constraint passes through
      // unchanged and is reported as not modified.
      if (!(toTransform instanceof SimplePropertyConstraint)) {
         return new Result<Constraint>(toTransform);
      }

      SimplePropertyConstraint spc = (SimplePropertyConstraint) toTransform;
      Constraint modifiedConstraint = getEquivalentSearchConstraint(spc);
      // The modified flag relies on identity: when no rewrite applies,
      // getEquivalentSearchConstraint returns the very same instance, so any other object counts
      // as a change.
      return new Result<>(modifiedConstraint, modifiedConstraint != spc);
   }


   /**
    * Get an equivalent constraint for search purposes.
    * In cases involving searching all properties for
    * all types (<code>SELECT *</code> or <code>SELECT text:*</code>),
    * we transform it into a multi-SimplePropertyConstraint where
    * there is an "OR" between all the constraints, excluding
    * system folders and root resource pools.
    *
    * @param constraint the original constraint
    * @return the transformed constraint, or the original one if no
    *         transformation applies
    */
   private Constraint getEquivalentSearchConstraint(SimplePropertyConstraint constraint) {
      // we do not need to proceed in this special case
      if (ModelUtils.isQualifiedWithResourceModel(constraint.getProperty())) {
         // A property qualified with the resource model is left as is, even when the target stands
         // for all types.
         return constraint;
      }

      Constraint temp = constraint;
      boolean useFilter =
            SearchUtil.representsAllTypes(constraint.getSearchTarget());
      if (useFilter) {
         List<TypeDescriptor> searchableTypes = new ArrayList<>();

         Collection<TypeDescriptor> types = 
               MetadataUtil.getSearchableTypes(_metadataDirectory);
         // With no searchable types there is nothing to OR together, so the original constraint is
         // returned and the system-object filter is not applied either.
         if (types.isEmpty()) {
            return constraint;
         }

         searchableTypes.addAll(types);
         temp = createORingCompositeConstraint(constraint,
                                                searchableTypes);
      }

      // The empty-types case has already returned, so here temp is always the OR composite built
      // above.
      if (useFilter) {
         // Exclude certain system objects
         Constraint filterConstraint = getFilterConstraint();
         // Operand order matters for EXCEPT: temp is the base set and filterConstraint is the part
         // taken away from it.
         temp = ConstraintUtils.combineIntoSingleConstraint(new Constraint[] {temp, filterConstraint}, ConstraintConjoiner.EXCEPT);
      }

      return temp;
   }

   /**
    * Given the types against which all properties/a subset of all properties
    * should be searched, return a composite constraint that searches
    * these properties using an "OR" operator.
    *
    * @param constraint the constraint to copy for each type and property
    * @param types the types to search
    * @return A composite constraint searching the properties of the given types
    */
   private Constraint createORingCompositeConstraint(SimplePropertyConstraint constraint, 
                                                     Collection<TypeDescriptor> types) {
      // One constraint per type and property pair; for example, 3 types with 4 matching properties
      // each give 12 constraints in the OR.
      List<Constraint> constraintList = new ArrayList<>();

      // for each type against which the search is to be performed
      for (TypeDescriptor type : types) {
         String aType = type.getType();
         // for each property of that type 
         for (PropertyDescriptor property : getPropertyDescriptors(aType, constraint)) {
            String aProperty = property.getName();
            // create a constraint that searches that property of that type
            SimplePropertyConstraint temp = constraint.getDeepCopy();
            temp.setSearchTarget(aType);
            temp.setProperty(aProperty);

            constraintList.add(temp);
         }
      }

      // create a composite constraint joining them with an "OR"
      return ConstraintUtils.combineIntoSingleConstraint(
            constraintList.toArray(new Constraint[constraintList.size()]),
            ConstraintConjoiner.OR);
   }

   /**
    * Get the list of properties against which the constraint should
    * be searched, taking into account special characters for all
    * properties or all text-based properties.
    *
    * @param type the type whose properties are looked up
    * @param constraint the constraint naming the property
    * @return the matching property descriptors
    */
   private List<PropertyDescriptor> getPropertyDescriptors(String type,
                                                           SimplePropertyConstraint constraint) {
      String property = constraint.getProperty();
      List<PropertyDescriptor> props = new ArrayList<>();
      // A wildcard property with TEXTUALLY_MATCHES is narrowed to the type's textual properties;
      // any other operator uses all of its properties.
      if (SearchUtil.representsAllProperties(property)) {
         if (constraint.getComparisonOperator() == ComparisonOperator.TEXTUALLY_MATCHES) {
            props = _metadataDirectory.getTextualPropertyDescriptors(type);
         } else {
            props = _metadataDirectory.getPropertyDescriptors(type);
         }
      } else {
         // A named property yields exactly one entry for each type, so each type gets one
         // constraint for that property.
         PropertyDescriptor pd = _metadataDirectory.getPropertyDescriptor(property, type);
         props.add(pd);
      }
      return props;
   }

   /**
    * Builds a constraint matching system folders and root resource
    * pools, so that they can be excluded from the search results.
    */
   private Constraint getFilterConstraint() {
      SimplePropertyConstraint folderConstraint = _constraintFactory.newSimplePropertyConstraint();
      folderConstraint.setSearchTarget(TYPE_FOLDER);
      folderConstraint.setProperty(FILTER_SYSTEM_FOLDER_PROPERTY);
      folderConstraint.setComparisonOperator(ComparisonOperator.EQUALS);
      folderConstraint.setComparativeValues(new Object[] { true });

      SimplePropertyConstraint rpConstraint = _constraintFactory.newSimplePropertyConstraint();
      rpConstraint.setSearchTarget(TYPE_RP);
      rpConstraint.setProperty(FILTER_SYSTEM_RP_PROPERTY);
      rpConstraint.setComparisonOperator(ComparisonOperator.EQUALS);
      rpConstraint.setComparativeValues(new Object[] { true });

      // OR-ing the two means an object is excluded when it is either a system folder or a root
      // resource pool.
      Constraint filterConstraint = ConstraintUtils.combineIntoSingleConstraint(new Constraint[] {folderConstraint, rpConstraint}, ConstraintConjoiner.OR);
      return filterConstraint;
   }
}
