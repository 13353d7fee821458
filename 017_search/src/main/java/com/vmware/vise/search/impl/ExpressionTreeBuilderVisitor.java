/*
 * Walks a constraint tree and builds the query expression tree, plus the list of entity set
 * descriptors that the query later declares. Every visit calls createContext, which registers a
 * VisitContext for the constraint in the shared map. For the root, that context's conditional is
 * the set expression of the root entity set; for a nested constraint, it is a new child SetExpr or
 * the target set recorded by a parent relational constraint. Leaf visits then fill the conditional
 * with rendered text. Relational visits create target and source entity sets and point the
 * conditional at the source set. A parent must be visited before its children, because
 * createContext reads the parent's context.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.search.ComparisonOperator;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.RelationDescriptor;
import com.vmware.vise.search.model.ModelUtils;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.xquery.Expression;
import com.vmware.vise.search.xquery.VarRefExpression;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.search.xquery.render.ConstraintRenderer;
import com.vmware.vise.search.xquery.render.RendererFactory;
import com.vmware.vise.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExpressionTreeBuilderVisitor extends ConstraintVisitorBase {

   private static final Log _logger = LogFactory.getLog(ExpressionTreeBuilderVisitor.class);

   /**
    * Caller-supplied list that collects the entity sets. The root set is appended; relationship
    * target and source sets are inserted at the front, so they are declared first.
    */
   private final List<EntitySetDescriptor> _entitySetDescriptorList;
   private final MetadataDirectory _metadataDirectory;
   private final RendererFactory _rendererFactory;
   /**
    * Id of the root entity set; it is "target" when a null or empty id is passed.
    */
   private final String _targetId;

   ExpressionTreeBuilderVisitor(List<EntitySetDescriptor> generatedExpression, 
                                MetadataDirectory metadataDirectory,
                                RendererFactory rendererFactory,
                                Map<ConstraintInternal, VisitContext> contextByConstraint,
                                String targetId) {
      super(contextByConstraint);
      assert generatedExpression != null;
      assert metadataDirectory != null;
      this._entitySetDescriptorList = generatedExpression;
      this._metadataDirectory = metadataDirectory;
      this._rendererFactory = rendererFactory;
      if (!StringUtil.isNullOrEmpty(targetId)) {
         this._targetId = targetId;
      } else {
         this._targetId = "target";
      }
   }

   @Override
   public void visitCompositeConstraint(CompositeConstraintInternal constraint) {
      // Child conditionals added later under this constraint are combined with the constraint's
      // conjoiner.
      QueryConstructionContext context = createContext(constraint);
      context.conditional.setConjoiner(constraint.getConjoiner());
   }

   @Override
   public void visitDefaultConstraint(ConstraintInternal constraint) {
      createContext(constraint);
   }

   @Override
   public void visitObjectIdentityConstraint(ObjectIdentityConstraintInternal constraint) {
      // The entity type set by createContext is overwritten: the reference type of an explicit
      // target wins, otherwise the search target.
      QueryExpr conditional = createContext(constraint).conditional;
      ConstraintRenderer renderer = this._rendererFactory.newObjectIdentityConstraintRenderer();
      renderer.setConstraint(constraint);
      conditional.setExpr(renderer.render());
      if (constraint.getTarget() != null) {
         conditional.setEntityType(QueryUtil.getReferenceType(constraint.getTarget()));
      } else {
         conditional.setEntityType(constraint.getSearchTarget());
      }
   }

   @Override
   public void visitRelationalConstraint(RelationalConstraintInternal constraint) {
      /*
       * An entity set is produced for the target and one for the source of the relationship.
       * The source entity set is defined by the inverse relation's query expression, which
       * refers to the target entity set; the constraint's conditional then refers to the
       * source entity set.
       */
      QueryConstructionContext context = createContext(constraint);
      // The descriptor yields the target type, the source type, the cardinality and the inverse
      // relation used to define the source set.
      RelationDescriptor relationDescriptor = MetadataUtil.getRelationFromSpec(this._metadataDirectory, constraint.getRelationSpec());

      // Two separate copies of the context are used. The target set is created on behalf of the
      // nested constraint, and the source set on behalf of the relational constraint itself.
      QueryConstructionContext current = new QueryConstructionContext(context);
      current.constraint = (ConstraintInternal) constraint.getNestedConstraint();
      EntitySetDescriptor targetEntitySet = entitySetForRelationshipTarget(relationDescriptor, current);
      String targetSetId = targetEntitySet.id;

      current = new QueryConstructionContext(context);
      current.constraint = constraint;
      EntitySetDescriptor sourceEntitySet = entitySetForRelationshipSource(relationDescriptor, targetSetId, current);

      // The conditional now refers to the source set as a variable and takes its entity type, so
      // this constraint selects whatever the source set holds.
      current.conditional.setEntityType(sourceEntitySet.getEntityType());
      applyEntitySetAsExpr(current.conditional, sourceEntitySet);

      List<EntitySetDescriptor> entitySetDescriptorList = context.resultEntitySetDescriptorList;
      // A set not yet listed is inserted: the target at index 0, ahead of all earlier sets, and the
      // source right after the target. So the target is declared before the source set that refers to it.
      if (!entitySetDescriptorList.contains(targetEntitySet)) {
         entitySetDescriptorList.add(0, targetEntitySet);
      }
      if (!entitySetDescriptorList.contains(sourceEntitySet)) {
         entitySetDescriptorList.add(entitySetDescriptorList.indexOf(targetEntitySet) + 1, sourceEntitySet);
      }

      // createContext for the nested constraint finds this SetExpr and uses it as the conditional
      // instead of adding a new child, so the nested conditions refine the target entity set.
      VisitContext spawnedContext = getVisitContext(constraint);
      if (spawnedContext != null) {
         spawnedContext.querySetExprForRelationshipTarget = targetEntitySet.getSetExpr();
      }
   }

   @Override
   public void visitSimplePropertyConstraint(SimplePropertyConstraintInternal constraint) {
      QueryExpr conditional = createContext(constraint).conditional;
      ComparisonOperator comparisonOperator = constraint.getComparisonOperator();

      // All ten listed operators share one rendering path; any other operator throws
      // UnsupportedOperationException.
      switch (comparisonOperator) {
         case TEXTUALLY_MATCHES:
         case CONTAINS:
         case STARTS_WITH:
         case ENDS_WITH:
         case EQUALS:
         case NOT_EQUALS:
         case GREATER:
         case GREATER_OR_EQUALS:
         case SMALLER:
         case SMALLER_OR_EQUALS:
            addQueryConditionalForPropertyConstraint(constraint, conditional);
            return;
         default:
            throw new UnsupportedOperationException(
                     "Simple property constraint case not implemented: " + comparisonOperator);
      }
   }


   /**
    * Builds and registers the context for a constraint. Without a parent context, the root set is
    * looked up by _targetId or created and appended; otherwise the parent's context is copied.
    */
   private QueryConstructionContext createContext(ConstraintInternal constraint) {
      QueryConstructionContext context = null;
      VisitContext parentVisitContext = getParentContext(constraint);
      if (parentVisitContext == null || parentVisitContext.context == null) {
         context = new QueryConstructionContext();
         context.resultEntitySetDescriptorList = this._entitySetDescriptorList;

         // add the root-entity-set (just derive it)
         EntitySetDescriptor rootEntitySet = null;
         String id = this._targetId;
         // Looking the root set up first means a second root visit reuses the same set rather than
         // adding a duplicate id.
         rootEntitySet = lookupEntitySetById(this._entitySetDescriptorList, id);
         if (rootEntitySet == null) {
            rootEntitySet = EntitySetDescriptor.newInstance(id, constraint.getSearchTarget(), this._metadataDirectory);
            rootEntitySet.constraint = constraint;
            this._entitySetDescriptorList.add(rootEntitySet);
         }
         context.conditional = rootEntitySet.getSetExpr();
      }
      else {
         context = new QueryConstructionContext(parentVisitContext.context);
         context.constraint = constraint;
         if (parentVisitContext.querySetExprForRelationshipTarget == null) {
            SetExpr setExpr = new SetExpr(this._metadataDirectory);
            setExpr.setEntityType(constraint.getSearchTarget());
            context.conditional = setExpr;
            // The new SetExpr becomes a child of the parent's conditional, which joins it with the
            // parent's conjoiner.
            parentVisitContext.context.conditional.addChild(context.conditional);
         } else {
            context.conditional = parentVisitContext.querySetExprForRelationshipTarget;
         }
      }
      // Applies in every branch, so a reused root or relationship-target set expression also takes
      // this constraint's search target.
      context.conditional.setEntityType(constraint.getSearchTarget());

      VisitContext visitContext = new VisitContext();
      visitContext.context = context;
      // Registering here lets child visits find this context through getParentContext, and lets
      // later visitors find it through the same map.
      this._contextByConstraint.put(constraint, visitContext);

      return context;
   }

   private EntitySetDescriptor entitySetForRelationshipTarget(RelationDescriptor relationDescriptor, 
                                                              QueryConstructionContext context) {
      // The target set id is the target type's alias, for example "vm"; entitySetFor adds a
      // numeric suffix if that id is taken by a set that doesn't apply.
      String targetType = MetadataUtil.getTargetType(relationDescriptor, this._metadataDirectory);
      String targetId = this._metadataDirectory.getTypeDescriptor(targetType).getAlias();
      EntitySetDescriptor targetEntitySet = entitySetFor(targetId, targetType, null /*unknown*/, context);

      // capture target cardinality -- it may affect how later use is rendered
      boolean isMultiCardinality = MetadataUtil.isMultiCardinality(relationDescriptor, this._metadataDirectory);
      targetEntitySet.setCardinalityMultiple(isMultiCardinality);

      return targetEntitySet;
   }

   /*
    * Entity set for the relationship source, with an id derived from the target set id
    */
   private EntitySetDescriptor entitySetForRelationshipSource(RelationDescriptor relationDescriptor,
                                                              String targetId,
                                                              QueryConstructionContext context) {
      return entitySetForRelationshipSource(relationDescriptor, null, null, targetId, context);
   }

   /*
    * Entity set for the relationship source, optionally with an explicit id and an additional definition
    */
   private EntitySetDescriptor entitySetForRelationshipSource(RelationDescriptor relationDescriptor,
                                                              String defn,
                                                              String setIdKey,
                                                              String targetId,
                                                              QueryConstructionContext context) {

      // Without an explicit key, the id is derived from the target id, for example "vm" and source
      // alias "host" give "vmHost".
      String sourceType = MetadataUtil.getSourceType(relationDescriptor, this._metadataDirectory);
      String sourceId = setIdKey;
      if (sourceId == null || sourceId.length() == 0) {
         sourceId = formatRelatedEntitySetId(sourceType, targetId);
      }
      // this is the internal inverse
      String inverseDescriptorId = relationDescriptor.getInverseId();
      // The inverse relation's query expression is bound to the target set variable, so with
      // target id "vm" it refers to "vmSet". This is why the target must be declared before the
      // source.
      String extentExpr = XQueryUtils.replaceTargetIdWith(
             MetadataUtil.getQueryExpression(this._metadataDirectory.getRelationDescriptor(inverseDescriptorId)),
             String.format("%1$sSet", targetId));
      EntitySetDescriptor sourceEntitySet = entitySetFor(sourceId, sourceType, extentExpr, context);
      // The three-argument overload passes a null defn, so nothing is added in that path.
      addConditionalExprTo(sourceEntitySet, defn);

      return sourceEntitySet;
   }

   private String formatRelatedEntitySetId(String entityType, String targetId) {
      String alias = Strings.capFirstChar(this._metadataDirectory.getTypeDescriptor(entityType).getAlias());
      return String.format("%1$s%2$s", targetId, alias);
   }

   /**
    * Adds defn clause to the current set expr, if not null.  If the set expr is unset,
    * defn becomes its expr; otherwise defn is added as a child set expr.
    * @param entitySetDefn
    * @param defn
    */
   private void addConditionalExprTo(EntitySetDescriptor entitySetDefn, String defn) {

      if (defn == null) {
         return;
      }
      SetExpr setExpr = entitySetDefn.getSetExpr();
      if (setExpr != null && setExpr.isUnset()) {
         setExpr.setExpr(defn);
         return;
      }
      SetExpr newSetExpr = new SetExpr(this._metadataDirectory);
      newSetExpr.setExpr(defn);

      // When a set expression already holds text, it is first moved into a child, so the old and
      // new definitions end up as sibling children.
      if (entitySetDefn.getSetExpr() == null) {
         entitySetDefn.setSetExpr(newSetExpr);
      } else {
         turnConditionalIntoComposite(entitySetDefn);
         entitySetDefn.getSetExpr().addChild(newSetExpr);
      }
   }

   /**
    * Returns an existing set with this id, or a suffixed id, when it applies to the constraint.
    * Otherwise it returns a new descriptor that is not added to the list here;
    * visitRelationalConstraint inserts it.
    */
   private EntitySetDescriptor entitySetFor(String id, String type, String extentExpr, QueryConstructionContext context) {
      List<EntitySetDescriptor> entitySetDescriptorList = context.resultEntitySetDescriptorList;
      EntitySetDescriptor entitySetDescriptor = null;
      String setId = id;
      int suffix = 1;
      while ((entitySetDescriptor = lookupEntitySetById(entitySetDescriptorList, setId)) != null) {
         // An existing set is reused only if its constraint is a conjoined twin of this one and,
         // when an extent is given, it has the same base expression.
         if (existingEntitySetApplies(entitySetDescriptor, context.constraint, extentExpr)) {

            // reuse the existing set, conjoined the same way as the parent composite constraint
            CompositeConstraintInternal parentConstraint = ((CompositeConstraintInternal)context.constraint.getParentConstraint());
            turnConditionalIntoComposite(entitySetDescriptor);
            entitySetDescriptor.getSetExpr().setConjoiner(parentConstraint.getConjoiner());
            return entitySetDescriptor;
         }
         // try the next id, with a growing integer suffix
         setId = String.format("%1$s%2$s", id, suffix++);
      }

      EntitySetDescriptor newEntitySetDescriptor = EntitySetDescriptor.newInstance(setId, type, this._metadataDirectory);
      newEntitySetDescriptor.constraint = context.constraint;
      if (!Strings.isNullOrEmpty(extentExpr)) {
         newEntitySetDescriptor.setExpr(extentExpr);
      }

      return newEntitySetDescriptor;
   }

   /**
    * Moves a set, childless set expr into a new child, leaving the original as an empty composite.
    */
   private void turnConditionalIntoComposite(EntitySetDescriptor entitySetDescriptor) {
      // A set expression that already has children is left as it is. Otherwise its own text moves
      // into a cloned child and the original is cleared, so further children can be added beside
      // it.
      SetExpr setExpr = entitySetDescriptor.getSetExpr();
      if (setExpr.getChildren().length > 0) {
         return;
      }
      if (setExpr != null && !setExpr.isUnset()) {
         SetExpr clonedSetExpr = new SetExpr(setExpr, this._metadataDirectory);
         setExpr.clear();
         setExpr.addChild(clonedSetExpr);
      }
   }

   /**
    * An empty extent matches any twin; a non-empty extent must equal the existing set's base
    * expression.
    */
   private boolean existingEntitySetApplies(EntitySetDescriptor existingDescriptor, ConstraintInternal constraint, String extentExpr) {
      if (!ConstraintUtils.areConjoinedTwins(existingDescriptor.constraint, constraint)) {
         return false;
      }
      if (extentExpr == null || extentExpr.length() == 0) {
         return true;
      }

      return ( extentExpr.equals(existingDescriptor.getExpr()) ? true : false );
   }

   /**
    * Linear scan that returns the first descriptor whose id equals the given one, or null.
    */
   public EntitySetDescriptor lookupEntitySetById(List<EntitySetDescriptor> entitySetDescriptorList, String id) {
      for (EntitySetDescriptor entitySetDescriptor : entitySetDescriptorList) {
         if (entitySetDescriptor.id.equals(id)) {
            return entitySetDescriptor;
         }
      }
      return null;
   }

   private void applyEntitySetAsExpr(QueryExpr queryExpr, EntitySetDescriptor entitySet) {
      Expression entitySetAsExpr = new VarRefExpression(entitySet.id);
      // The "Set" suffix matches the variable name that EntitySetDescriptor.toDeclaration
      // declares, the id plus "Set".
      queryExpr.setExpr(String.format("%1$sSet", entitySetAsExpr.evaluate()));
      // Marks the expression as naming a whole document set rather than a condition on one.
      if (queryExpr instanceof SetExpr) {
         ((SetExpr) queryExpr).exprDefinesDocSet = true;
      }
   }

   private void addQueryConditionalForPropertyConstraint(SimplePropertyConstraintInternal constraint, QueryExpr queryExpr) {
      // A property with a resource model keeps the entity type set by createContext and records
      // the model; otherwise the entity type comes from the constraint's search target type.
      assert (constraint.getComparativeValues().length > 0) : "Unexpected value for the param";
      ConstraintRenderer renderer = this._rendererFactory.newPropertyConstraintRenderer();
      renderer.setConstraint(constraint);
      queryExpr.setExpr(renderer.render());
      String resourceModel = ModelUtils.getResourceModel(constraint.getProperty());
      if (resourceModel == null) {
         queryExpr.setEntityType(ConstraintUtils.getSearchTargetType(constraint));
      } else {
         queryExpr.setResourceModel(resourceModel);
      }
   }


   private VisitContext getParentContext(ConstraintInternal constraint) {
      ConstraintInternal parent = constraint.getParentConstraint();
      // The root constraint has no parent and gets null, which makes createContext start a new
      // root context.
      return (parent == null) ? null : this._contextByConstraint.get(parent);
   }
}
