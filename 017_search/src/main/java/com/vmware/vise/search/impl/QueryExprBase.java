package com.vmware.vise.search.impl;

import com.vmware.vise.search.ConstraintConjoiner;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * HAS INTERNAL STATE
 * 
 * Base class for more complex expressions such as set and conditional expressions. 
 */
abstract class QueryExprBase implements QueryExpr {
   /**
    * Shared empty array returned whenever no child list has been created.
    */
   private static QueryExpr[] emptyExprArray = new QueryExpr[0];
   private String _expr;
   private List<QueryExpr> _subExprs;
   private QueryElement _parent;
   private String _entityType;
   private String _resourceModel;
   private ConstraintConjoiner _conjoiner;
                                
   public QueryExprBase() {
   }

   /**
    * Constructs the query expression based on a given expression.
    * @param queryExpr     The expression to base the query expression on.
    */
   public QueryExprBase(QueryExpr queryExpr) {
      ValidationUtil.paramsNotNull(new Object[] { queryExpr });
      _expr = queryExpr.getExpr();
      // copied into a resizable list so children can still be added or removed
      _subExprs = new ArrayList<QueryExpr>(Arrays.asList(queryExpr.getChildren()));
      _parent = queryExpr.getParent();
      _entityType = queryExpr.getEntityType();
      _conjoiner = queryExpr.getConjoiner();
   }

   @Override
   public QueryElement getParent() {
      return _parent;
   }
   
   @Override
   public void setParent(QueryElement parent) {
      _parent = parent;
      // The entity type is inherited from the new parent only when none has been set.
      if (_parent != null && _entityType == null) {
         _entityType = parent.getEntityType();
      }
   }
   
   @Override
   public String getEntityType() {
      // Lazily inherited from the parent and then cached, so a later change to the parent's type
      // is not seen.
      if (_entityType == null && _parent != null) {
         _entityType = _parent.getEntityType();
      }
      return _entityType;
   }
   
   @Override
   public void setEntityType(String type) {
      // Setting null falls back to the parent's type when there is a parent.
      _entityType = type;
      if (_entityType == null && _parent != null) {
         _entityType = _parent.getEntityType();
      }
   }

   @Override
   public String getResourceModel() {
      return _resourceModel;
   }
   
   @Override
   public void setResourceModel(String resourceModel) {
      _resourceModel = resourceModel;
   }

   @Override
   public String getExpr() {
      return _expr;
   }

   @Override
   public void setExpr(String expr) {
      _expr = expr;
   }

   @Override
   public String toString() {
      // Evaluated with a null search text.
      return evaluate(null);
   }
   
   @Override
   public ConstraintConjoiner getConjoiner() {
      return _conjoiner;
   }
   
   @Override
   public void setConjoiner(ConstraintConjoiner conjoiner) {
      _conjoiner = conjoiner;
   }
   
   //QueryElement SUPPORT
   
   @Override
   public void addChild(QueryExpr expr) {
      // Null children are ignored, and the list is created on first use.
      if (expr == null) {
         return;
      }
      if (_subExprs == null) {
         _subExprs = new ArrayList<QueryExpr>(2);
      }
      expr.setParent(this);
      _subExprs.add(expr);
   }
   
   @Override
   public QueryExpr[] getChildren() {
      if (_subExprs == null) {
         return emptyExprArray;
      } else {
         // Returns a new array, so changing it does not change the children.
         return _subExprs.toArray(new QueryExpr[_subExprs.size()]);              
      }
   }
   
   @Override
   public void removeChild(QueryExpr expr) {
      // Does nothing for null, for an empty list or for an expression whose parent is not this
      // one.
      if (_subExprs == null || _subExprs.size() == 0 
            || expr == null || expr.getParent() != this) {
         return;
      }
      expr.setParent(null);
      _subExprs.remove(expr);
   }
   
    /**
     * Replaces an existing child expression with another one.
     * @param oldExpr The existing child expression that we wish to replace.
     * @param newExpr The new expression that should replace the current expression.
     */
    public void replaceChild(QueryExpr oldExpr, QueryExpr newExpr) {
       // Null arguments throw. If oldExpr is not a child, nothing changes.
       if (oldExpr == null || newExpr == null) {
          throw new IllegalArgumentException();
       }
       int exprIndex = _subExprs.indexOf(oldExpr);
       if(exprIndex >= 0) {
          newExpr.setParent(this);
          _subExprs.set(exprIndex, newExpr);
       }
    }
   
    @Override
    public boolean isUnset() {
       // Unset means no expression text and no children.
       return getExpr() == null && getChildren().length == 0;
    }
   
   @Override
   public void clear() {
      //removes everything from both expr and subexpr
      if (_subExprs != null) {
         _subExprs.clear();
      }
      // Only the expression, children and conjoiner are reset. Parent, entity type and resource
      // model stay.
      _expr = null;
      _conjoiner = null;
   }

}
