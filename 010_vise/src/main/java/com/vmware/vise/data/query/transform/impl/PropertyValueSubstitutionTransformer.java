/*
 * Rewrites constraint trees so that a property constraint on a VM tools status, compared against
 * one of a few grouped values, becomes a set of constraints on each value the group covers. The
 * public transform walks the tree recursively, descending into relational and composite
 * constraints and replacing their children in place. A per-call context object records whether any
 * substitution happened. Substitution looks up a registry keyed by target type and property name,
 * then by the compared value as a string, and builds copies joined by a conjoiner chosen from the
 * comparator.
 */
package com.vmware.vise.data.query.transform.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.collection.CollectionUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Consumers may put a constraint on the VMware tools version status of a VM
 * using a value (e.g. 'guestToolsCurrent', 'guestToolsTooOld') that stands
 * for several more narrow values returned by the underlying data sources.
 * The goal of this transformer is to break such a constraint down into
 * constraints on each of the narrow values, combined with OR (AND for NOT_EQUALS).
 */
public final class PropertyValueSubstitutionTransformer
         implements Transformer<Constraint, Constraint> {
   private static final String TYPE_VM = "VirtualMachine";
   private static final String PROP_TOOLS_STATUS =
         "guest.toolsVersionStatus2";
   private static final String PROP_TOOLS_STATUS_ALIAS =
         "toolsVersionStatus";
   private static final String VALUE_CURRENT = "guestToolsCurrent";
   private static final String VALUE_SUPPORTED_NEW =
         "guestToolsSupportedNew";
   private static final String VALUE_TOO_OLD = "guestToolsTooOld";
   private static final String VALUE_TOO_BLACK_LISTED =
         "guestToolsTooBlackListed";
   private static final String VALUE_NEED_UPGRADE = "guestToolsNeedUpgrade";

   /**
    * Maps a (target type, property name) pair to a table from a grouped value to the values it
    * stands for; the registry and its tables are immutable once built.
    */
   private final Map<Pair<String, String>,
                  Map<String, List<String>>> _substitutionRegistry;

   public PropertyValueSubstitutionTransformer() {
      /*
       * Values in this map should not contain dupe values between all
       * subsets. Meaning:
       *
       *    Set1 := {CURRENT, SUPPORTED_NEW}
       *    Set2 := {TOO_OLD, TOO_BLACK_LISTED, NEED_UPGRADE}
       */
      Map<String, List<String>> vmToolsMatrix = ImmutableMap.<String, List<String>> builder()
            .put(VALUE_CURRENT, ImmutableList.of(
                  VALUE_CURRENT, VALUE_SUPPORTED_NEW))
            .put(VALUE_TOO_OLD, ImmutableList.of(
                  VALUE_TOO_OLD, VALUE_TOO_BLACK_LISTED, VALUE_NEED_UPGRADE))
            .build();

      // Both property names share one table, so a constraint on either name expands identically.
      this._substitutionRegistry =
            ImmutableMap.<Pair<String, String>,
                          Map<String, List<String>>> builder()
            .put(new Pair<String, String>(TYPE_VM, PROP_TOOLS_STATUS,
                  true), vmToolsMatrix)
            .put(new Pair<String, String>(TYPE_VM, PROP_TOOLS_STATUS_ALIAS,
                  true), vmToolsMatrix)
              .build();
   }

   @Override
   public Result<Constraint> transform(Constraint constraint) {
      // A fresh context for each call keeps the transformed flag from carrying over between calls.
      TransformationContext context = new TransformationContext();
      Constraint transformedConstraint = transform(constraint, context);
      return new Result<Constraint>(transformedConstraint,
            context.isTransformed);
   }

   protected Constraint transform(Constraint constraint, TransformationContext context) {
      if (constraint == null) {
         return constraint;
      }
      if (constraint instanceof PropertyConstraint) {
         return transform((PropertyConstraint) constraint, context);
      }
      if (constraint instanceof RelationalConstraint) {
         RelationalConstraint relationalConstraint = (RelationalConstraint) constraint;
         // The related object's constraint is replaced by its transformed form, so the relational
         // constraint is mutated and returned as the same object.
         relationalConstraint.constraintOnRelatedObject =
               transform(relationalConstraint.constraintOnRelatedObject, context);
         return relationalConstraint;
      }
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint compositeConstraint = (CompositeConstraint) constraint;
         if (ArrayUtils.isEmpty(compositeConstraint.nestedConstraints)) {
            return compositeConstraint;
         }
         // Each child is transformed and written back into its own array slot, so the array length
         // stays the same even when a child expands into a composite.
         for (int i = 0; i < compositeConstraint.nestedConstraints.length; ++i) {
            Constraint nestedConstraint = transform(compositeConstraint.nestedConstraints[i], context);
            compositeConstraint.nestedConstraints[i] = nestedConstraint;
         }
         return compositeConstraint;
      }
      return constraint;
   }

   private Constraint transform(PropertyConstraint constraint,
                           TransformationContext context) {
      if (! isSupportedComparator(constraint.comparator)) {
         return constraint;
      }

      Pair<String, String> key = new Pair<String, String>(constraint.targetType,
            constraint.propertyName, true);
      Map<String, List<String>> matrix = this._substitutionRegistry.get(key);
      if (matrix == null) {
         return constraint;
      }

      // The value is turned into a string with String.valueOf, so a null comparable value becomes
      // "null", which matches no key and leaves the constraint unchanged; a value such as
      // "guestToolsSupportedNew" is not a key either and is left alone.
      List<String> substitutes = matrix.get(
            String.valueOf(constraint.comparableValue));
      if (CollectionUtil.isNullOrEmpty(substitutes)) {
         return constraint;
      }

      Constraint substitutionConstraint =
            getSubstitutionConstraint(constraint, substitutes);
      // The flag is set only when a substitution is actually produced, so callers can tell a
      // rewritten tree from an untouched one.
      context.isTransformed = true;

      return substitutionConstraint;
   }

   /**
    * Any comparator not listed falls through to false, so constraints using it are never
    * substituted.
    */
   private boolean isSupportedComparator(Comparator comparator) {
      switch (comparator) {
      case EQUALS:
      case NOT_EQUALS:
      case GREATER:
      case GREATER_OR_EQUALS:
      case SMALLER:
      case SMALLER_OR_EQUALS:
         return true;
      }
      return false;
   }

   private Constraint getSubstitutionConstraint(PropertyConstraint constraint,
         List<String> substitutes) {
      int size = substitutes.size();
      // A single substitute needs no conjoiner, so the copy itself replaces the original.
      if (size == 1) {
         return copyPropertyConstraintWith(constraint, substitutes.get(0));
      }

      PropertyConstraint[] substitutionArray = new PropertyConstraint[size];
      for (int i = 0; i < size; i++) {
         PropertyConstraint copy = copyPropertyConstraintWith(constraint,
               substitutes.get(i));
         substitutionArray[i] = copy;
      }
      // EQUALS on "guestToolsCurrent" yields EQUALS guestToolsCurrent OR EQUALS
      // guestToolsSupportedNew; NOT_EQUALS on "guestToolsTooOld" yields three NOT_EQUALS copies
      // joined by AND, so a match must differ from each value in the group.
      return QueryUtil.combineIntoSingleConstraint(substitutionArray,
            constraint.comparator == Comparator.NOT_EQUALS ? Conjoiner.AND : Conjoiner.OR);
   }

   private PropertyConstraint copyPropertyConstraintWith(PropertyConstraint constraint,
         String comparableValue) {
      // Target type, property name and comparator carry over from the original, the comparable
      // value is replaced, and the original is not modified.
      PropertyConstraint copy = new PropertyConstraint();
      copy.targetType = constraint.targetType;
      copy.propertyName = constraint.propertyName;
      copy.comparator = constraint.comparator;
      copy.comparableValue = comparableValue;
      return copy;
   }

   /**
    * Mutable holder shared by every recursive call of one transform, so a substitution deep in the
    * tree sets the flag read at the top.
    */
   private static class TransformationContext {
      public boolean isTransformed = false;
   }
}
