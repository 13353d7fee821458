package com.vmware.vise.search.impl;

import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.xquery.render.RendererFactory;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An extended support to ConstraintExprBuilder, building a constraint tree into XQuery expression
 * string in optimized way. 
 * 
 * (a) We scan the constraintTree, and map every constraint node to a specific context
 * which contain (1) some query expression for building this constraint node;
 * (2) some relations to other query expressions and the final query expression, or current object descriptor
 * setting we are referring; (3) some information like object type...
 * 
 * (b) Scan the contextByConstraint again, collecting all needed ExistsExpr (or InCriteriaExpr) and
 * object descriptors and generate ExprSetDescriptors, basically query expressions connected in utilizing
 * the above referring to generate a collection of object descriptors assigned to a specific query expr.
 * 
 */
class ConstraintTreeExprBuilder {
   private final TypeRefDirectory _typeRefDirectory;
   private final MetadataDirectory _metadataDirectory;
   private final RendererFactory _rendererFactory;
   private final String _targetId;
   /**
    * Filled by the build pass and then read and updated by both optimization passes. Keys are
    * found through the constraints' equals and hashCode.
    */
   private final Map<ConstraintInternal, ConstraintVisitorBase.VisitContext> _contextByConstraint = 
         new HashMap<ConstraintInternal, ConstraintVisitorBase.VisitContext>();

   private final List<EntitySetDescriptor> _entitySetDescriptors;
   private final ConstraintInternal _rootConstraint;
   
   /**
    * Instantiates constraint tree builder for a given constraint.
    * 
    * @param constraint
    *    The root of the normalized constraint tree.
    */
   ConstraintTreeExprBuilder(
         Constraint constraint,
         TypeRefDirectory typeRefDirectory,
         MetadataDirectory metadataDirectory,
         RendererFactory rendererFactory) {
      
      this(constraint, typeRefDirectory, metadataDirectory, rendererFactory, "target");
   }
   
   /**
    * Instantiates constraint tree builder for a given constraint.
    * 
    * @param constraint
    *    The root of the normalized constraint tree.
    * @param targetId
    *    Id of the target object descriptor query expression.
    */
   ConstraintTreeExprBuilder(
         Constraint constraint,
         TypeRefDirectory typeRefDirectory,
         MetadataDirectory metadataDirectory,
         RendererFactory rendererFactory,
         String targetId) {
      // A null constraint is not checked here. It fails the instanceof test below and is rejected
      // with IllegalArgumentException.
      ValidationUtil.paramsNotNull(
            typeRefDirectory,
            metadataDirectory,
            rendererFactory );

      if (!(constraint instanceof ConstraintInternal)) {
         throw new IllegalArgumentException("Constraint is illegal.");
      }
      
      this._rootConstraint = (ConstraintInternal) constraint;
      this._typeRefDirectory = typeRefDirectory;
      this._metadataDirectory = metadataDirectory;
      this._rendererFactory = rendererFactory;
      this._entitySetDescriptors = new ArrayList<EntitySetDescriptor>();
      
      // A null or empty id falls back to "target", the same default the shorter constructor uses.
      if (!StringUtil.isNullOrEmpty(targetId)) {
         this._targetId = targetId;
      } else {
         this._targetId = "target";
      }
   }
   
   /**
    * Builds and outputs set defn clauses as XQuery string.
    * 
    * @returns String
    */
   public String toExprString() {
      // The descriptor list and context map are fields that are not cleared, so each call adds to
      // what earlier calls produced.
      buildExprTree(); 
      // The descriptors are rendered as set definition clauses named with the "Set" prefix and
      // joined with newlines.
      return Strings.join("\n", EntitySetDescriptor.toSetDefnClauses(_entitySetDescriptors, "Set"));
   }

   /**
    * Generates set of expression descriptors (with the target descriptor in it) from the given
    * constraint constraint tree.
    * 
    * @return List<ExprSetDescriptors>
    */
   private List<EntitySetDescriptor> buildExprTree() {
      // (a) Scan the constraintTree, and map every constraint node to a specific visitContext 
      // which contain 
      // (1) some query expression for building the query with this constraint node;
      // (2) some relations to other query expressions and the final query expression, or current object descriptor
      // setting we are referring; 
      // (3) some information like object type, if it change to identity relation with other node since it reach to a
      // identity relation or consecutive identity relation.
      buildTree(this._rootConstraint);
      
      // (c) Optimize the constraint tree, and generate query expressions for optimized nodes.
      /**
       * Optimised tree => (a) Scan the contextByConstraint again, collecting all needed ExistsExpr
       * (or InCriteriaExpr) and object descriptors and generate ExprSetDescriptors, basically
       * query expressions connected in utilizing the above referring to generate a collection of
       * object descriptors assigned to a specific query expr.
       */
      optimizeTree(this._rootConstraint);
      
      return this._entitySetDescriptors;      
   }

   /**
    * Runs in preorder so a parent's context exists before its children are visited. This must run
    * before optimizeTree, which reads these contexts.
    */
   private void buildTree(ConstraintInternal rootConstraint) {
      ConstraintVisitorUtils.acceptVisitorInPreorderTraversal(
            rootConstraint,
            new ExpressionTreeBuilderVisitor(
                  this._entitySetDescriptors,
                  this._metadataDirectory,
                  this._rendererFactory,
                  this._contextByConstraint,
                  this._targetId
                  ));
      
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   private void optimizeTree(ConstraintInternal root) {
      // If the build pass recorded no contexts, there is nothing to optimize and the descriptors
      // are returned as built.
      if (this._contextByConstraint.size() == 0) {
         return;
      }
      
      // Shared by both visitors below. The optimizer fills it, and the apply pass reads it, so the
      // two passes must run in this order.
      HashMap optimizations = new HashMap();

      // (b) Start from root, find or recognize the constraint nodes we should optimize.
      ConstraintVisitorUtils.acceptVisitorInPostorderTraversal(
         root,
         new ExpressionTreeOptimizerVisitor(this._typeRefDirectory, optimizations, this._contextByConstraint)
         );

      // (c) After the optimization which is closely dependent on original builder functionality, we updated the
      // visitContexts to the desired query expression(query with no ExistsExpr or InExpr),
      // we cannot simply generate ExprSetDescriptors from VisitContext, as some query expression which we
      // missed the setter(for example for ObjectDescriptorExpr) but visited in the following optimized expressions.
      // So the best way to do is to build the query steps again with the final visitContexts.
      ConstraintVisitorUtils.acceptVisitorInPostorderTraversal(
            root,
            new ExpressionTreeApplyOptimizationVisitor(this._metadataDirectory, this._typeRefDirectory,
                  optimizations, this._contextByConstraint)
            );
   }
   
}
