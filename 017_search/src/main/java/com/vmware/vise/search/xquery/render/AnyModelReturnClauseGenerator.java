package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.CompositeConstraint;
import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.OrderingPropertySpec;
import com.vmware.vise.search.PropertySpec;
import com.vmware.vise.search.QuerySpec;
import com.vmware.vise.search.RelationSpec;
import com.vmware.vise.search.RelationalConstraint;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.impl.SpecUtil;
import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.RelationDescriptor;
import com.vmware.vise.search.model.ModelUtils;
import com.vmware.vise.search.xquery.VarRefExpression;
import com.vmware.vise.search.xquery.XQueryUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the return clause for queries that can potentially match against data from multiple data models (VMODL1
 * and/or VMODL2).
 *

 */
public final class AnyModelReturnClauseGenerator implements ReturnClauseGenerator {
   private static final Logger log = LoggerFactory.getLogger(AnyModelReturnClauseGenerator.class);

   private static final String MATCHED_RESOURCE_IDS_CLAUSE =
         String.format("let $%1$s := fn:distinct-values(($%2$sSet/%3$s))\n", XQueryUtils.MATCHED_RESOURCE_IDS_SET,
               XQueryUtils.DEFAULT_TARGET_ID, "@qs:resource");

   private static final String FILTER_VMODL1_ONLY = String.format("let $%1$sSet := $%1$sSet[not(%2$s)]\n",
         XQueryUtils.DEFAULT_TARGET_ID, "@qs:model");

   private final MetadataDirectory _metadataDirectory;
   private final QuerySpec _querySpec;
   private final RendererFactory _rendererFactory;

   /**
    * Creates a return clause generator for the incoming query.
    *
    * @param metadataDir The metadata directory to be used.
    * @param rendererFactory Renderer factory for all the sub-renders.
    * @param querySpec Incoming search spec.
    */
   public AnyModelReturnClauseGenerator(MetadataDirectory metadataDir, RendererFactory rendererFactory,
         QuerySpec querySpec) {
      Validate.notNull(metadataDir, "metadataDir");
      _metadataDirectory = metadataDir;
      // Neither the factory nor the query spec is checked, yet generate dereferences both.
      _rendererFactory = rendererFactory;
      _querySpec = querySpec;
   }

   @Override
   public String generate(ResponseSpec response) {
      QueryInfo qinfo = new QueryInfo();
      collectConstraintInfo(_querySpec.constraint, qinfo);
      collectResponseInfo(response, qinfo);

      boolean hasVmodl2Target = ModelUtils.hasVmodl2Name(qinfo.targetTypes);
      boolean hasVmodl2Reference = ModelUtils.hasVmodl2Name(qinfo.referencedModels);
      boolean hasUntypedCriteria = qinfo.unresolvedTargetTypes > 0;
      boolean hasNoReturnSpecs = qinfo.returnPropertyCount == 0;
      // Any non-zero value counts, negative values included.
      boolean hasNonZeroMaxResults = response.maxResultsCount != 0;
      // True only when no target is VMODL2 and every leaf constraint resolved a type.
      boolean onlyVmdoll1 = !hasVmodl2Target && qinfo.unresolvedTargetTypes == 0;

      String result = null;

      if (hasVmodl2Target || hasVmodl2Reference) {
         if (onlyVmdoll1) {
            // VMODL1 targets, but VMODL2 data is referenced in the response
            result = generateForVmodl1TypeWithVmodl2Return(response);
         } else {
            // already requested vmodl2 stuff, plus possibly the ability to filter...
            result = generateForVmodl2(response);
         }
      } else {
         // no specific vmodl2 target requested; but user might still have specified paging
         if (hasNoReturnSpecs && hasNonZeroMaxResults) {
            // no return properties but paging requested: return the default VMODL2 attributes.
            result = generateForVmodl2(response);
         } else if (hasUntypedCriteria) {
            // this can only be resolved in VMODL2 world, so deal with it.
            log.warn("This query contains untyped PropertySpec-s or target resource types could no be "
                  + "auto-resolved. The generated XQuery is sub-optimal. Typify the query to avoid this warning."
                  + "\n{}\n{}",
                  SpecUtil.toString(this._querySpec), SpecUtil.toString(response));
            result = generateForVmodl2(response);
         } else {
            // ok, bail out with a vmodl1-only response
            result = generateForPureVmodl1(response);
         }
      }
      return result;
   }

   private String generateForPureVmodl1(ResponseSpec response) {
      StringBuilder sb = new StringBuilder();
      appendVmodl1NoJoinItems(response, sb);
      appendTargetSetCount(sb);
      return sb.toString();
   }

   private String generateForVmodl1TypeWithVmodl2Return(ResponseSpec response) {
      StringBuilder sb = new StringBuilder();
      // The VMODL1 filter must come before the matched-ids clause so the ids are taken from the
      // filtered set.
      sb.append(FILTER_VMODL1_ONLY);
      sb.append(MATCHED_RESOURCE_IDS_CLAUSE);
      appendJoinDocumentItems(response, sb);
      appendTargetSetCount(sb);
      return sb.toString();
   }

   private String generateForVmodl2(ResponseSpec response) {
      StringBuilder sb = new StringBuilder();
      sb.append(MATCHED_RESOURCE_IDS_CLAUSE);
      appendJoinDocumentItems(response, sb);
      // The VMODL2 paths count distinct resource ids; the VMODL1-targeted paths count $targetSet
      // instead.
      appendResourceIdCount(sb);
      return sb.toString();
   }

