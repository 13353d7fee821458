package com.vmware.vise.search.impl;

import com.vmware.vise.search.ConstraintConjoiner;
import com.vmware.vise.search.TypeRef;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.xquery.Expression;
import com.vmware.vise.search.xquery.LiteralExpression;
import com.vmware.vise.search.xquery.LogicalExpression;
import com.vmware.vise.search.xquery.ParenthesizedExpression;
import com.vmware.vise.search.xquery.PredicatedExpression;
import com.vmware.vise.search.xquery.PrimaryExpression;
import com.vmware.vise.search.xquery.SetExpression;
import com.vmware.vise.search.xquery.XQueryUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A basic composite {@link QueryExpr}. It is the composition of
 * {@link SetExpr} and {@link PredicateExpr}. 
 * The child expressions that are PredicateExpr are combined and used as predicates
 * for the other child expressions.
 */
final class PredicatedSetExpr extends SetExpr {   
   /**
    * Type references are looked up here to decide whether a child's entity type may take this
    * expression's predicates.
    */
   private final TypeRefDirectory _typeRefDirectory;

   PredicatedSetExpr(MetadataDirectory metadataDirectory, TypeRefDirectory typeRefDirectory) {
      super(metadataDirectory);
      _typeRefDirectory = typeRefDirectory;
   }

   /**
    * Shared zero-length array used only to give toArray its element type.
    */
   private static final Expression[] emptyExpressions = new Expression[0];
   
   @Override
   protected String evaluateChildren(String textExpr) {     
      // Children that are PredicateExpr become predicates; every other child is a set to be
      // filtered, and order within each group is kept.
      QueryExpr[] childrenExpr = getChildren();
      // we split children exprs in 2 collections
      List<QueryExpr> setExprs = new ArrayList<>();
      List<PredicateExpr> predicateExprs = new ArrayList<>();
      for (QueryExpr childExpr : childrenExpr) {
         if (childExpr instanceof PredicateExpr) {
            predicateExprs.add((PredicateExpr)childExpr);
         }
         else{
            setExprs.add(childExpr);
         }
      }
      
      ConstraintConjoiner cons = getConjoiner();
      // The query expression that will be used as predicate for other exprs
      Expression predicateExpression = createSinglePredicateExpression(textExpr, predicateExprs, cons);

      List<Expression> exprList = new ArrayList<>();
      boolean hasPredicatedExpr = false;
      // wrap up with predicate
      for (QueryExpr setExpr : setExprs) {
         String childExprStr = setExpr.evaluate(textExpr);
         PrimaryExpression setExprToAdd = new LiteralExpression(childExprStr);

         // With more than one child the evaluated text is parenthesised, so the predicate applies
         // to the whole child expression and not only to its last part.
         if (setExpr.getChildren().length > 1) {
          //If we have more than 1 expression it is safer to add them in parentheses when predicating
            setExprToAdd = new ParenthesizedExpression(setExprToAdd);
         }
         
         Expression expressionToAdd = setExprToAdd;
         // A child is predicated only when the conjoiner is AND and its type is assignable to this
         // expression's type; otherwise it joins the set unfiltered.
         if (canPredicateExpression(this.getEntityType(), setExpr.getEntityType(), cons)) {
            expressionToAdd = new PredicatedExpression(setExprToAdd, predicateExpression);
            hasPredicatedExpr = true;
         } 
         exprList.add(expressionToAdd);
      }
      
      // If no child took the predicates, they are applied to the search text itself so they still
      // take effect; this also covers having no set children at all.
      if (!hasPredicatedExpr) {
         LiteralExpression textExpression = new LiteralExpression(textExpr);
         Expression comboExpr = new PredicatedExpression(textExpression, predicateExpression);
         exprList.add(comboExpr);
      }

      // The collected expressions are joined with the set operator that matches the conjoiner.
      SetExpression.Operator op = XQueryUtils.toSetXQueryOperator(cons);
      SetExpression setExpr = new SetExpression(op, exprList.toArray(emptyExpressions));
      
      return setExpr.evaluate();
   }
   
   
   /**
    * Checks if the child expression can be predicated by the parent one
    * 
    * @param parent - parent expression in XPath grammar point of view.
    * @param child - child expression.
    * @param conjoiner - conjoiner used to connect children constraint expressions. Applicable only for predicates.
    * @return true if child expression can be predicated by parent one, false otherwise.
    */
   private boolean canPredicateExpression(String parent, String child, ConstraintConjoiner conjoiner) {
      
      TypeRef parentTypeRef = _typeRefDirectory.getTypeRef(parent);
      TypeRef childTypeRef = _typeRefDirectory.getTypeRef(child);
      // An OR or null conjoiner always gives false, whatever the types are.
      if (conjoiner == ConstraintConjoiner.AND && parentTypeRef.isAssignableFrom(childTypeRef)) {
         return true;
      }
      return false;
   }
      
   /**
    * Combines all predicates into a single logical expression using the
    * operator that matches the conjoiner.
    * @param textExpr - search term
    * @param predicateExprs - predicates to combine
    * @param conjoiner - the conjoiner for the combination
    * @return the combined logical expression
    */
   private static Expression createSinglePredicateExpression(String textExpr, 
         List<PredicateExpr> predicateExprs, ConstraintConjoiner conjoiner) {
      List<Expression> predicateExpressions = new ArrayList<>();
      for (PredicateExpr predicateExpr : predicateExprs) {
         String predExprStr = predicateExpr.evaluate(textExpr);
         predicateExpressions.add(new LiteralExpression(predExprStr));
      }
      
      // The predicates are joined with the logical operator that matches the same conjoiner used
      // for the set.
      LogicalExpression.Operator op = XQueryUtils.toLogicalXQueryOperator(conjoiner);
      return new LogicalExpression(op, predicateExpressions.toArray(new Expression[predicateExpressions.size()]));
   }
}
