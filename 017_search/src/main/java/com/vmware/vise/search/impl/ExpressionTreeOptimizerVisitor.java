package com.vmware.vise.search.impl;

import com.vmware.vise.search.CompositeConstraint;
import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.ConstraintConjoiner;
import com.vmware.vise.search.ObjectIdentityConstraint;
import com.vmware.vise.search.TypeRef;

import java.util.Map;

/**
 * Assigns a SimplificationType to each constraint in the shared map. When it reaches a composite
 * it reads its children's entries from that map, so the children must be visited before their
 * parent.
 */
public class ExpressionTreeOptimizerVisitor extends ConstraintVisitorBase {

   private final TypeRefDirectory _typeRefDirectory;
   private final Map<ConstraintInternal, SimplificationType> _simplificationTypeMap;

   /**
    * 
    * @param typeRefDirectory
    * @param simplificationTypeMap - this map is populated with the simplification types
    * @param visitContextMap the user should guarantee that not simplifiable expressions have 
    * entries in the map
    */
   public ExpressionTreeOptimizerVisitor(TypeRefDirectory typeRefDirectory,
         Map<ConstraintInternal, SimplificationType> simplificationTypeMap,
         Map<ConstraintInternal, VisitContext> visitContextMap
         ) {
      super(visitContextMap);
      _typeRefDirectory = typeRefDirectory;
      _simplificationTypeMap = simplificationTypeMap;
   }

   @Override
   public void visitSimplePropertyConstraint(SimplePropertyConstraintInternal constraint) {
      // If the constraint has no parent, or its type is not assignable from the parent's type, no
      // entry is written, and a later map lookup returns null for it.
      tryMarkConstraintToPredicateExpr(constraint);
   };

   @Override
   public void visitObjectIdentityConstraint(ObjectIdentityConstraintInternal constraint) {
      tryMarkConstraintToPredicateExpr(constraint);
   }

   @Override
   public void visitRelationalConstraint(RelationalConstraintInternal constraint) {
      //A relational constraint is pushed down in queries as is
      _simplificationTypeMap.put(constraint, SimplificationType.None);
   }

   @Override
   public void visitCompositeConstraint(CompositeConstraintInternal constraint) {
      //if type cannot be determined mark the type as None
      _simplificationTypeMap.put(constraint, SimplificationType.None);

      ChildrenInfo childrenInfo = getChildrenInfo(constraint);

      // The object-set case is checked first. A composite that is an object set is never tested
      // for the same-type rewrite.
      if (definesObjectSet(constraint, childrenInfo)) {
         // #Conjunction AND (foo, bar)
         // #Disjunction OR (foo, bar)
         optimizeObjectSet(constraint);
      } else if (childrenInfo.haveTheSameType) {
         optimizeCompositeOverSameType(constraint, childrenInfo);
      }
   }

   @Override
   public void visitDefaultConstraint(ConstraintInternal constraint) {
      if (canConvertToPredicate(constraint)) {
         _simplificationTypeMap.put(constraint, SimplificationType.PredicateExpr);
      } else {
         //constraint is not convertible
         _simplificationTypeMap.put(constraint, SimplificationType.None);
      }
   }


   /**
    * A composite with no children keeps areObjectSets true, so an empty AND or OR counts as an
    * object set.
    */
   private boolean definesObjectSet(CompositeConstraintInternal constraint, ChildrenInfo childrenInfo) {
      ConstraintConjoiner conjoiner = constraint.getConjoiner();

      // an object set will be defined over an AND/OR conjunction
      boolean ownConjoinerDefinesObjectSet =
            (conjoiner == ConstraintConjoiner.AND || conjoiner == ConstraintConjoiner.OR);

      // an object set will be defined if all children are object sets and the current
      // constraint defines one also
      return childrenInfo.areObjectSets && ownConjoinerDefinesObjectSet;
   }

   private void optimizeObjectSet(CompositeConstraintInternal constraint) {
      _simplificationTypeMap.put(constraint, SimplificationType.ObjectSetExpr);
      // Every child is overwritten, including children that were ObjectSetExpr or had no entry at
      // all.
      markAllNestedToPredicateExprs(constraint);
   }

   private void optimizeCompositeOverSameType(CompositeConstraintInternal constraint,
         ChildrenInfo childrenInfo) {
      assert (childrenInfo.haveTheSameType);
      ConstraintConjoiner conjoiner = constraint.getConjoiner();

      ConstraintInternal[] nestedConstraints = constraint.getNestedConstraints();

      // Example: an AND whose three children are all PredicateExpr becomes one PredicateExpr if it
      // can be converted, and a PredicateSetExpr otherwise.
      if (childrenInfo.numOfPredicateExprs == nestedConstraints.length &&
            (conjoiner == ConstraintConjoiner.AND || conjoiner == ConstraintConjoiner.OR)) {
         //mark the constraint
         if (canConvertToPredicate(constraint)) {
            _simplificationTypeMap.put(constraint, SimplificationType.PredicateExpr);
         } else {
            _simplificationTypeMap.put(constraint, SimplificationType.PredicateSetExpr);
         }
      } else if (childrenInfo.numOfPredicateExprs > 0) {
         // Children are mixed here, with at least one PredicateExpr. An AND becomes a
         // PredicateSetExpr. Any other conjoiner leaves this composite as None and demotes its
         // predicate children.
         if (conjoiner == ConstraintConjoiner.AND) {
            _simplificationTypeMap.put(constraint, SimplificationType.PredicateSetExpr);
         } else { // OR conjoiner will go to else if it is not null
            markAllNestedPrdicateExprsToPredicatesSetExprs(constraint);
         }
         //because the constraint cannot be set, we do not mark it
      }
   }

