package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.impl.ComponentPropertyRetriever;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This transformer transforms named property constraints to equivalent
 * combinations of the original ones. For example, there is a property named
 * <em>customProperty</em>, of type <em>SamlToken</em>, and defined in another
 * provider. Then a named property constraint is transformed to its equivalent
 * combination of named property constraints as follows:
 *
 * <pre>
 *    Original =&gt;
 *    {
 *       targetType: ps-vm, propertyPath: customProperty, comparator: TEXTUALLY_MATCHES, comparableValue: "VP owner"
 *    }
 *    Transformed =&gt;
 *    {
 *       conjoiner: OR,
 *       nestedConstraints: [
 *          {
 *             targetType: ps-vm, propertyPath: customProperty.ownerId, comparator: TEXTUALLY_MATCHES, comparableValue: "VP owner"
 *          },
 *          {
 *             targetType: ps-vm, propertyPath: customProperty.ownerDomain, comparator: TEXTUALLY_MATCHES, comparableValue: "VP owner"
 *          }
 *       ]
 *    }
 * </pre>
 */
public final class CustomPropertyConstraintTransformer
    implements Transformer<Constraint, Constraint> {


   private final ComponentPropertyRetriever _componentPropertyRetriever;

   /**
    * The constructor.
    *
    * @param extensionRegistry
    *           DataServiceExtensionRegistry reference
    */
   public CustomPropertyConstraintTransformer(
         DataServiceExtensionRegistryInternal extensionRegistry) {
      _componentPropertyRetriever =
            new ComponentPropertyRetriever(extensionRegistry);
   }


   @Override
   public Result<Constraint> transform(Constraint constraint) {
      // Any constraint that is not a PropertyConstraint is returned unchanged and marked
      // untransformed.
      if (!(constraint instanceof PropertyConstraint)) {
         return new Result<Constraint>(constraint);
      }
      final PropertyConstraint source = (PropertyConstraint) constraint;
      // Without a target type and a property name there is nothing to look up, so the constraint
      // passes through.
      if (StringUtil.isNullOrEmpty(source.targetType)
            || StringUtil.isNullOrEmpty(source.propertyName)) {
         return new Result<Constraint>(source);
      }
      // The result is either `source` itself, when nothing is expanded, or a new object. The
      // equals check below decides the transformed flag.
      final Constraint result = getEquivalentConstraint(source);

      // only 'source' and 'result' can have equal references
      final boolean isTransformed = !result.equals(constraint);
      return new Result<Constraint>(result, isTransformed, null);
   }


   // considers only the equivalent 'unwrapped' constraint in the case of
   // OR-combined constraints
   private Constraint getEquivalentConstraint(PropertyConstraint pc) {
      // Only textual matches are expanded. Other comparators keep the aggregate property name as
      // given.
      if (pc.comparator != Comparator.TEXTUALLY_MATCHES) {
         return pc;
      }
      final String targetType = pc.targetType;
      final Set<String> sourcePropertiesSet = new HashSet<String>();
      sourcePropertiesSet.add(pc.propertyName);
      final Set<String> targetPropertiesSet =
            _componentPropertyRetriever.getComponentProperties(targetType,
                  sourcePropertiesSet);
      // Nothing is expanded when the lookup yields only the original name, or nothing at all. An
      // empty set is always contained.
      if (sourcePropertiesSet.containsAll(targetPropertiesSet)) {
         // no component properties to expand to
         return pc;
      }
      // The current property stands for an aggregation of other properties.
      // The resulting constraints will be combined into a single OR
      // CompositeConstraint.
      final List<Constraint> constraintList =
            new ArrayList<Constraint>(targetPropertiesSet.size());
      // Each copy keeps the comparator, target type and value and changes only the property name.
      // For example, customProperty becomes customProperty.ownerId and customProperty.ownerDomain.
      for (String pn : targetPropertiesSet) {
         final PropertyConstraint otherConstraint =
               newPropertyConstraint(pc, pn);
         constraintList.add(otherConstraint);
      }
      final Constraint result;
      if (constraintList.isEmpty()) {
         result = pc;
      } else if (constraintList.size() == 1) {
         // A single component replaces the constraint directly, with no OR wrapper.
         result = constraintList.get(0);
      } else {
         result = combineIntoSingleOrConstraint(targetType, constraintList);
      }
      return result;
   }


   private static PropertyConstraint newPropertyConstraint(
         PropertyConstraint source, String propertyName) {
      // This is a shallow copy, so comparableValue is shared with the source constraint.
      final PropertyConstraint target =
            ObjectUtil.shallowCopy(source,
                  PropertyConstraint.class);
      target.propertyName = propertyName;
      return target;
   }

   private static Constraint combineIntoSingleOrConstraint(
         String targetType, Collection<Constraint> constraints) {
      // This returns null for no constraints. The caller only reaches this method with two or
      // more.
      if (constraints == null || constraints.isEmpty()) {
         return null;
      }
      final CompositeConstraint c = new CompositeConstraint();
      c.targetType = targetType;
      c.conjoiner = Conjoiner.OR;
      c.nestedConstraints = constraints.toArray(new Constraint[0]);
      return c;
   }
}