   private void appendJoinDocumentItems(ResponseSpec response, StringBuilder sb) {
      ModelAwareReturnClauseGenerator retGenerator =
            new JoinModelsReturnClauseGenerator(_metadataDirectory, this._rendererFactory, null);
      String rc = retGenerator.generate(response);
      sb.append(rc).append("\n");
   }

   private void appendVmodl1NoJoinItems(ResponseSpec response, StringBuilder sb) {
      ReturnClauseGenerator singleModelGenerator = new SingleModelReturnClauseGenerator(this._metadataDirectory, this._rendererFactory, null);
      sb.append("\n").append(singleModelGenerator.generate(response)).append("\n");
   }

   private void appendTargetSetCount(StringBuilder sb) {
      // "targetSet" renders as "$targetSet", the variable the clauses above bind.
      sb.append(this._rendererFactory.newItemCountClauseRenderer(new VarRefExpression("targetSet")).render());
   }

   private void appendResourceIdCount(StringBuilder sb) {
      sb.append(_rendererFactory.newItemCountClauseRenderer(new VarRefExpression(XQueryUtils.MATCHED_RESOURCE_IDS_SET))
            .render());
   }

   private void collectConstraintInfo(Constraint constraint, QueryInfo qinfo) {

      if (constraint == null) {
         return;
      }

      // For composites this value is unused; only leaf constraints add a target type or an
      // unresolved count.
      boolean hasType = isSpecificTargetType(constraint.getSearchTarget());

      if (constraint instanceof CompositeConstraint) {
         Constraint[] npcs = ((CompositeConstraint) constraint).getNestedConstraints();

         // A composite with no nested array contributes nothing and is not counted as unresolved.
         if (npcs == null) {
            return;
         }

         for (Constraint nc : npcs) {
            collectConstraintInfo(nc, qinfo);
         }
      } else if (!hasType) {
         // try to infer the target type from the constraint itself
         String currentType = guessConstraintTargetType(constraint);
         if (isSpecificTargetType(currentType)) {
            qinfo.targetTypes.add(currentType);
         } else {
            // we can't get the current model to match the search target...
            qinfo.unresolvedTargetTypes++;
         }
      } else {
         qinfo.targetTypes.add(constraint.getSearchTarget());
      }
   }

   private String guessConstraintTargetType(Constraint constraint) {
      String result = null;
      if (constraint instanceof RelationalConstraint) {
         RelationSpec rs = ((RelationalConstraint) constraint).getRelationSpec();
         RelationDescriptor rd = MetadataUtil.getRelationFromSpec(_metadataDirectory, rs);
         // Only relational constraints can yield a guessed type, namely the relation's source
         // type; any other leaf without a type counts as unresolved.
         result = (rd == null) ? null : rd.getSourceType();
      }
      return result;
   }

   private void collectResponseInfo(ResponseSpec response, QueryInfo qinfo) {
      if (response.propertiesToRetrieve != null) {
         for (PropertySpec ps : response.propertiesToRetrieve) {
            harvestReferencedModels(ps, qinfo.referencedModels);
            // getLength returns 0 for a null array. Specs with a relationship still count here
            // even though their models are not harvested.
            qinfo.returnPropertyCount += ArrayUtils.getLength(ps.properties);
         }
      }

      if (response.orderingCriteria != null && response.orderingCriteria.applicableProperties != null) {
         for (OrderingPropertySpec ps : response.orderingCriteria.applicableProperties) {
            harvestReferencedModels(ps, qinfo.referencedModels);
         }
      }
   }

   /**
    * Iterates through the given {@link PropertySpec}, retrieves the model name for each property.
    *
    * @param dependency The dependency that will be resolved.
    * @param referencedModels Destination Set whose model names will be harvested.
    * @see {@link PropertyDescriptor#getDependencyResourceModels()} for other model names that this property (indirectly)
    *      depends on.
    */
   public void harvestReferencedModels(PropertySpec dependency, Set<String> referencedModels) {
      // Specs with a relationship or without properties contribute no referenced models.
      if (!ArrayUtils.isEmpty(dependency.properties) && StringUtils.isEmpty(dependency.relationship)) {
         harvestReferencedModels(dependency.providerType, dependency.properties, referencedModels);
      }
   }

   private void harvestReferencedModels(String providerType, String[] props, Set<String> referencedModels) {
      assert props != null;
      for (String propertyName : props) {
         String directDependencyModel = ModelUtils.getResourceModel(propertyName);
         if (directDependencyModel != null) {
            referencedModels.add(directDependencyModel);
         }
         // A property descriptor must exist for every property name and provider type, since it is
         // dereferenced without a check.
         referencedModels.addAll(
               this._metadataDirectory.getPropertyDescriptor(propertyName, providerType).getDependencyResourceModels());
      }
   }

   private boolean isSpecificTargetType(String searchTarget) {
      if (StringUtils.isEmpty(searchTarget)) {
         return false;
      }
      // The root type, matched case-insensitively, counts the same as no type at all.
      return !TypeRefUtils.ROOT_TYPEREF.getName().equalsIgnoreCase(searchTarget);
   }

   private static final class QueryInfo {

      // referenced models dependencies...
      public Set<String> referencedModels = new HashSet<String>();

      // # of effective props being actually retrieved
      public int returnPropertyCount = 0;

      // set of target types that the driving constraint indicated
      public Set<String> targetTypes = new HashSet<String>();

      // number of target types we couldn't reduce
      public int unresolvedTargetTypes = 0;

   }

}