   /** 
    * Marks the constraint as PredicateExpr if its search target type is assignable
    * from the parent's search target type.
    */
   private void tryMarkConstraintToPredicateExpr(ConstraintInternal constraint) {
      Constraint parent = constraint.getParentConstraint();
      TypeRef refType = _typeRefDirectory.getTypeRef(constraint.getSearchTarget());

      if (parent != null) {
         // The constraint's own type must be assignable from the parent's type, not the other way
         // round.
         if (refType.isAssignableFrom(_typeRefDirectory.getTypeRef(parent.getSearchTarget()))) {
            _simplificationTypeMap.put(constraint, SimplificationType.PredicateExpr);
         }
      }
   }

   /** 
    * Simplification type of PredicateExpr, found in the composite constraint's children,
    * is changed to PredicateSetExpr to mark that they should be evaluated by using the
    * XDBMS set operators  
    */
   private void markAllNestedPrdicateExprsToPredicatesSetExprs(CompositeConstraintInternal constraint) {
      for (ConstraintInternal child : constraint.getNestedConstraints()) {
         if (_simplificationTypeMap.get(child) == SimplificationType.PredicateExpr) {
            _simplificationTypeMap.put(child, SimplificationType.PredicateSetExpr);
         }
      }
   }

   /** 
    * Simplification type changed to PredicateExpr for each child. Assumes object sets are defined. 
    */
   private void markAllNestedToPredicateExprs(CompositeConstraintInternal constraint) {
      for (ConstraintInternal child : constraint.getNestedConstraints()) {
         _simplificationTypeMap.put(child, SimplificationType.PredicateExpr);
      }
   }

   private class ChildrenInfo {
      int numOfPredicateExprs;
      boolean haveTheSameType;
      boolean areObjectSets;
   };

   /**
    * Needs a visit context for the constraint. This returns false for a root, for a parent that is
    * not a composite, and for a conditional that is missing, unset, not a SetExpr, or defines a
    * document set.
    */
   boolean canConvertToPredicate(ConstraintInternal constraint) {
      if (!(constraint.getParentConstraint() instanceof CompositeConstraint)) {
         // TDB we cannot convert Top Subject Too Broad " dc:title like 'a%'"
         return false;
      }
      //The expression of the leaf constraints should be SetExprs
      QueryExpr expr = getVisitContext(constraint).context.conditional;
      if (expr == null || expr.isUnset()) {
         return false;
      }

      if (!(expr instanceof SetExpr)) {
         return false;
      }
      SetExpr setExpr = (SetExpr) expr;
      if (setExpr.exprDefinesDocSet) {
         return false;
      }
      String exprEntityType = setExpr.getEntityType();

      // A null entity type or the root type skips the parent check. Any other type needs a typed
      // parent that is not an EntitySetDescriptor and whose type is assignable to it.
      if ((exprEntityType != null) &&
            !TypeRefUtils.ROOT_TYPEREF.getName().equals(exprEntityType)) {
         QueryElement parent = setExpr.getParent();
         if (parent == null || parent instanceof EntitySetDescriptor) {
            return false;
         } else {
            String parentType = parent.getEntityType();
            if (parentType == null) {
               return false;
            }
            if (!_typeRefDirectory.getTypeRef(exprEntityType).isAssignableFrom(
                  _typeRefDirectory.getTypeRef(parentType))) {
               return false;
            }
         }
      }
      return true;
   };


   private ChildrenInfo getChildrenInfo(CompositeConstraintInternal constraint) {
      String type = constraint.getSearchTarget();
      TypeRef refType = _typeRefDirectory.getTypeRef(type);

      int exprs = 0;
      boolean haveTheSameType = true;
      boolean areObjectSets = true;
      // Only PredicateExpr children affect haveTheSameType. If there are none, it stays true and
      // numOfPredicateExprs is 0.
      for (ConstraintInternal child : constraint.getNestedConstraints()) {
         SimplificationType st = _simplificationTypeMap.get(child);
 
         areObjectSets = areObjectSets && ((child instanceof ObjectIdentityConstraint) 
              || ( st == SimplificationType.ObjectSetExpr));

         if (_simplificationTypeMap.get(child) == SimplificationType.PredicateExpr) {
            exprs += 1;
            String childsType = child.getSearchTarget();
            TypeRef childsRefType = _typeRefDirectory.getTypeRef(childsType);
            // Each predicate child's type must be assignable from the composite's type.
            haveTheSameType = haveTheSameType && childsRefType.isAssignableFrom(refType);
         }
      }

      ChildrenInfo childrenInfo = new ChildrenInfo();
      childrenInfo.numOfPredicateExprs = exprs;
      childrenInfo.haveTheSameType = haveTheSameType;
      childrenInfo.areObjectSets = areObjectSets;
      return childrenInfo;
   }
}
