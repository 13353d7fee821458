package com.vmware.vise.search.impl;

import java.util.Map;

/**
 * The base class for implementation of ConstraintVisitor which has some utility methods. The class accepts a Map containing
 * additional information for each ConstraintInternal. This allows as an inheritor to add additional information on a specific ConstraintInternal instance
 * without modifying the Constraint itself.
 *
 */
abstract class ConstraintVisitorBase implements ConstraintVisitor {
   /**
    * Held by reference, not copied. Visitors built over the same map see each other's entries.
    * Unless a constraint class overrides equals, lookups use identity, so a deep copy has no
    * context.
    */
   protected final Map<ConstraintInternal, VisitContext> _contextByConstraint;
   
   /**
    * Context for visit, containing more information for Constraint than it self, like query expressions and their relationships.
    */
   public static class VisitContext {
      /**
       * Both fields may be null until a visitor fills them in.
       */
      QueryConstructionContext context;
      QueryExpr querySetExprForRelationshipTarget;
   }
   
   /**
    * Different strategies for simplification of constraint trees.
    */
   public enum SimplificationType {
      /**
       * Restricts all predicate optimization for current expression and its parents.
       */
      None,
      /**
       * Performs optimization only for predicate expression.
       */
      PredicateExpr,
      /**
       * Performs optimization only for predicate set expression.
       */
      PredicateSetExpr,
      /**
       * Performs optimization to the final object set expression.
       */
      ObjectSetExpr
   }
   
   /**
    * The caller owns the map. It must not be null, because getVisitContext reads it directly.
    */
   protected ConstraintVisitorBase(Map<ConstraintInternal, VisitContext> contextByConstraint) {
      this._contextByConstraint = contextByConstraint;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visitSimplePropertyConstraint(SimplePropertyConstraintInternal constraint) {
      // No action, NOOP.
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void visitObjectIdentityConstraint(ObjectIdentityConstraintInternal constraint) {
      // No action, NOOP.
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void visitRelationalConstraint(RelationalConstraintInternal constraint) {
      // No action, NOOP.
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void visitCompositeConstraint(CompositeConstraintInternal constraint) {
      // No action, NOOP.
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void visitDefaultConstraint(ConstraintInternal constraint) {
      // No action, NOOP.
   }
   
   /**
    * Returns the context associated to the specific constraint or null.
    * 
    * @param constraint
    * @return
    */
   protected VisitContext getVisitContext(ConstraintInternal constraint) {
      // A null constraint returns null without a map lookup. A constraint with no entry also
      // returns null.
      if (constraint == null) {
         return null;
      }
      
      return this._contextByConstraint.get(constraint);
   }
}
