/*
 * Rewrites the query expression tree after the constraint tree has been built, replacing the
 * expression behind a constraint with a simpler kind chosen earlier and stored per constraint in
 * the simplification map. Leaf constraints (default, simple property, object identity) change only
 * when mapped to PredicateExpr; composite constraints become a PredicateExpr or a
 * PredicatedSetExpr; relational constraints are never touched. A replacement copies the old
 * expression's entity type, conjoiner, expression text and doc-set flag, takes its place under the
 * parent, adopts all its children and becomes the constraint's conditional. Constraints with no
 * VisitContext in the map are left alone.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.search.metadata.MetadataDirectory;

import java.util.Map;

public class ExpressionTreeApplyOptimizationVisitor extends ConstraintVisitorBase {

   /**
    * Simplification chosen per constraint; it is read to pick the rewrite, and
    * turnIntoPredicateExpr writes PredicateExpr back for the constraint it converts.
    */
   private final Map<ConstraintInternal, SimplificationType> _simplTypeByConstraint;
   private final MetadataDirectory _metadataDirectory;
   private final TypeRefDirectory _typeRefDirectory;

   public ExpressionTreeApplyOptimizationVisitor(MetadataDirectory metadataDirectory, TypeRefDirectory typeRefDirectory,
                                                 Map<ConstraintInternal, SimplificationType> simplTypeByConstraint, 
                                                 Map<ConstraintInternal, VisitContext> contextByConstraint) {
      super(contextByConstraint);
      this._metadataDirectory = metadataDirectory;
      this._typeRefDirectory = typeRefDirectory;
      this._simplTypeByConstraint = simplTypeByConstraint;
   }

   @Override
   public void visitDefaultConstraint(ConstraintInternal constraint) {
      tryTurnIntoPredicateExpr(constraint);
   }

   @Override
   public void visitSimplePropertyConstraint(SimplePropertyConstraintInternal constraint) {
      tryTurnIntoPredicateExpr(constraint);
   }

   @Override
   public void visitObjectIdentityConstraint(ObjectIdentityConstraintInternal constraint) {
      tryTurnIntoPredicateExpr(constraint);
   }

   @Override
   public void visitRelationalConstraint(RelationalConstraintInternal constraint) {
      // relational constraints are left as they are
   }

   @Override
   public void visitCompositeConstraint(CompositeConstraintInternal constraint) {
      SimplificationType simplifyTo = this._simplTypeByConstraint.get(constraint);
      // PredicateSetExpr and ObjectSetExpr both lead to a PredicatedSetExpr; any other kind leaves
      // the composite's expression as it is.
      switch (simplifyTo) {
         case PredicateExpr:
            turnIntoPredicateExpr(constraint);
            break;
         case PredicateSetExpr:
         case ObjectSetExpr:
            turnIntoPredicatedSetExpr(constraint);
            break;
         default:
            break;
      }
   }

   private void tryTurnIntoPredicateExpr(ConstraintInternal constraint) {
      SimplificationType simplifyTo = this._simplTypeByConstraint.get(constraint);
      if (simplifyTo == SimplificationType.PredicateExpr) {
         turnIntoPredicateExpr(constraint);
      }
   }

   /**
    * The map entry is written even when no VisitContext exists, so the chosen type is still
    * recorded for the constraint.
    */
   private void turnIntoPredicateExpr(ConstraintInternal constraint) {
      // optimize the constraint as predicate expresion
      this._simplTypeByConstraint.put(constraint, SimplificationType.PredicateExpr);

      // update the query tree to have this constraint converted to predicate expression
      VisitContext visitContext = getVisitContext(constraint);
      if (visitContext != null) {
         PredicateExpr predicateExpr = toPredicateExpr(visitContext.context.conditional);
         substituteOld(visitContext, predicateExpr);
      }
   }

   private void turnIntoPredicatedSetExpr(CompositeConstraintInternal constraint) {
      // update the query tree to have this constraint converted to predicated set expression
      VisitContext visitContext = getVisitContext(constraint);
      if (visitContext != null) {
         PredicatedSetExpr predicatedSetExpr = toPredicatedSetExpr(visitContext.context.conditional);
         substituteOld(visitContext, predicatedSetExpr);
      }
   }

   /**
    * Swaps the context's conditional for newQueryExpr. The old node is replaced in a parent
    * SetExpr's child list, or it becomes the owning entity set's set expression when the
    * replacement is a SetExpr.
    */
   private void substituteOld(VisitContext visitContext, QueryExpr newQueryExpr) {
      QueryExpr oldQueryExpr = visitContext.context.conditional;
      QueryElement oldQueryExprParent = oldQueryExpr.getParent();
      if (oldQueryExprParent != null) {
         if (oldQueryExprParent instanceof SetExpr) {
            // the original is replaced by the optimization expr in the children of SetExpr
            ((SetExpr) oldQueryExprParent).replaceChild(oldQueryExpr, newQueryExpr);
         } 
         else if (oldQueryExprParent instanceof EntitySetDescriptor && newQueryExpr instanceof SetExpr) {
            ((EntitySetDescriptor) oldQueryExprParent).setSetExpr((SetExpr)newQueryExpr);
         }
      }
      // The old node's children move under the replacement, so the subtree below the constraint is
      // kept.
      QueryExpr[] children = oldQueryExpr.getChildren();
      for (QueryExpr queryExpr : children) {
         newQueryExpr.addChild(queryExpr);
      }
      // Later visits that read this context see the replacement, not the detached old node.
      visitContext.context.conditional = newQueryExpr;
   }

   /**
    * Carries over what the old expression defines: entity type, conjoiner, expression text and,
    * between two SetExprs, whether the text names the document set.
    */
   private void copyConditional(QueryExpr destExpr, QueryExpr sourceExpr) {
      destExpr.setEntityType(sourceExpr.getEntityType());
      destExpr.setConjoiner(sourceExpr.getConjoiner());

      if (destExpr instanceof SetExpr && sourceExpr instanceof SetExpr) {
         ((SetExpr) destExpr).exprDefinesDocSet = ((SetExpr) sourceExpr).exprDefinesDocSet;
      }

      destExpr.setExpr(sourceExpr.getExpr());
   }

   private PredicateExpr toPredicateExpr(QueryExpr queryExpr) {
      PredicateExpr predicateExpr = new PredicateExpr();
      copyConditional(predicateExpr, queryExpr);
      return predicateExpr;
   }

   private PredicatedSetExpr toPredicatedSetExpr(QueryExpr queryExpr) {
      // A predicated set expression is built with both directories, unlike a PredicateExpr.
      PredicatedSetExpr predicatedSetExpr = new PredicatedSetExpr(this._metadataDirectory, this._typeRefDirectory);
      copyConditional(predicatedSetExpr, queryExpr);
      return predicatedSetExpr;
   }
}
