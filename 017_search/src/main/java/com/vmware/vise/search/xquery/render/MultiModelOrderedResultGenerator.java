package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.OrderingCriteria;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.xquery.VarRefExpression;

/**
 * <p>
 * Generates XQuery query to fulfill the ordered requests over resources
 * whose properties are spread across multiple models.
 * <p>
 * The ordering iteration has the form:
 * <pre>
 * for $id in $matchedResourceIds
 *    let $target := /*[@qs:resource = $id]
 * </pre>
 */
public final class MultiModelOrderedResultGenerator extends ModelAwareReturnClauseGenerator {
   /**
    * Shared by the ordering iteration clause and the ordering return expression, so both always
    * refer to the same loop variable.
    */
   private static final String ORDERED_TARGET_SET_ITER_VAR = "id";
   
   public MultiModelOrderedResultGenerator(MetadataDirectory metadataDir,
         RendererFactory rendererFactory, String varQualifier) {
      super(metadataDir, rendererFactory, varQualifier);
   }
   
   @Override
   protected String createOrderingIterationClause(OrderingCriteria order) {
      return String.format("for $%1$s in $%2$s \n"
            + "  let $%3$s := /*[%4$s = $%1$s]",
            ORDERED_TARGET_SET_ITER_VAR,
            "matchedResourceIds",
            "target", 
            "@qs:resource");
   }
   
   @Override
   protected String createOrderingReturnExpr() {
      // References the loop variable bound in createOrderingIterationClause, so each ordering step
      // yields the id rather than $target.
      return new VarRefExpression(ORDERED_TARGET_SET_ITER_VAR).evaluate();
   }
   
   @Override
   protected String createReturnIterationClause(ResponseSpec resultSpec) {
      boolean isUnordered = resultSpec.orderingCriteria == null;
      
      String targetSetName = isUnordered ? "matchedResourceIds" :
         qualifiedVarName("orderedTargetSet");
      // paging applied to either the matched or the ordered target resource set
      String pagedTargetSet = applyPagingToTargetSet(resultSpec, targetSetName);
      // Filters on $resourceId, which the for clause appended below binds; renaming one requires
      // renaming the other.
      String targetBinding = String.format("let $%s := /*[%s = $%s]",
            "target", 
            "@qs:resource",
            "resourceId");
      String docIdBinding = String.format("let $%s := \"\"", "targetDocId");
      
      StringBuilder clause = new StringBuilder();
      // for $resourceId in <paged target set>
      clause.append("for $").append("resourceId").append(" in ").append(pagedTargetSet)
      .append("\n  ").append(targetBinding)
      .append("\n  ").append(docIdBinding);
      
      // Three lines: the for over the paged set, the $target binding, then the $targetDocId
      // binding.
      return clause.toString();
   }
}
