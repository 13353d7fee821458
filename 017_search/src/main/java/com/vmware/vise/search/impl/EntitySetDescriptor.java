package com.vmware.vise.search.impl;

import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.xquery.Expression;
import com.vmware.vise.search.xquery.LetClauseExpression;
import com.vmware.vise.search.xquery.LiteralExpression;
import com.vmware.vise.search.xquery.ParenthesizedExpression;
import com.vmware.vise.search.xquery.PredicatedExpression;
import com.vmware.vise.search.xquery.RangeExpression;
import com.vmware.vise.search.xquery.VarRefExpression;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Describes one named entity set that is written out as an XQuery let clause. Its set expression
 * tree hangs below this descriptor, because setSetExpr makes the descriptor the expression's
 * parent.
 */
final class EntitySetDescriptor
   implements QueryElement{

   public String id;

   public ConstraintInternal constraint;  // reference to the constraint which spawned this entity set

   private String    _baseSetExpr;         // string base set expression
   private SetExpr   _setExpr;             // full set expression
   private String    _entityType;         // entityType that this set is based on
   private String    _resourceModel;       // resource model that decides renderer for the property specified in query expression
   private Boolean   _cardinalityMultiple; // indicate source-to-target cardinality is multiple
   private Boolean   _writeExprAsSingular; // if true, a [1] should be added stipulate singular expr

   private final MetadataDirectory _metadataDirectory;


   @Override
   public String getEntityType() {
      // With no entity type set, this falls back to the root type reference name. That way
      // evaluate always has a type for the type matching expression.
      return (this._entityType == null)
               ? TypeRefUtils.ROOT_TYPEREF.getName()
               : this._entityType;
   }

   @Override
   public void setEntityType(String entityType) {
      this._entityType = entityType;
   }

   @Override
   public String getResourceModel() {
      return this._resourceModel;
   }

   @Override
   public void setResourceModel(String resourceModel) {
      this._resourceModel = resourceModel;
   }

   public boolean isCardinalityMultiple() {
      // assume multiple, without any impact, unless known otherwise
      return (this._cardinalityMultiple == null) ? true : this._cardinalityMultiple;
   }

   public void setCardinalityMultiple(boolean multiple) {
      this._cardinalityMultiple = multiple;
   }

   public boolean isWriteExprAsSingular() {
      // assume false, without any impact, unless known otherwise
      return (this._writeExprAsSingular == null) ? false : this._writeExprAsSingular;
   }

   public void setWriteExprAsSingular(boolean single) {
      this._writeExprAsSingular = single;
   }

   public SetExpr getSetExpr() {
      return (this._setExpr);
   }

   public void setSetExpr(SetExpr setExpr) {
      this._setExpr = setExpr;
      // An expression that already has a parent keeps it. The parent link is how
      // ExpressionTreeApplyOptimizationVisitor finds this descriptor when it swaps the root
      // expression.
      if (this._setExpr != null && this._setExpr.getParent() == null) {
         this._setExpr.setParent(this);
      }
   }

   public String getExpr() {
      return this._baseSetExpr;
   }
   public void setExpr(String expr) {
      this._baseSetExpr = expr;
   }

   private EntitySetDescriptor(MetadataDirectory metadataDirectory) {
      this._metadataDirectory = metadataDirectory;
   }

   public MetadataDirectory getMetadataDirectory() {
      return this._metadataDirectory;
   }

   /**
    * creates EntitySetDescriptor instance
    * @param id - string id
    * @param entityType - string entity type
    * @param metadataDirectory - metadata directory used by the set expression
    * @return the new descriptor, with an empty set expression
    */
   static EntitySetDescriptor newInstance(String id, String entityType, MetadataDirectory metadataDirectory) {
      EntitySetDescriptor descriptor = new EntitySetDescriptor(metadataDirectory);

      descriptor.id = id;
      descriptor.setEntityType(entityType);
      descriptor.setSetExpr(new SetExpr(metadataDirectory));

      return descriptor;
   }

   @Override
   public String toString() {
      String setExpr = this.evaluate("/*");
      return this.toDeclaration("Set", setExpr);
   }

   String toDeclaration(String setSuffix, String setExpr) {
      ValidationUtil.paramsNotNull(setSuffix, setExpr);
      // The variable name is the id plus the suffix. For example, id "target" with suffix "Set"
      // gives targetSet, which matches the "%1$sSet" references built in
      // ExpressionTreeBuilderVisitor.
      VarRefExpression varRefExpression = new VarRefExpression(this.id + setSuffix);
      Expression assignedExpression = new LiteralExpression(setExpr);
      // Both flags must hold. A multiple-cardinality set marked singular is wrapped as a
      // parenthesized expression with a [1] predicate, so only its first item is bound.
      // Single-cardinality sets are never wrapped.
      if (this.isCardinalityMultiple() && this.isWriteExprAsSingular()) {
         ParenthesizedExpression parenthesizedExpression = new ParenthesizedExpression(assignedExpression);
         assignedExpression = new PredicatedExpression(parenthesizedExpression, new RangeExpression(1));
      }
      return new LetClauseExpression(varRefExpression, assignedExpression).evaluate();
   }

   /*
    * Returns the XQuery expression of the set. If the set expression is in use (or there is
    * no base expression), it is evaluated on top of the base expression, falling back to the
    * type matching expression of the entity type; otherwise the base expression is returned.
    */
   @Override
   public String evaluate(String root) {
      QueryExpr qExpr = this._setExpr;
      // The set expression is applied when it holds something, or when there is no base expression
      // that could be returned on its own.
      if ((qExpr != null && !qExpr.isUnset()) || Strings.isNullOrEmpty(this._baseSetExpr)) {
         String setExpr = this._baseSetExpr;
         if (Strings.isNullOrEmpty(setExpr)) {
            // With no base expression, evaluation starts from the expression matching the entity
            // type.
            setExpr = XQueryUtils.typeMatchingExpression(this.getEntityType(), this._metadataDirectory);
         }
         return XQueryUtils.replaceCascadingClausesWithAnd(qExpr.evaluate(setExpr));
      }
      // An unset set expression adds nothing, so the base expression is returned with cascading
      // clauses joined by "and".
      return XQueryUtils.replaceCascadingClausesWithAnd(this._baseSetExpr);
   }

   /**
    * Generates an array of EntitySetDescriptor raw clause expressions.<br>
    * If result collection contains duplicate expressions, one is ignored.
    */
   static String[] toUniqueSetDefnClauses(List<EntitySetDescriptor> clauses, String setSuffix) {

      return toSetDefnClauses(clauses, setSuffix, true);
   }

   /**
    * Generates an array of EntitySetDescriptor raw clause expressions.<br>
    * If result collection contains duplicate expressions, all remain in the collection.
    */
   static String[] toSetDefnClauses(List<EntitySetDescriptor> clauses, String setSuffix) {

      return toSetDefnClauses(clauses, setSuffix, false);
   }

   /**
    * Generates an array of EntitySetDescriptor raw clause expressions.
    */
   static String[] toSetDefnClauses(List<EntitySetDescriptor> clauses, String setSuffix, boolean dropDuplicates) {

      // Duplicates are judged on the evaluated set text, not on ids. The first descriptor with a
      // given text wins, and later ones get no declaration at all.
      HashSet<String> seen = null;
      if (dropDuplicates) { 
         seen = new HashSet<String>(clauses.size());
      }
      ArrayList<String> letClauses = new ArrayList<String>(clauses.size());
      for (EntitySetDescriptor setDefn : clauses) {

         String rawEntitySet = setDefn.evaluate(null);
         if (dropDuplicates) {
            if (seen.contains(rawEntitySet)) {
               continue;
            }
            seen.add(rawEntitySet);
         }
         // Declarations keep the order of the input list.
         letClauses.add(setDefn.toDeclaration(setSuffix, rawEntitySet));
      }

      return letClauses.toArray(new String[letClauses.size()]);
   }
}
