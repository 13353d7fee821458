package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.OrderingCriteria;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.xquery.VarRefExpression;
import com.vmware.vise.search.xquery.XQueryUtils;

/**
 * Return clause generator that joins documents of different types by their resource id.
 *

 */
public final class JoinModelsReturnClauseGenerator extends ModelAwareReturnClauseGenerator {

   private static final String ORDERED_TARGET_SET_ITER_VAR = "id";


   /**
    * @param metadataDir Metadata dir to be used for rendering specs.
    * @param rendererFactory Factory class used for creating all the renderers for sub-expressions.
    * @param modelLabel The markup label to use in the final generated xml element results.
    */
   public JoinModelsReturnClauseGenerator(MetadataDirectory metadataDir,
         RendererFactory rendererFactory, String modelLabel) {
      super(metadataDir, rendererFactory, modelLabel);
   }

   @Override
   protected String createOrderingIterationClause(OrderingCriteria orderingSpec) {
      return String.format("for $%1$s in $%2$s \n  let $%3$s := //*[%4$s = $%1$s]",
            ORDERED_TARGET_SET_ITER_VAR, XQueryUtils.MATCHED_RESOURCE_IDS_SET,
            XQueryUtils.DEFAULT_TARGET_ID, "@qs:resource");
   }

   @Override
   protected String createOrderingReturnExpr() {
      // Renders "$id", the loop variable bound above.
      VarRefExpression resourceVal = new VarRefExpression(ORDERED_TARGET_SET_ITER_VAR);
      return resourceVal.evaluate();
   }

   @Override
   protected String createReturnIterationClause(ResponseSpec response) {
      // Without ordering criteria the matched ids are iterated directly; otherwise the ordered set
      // is used. Paging applies in both cases.
      String targetVar = applyPagingToTargetSet(response, response.orderingCriteria == null
            ? XQueryUtils.MATCHED_RESOURCE_IDS_SET : this.qualifiedVarName("orderedTargetSet"));
      String targetLet = String.format("let $%s := //*[%s = $%s]", XQueryUtils.DEFAULT_TARGET_ID,
            "@qs:resource", "resourceId");
      String assocDocLet = String.format("let $%s := \"\"", "targetDocId");
      StringBuilder sb = new StringBuilder();
      sb.append("for $").append("resourceId").append(" in ").append(targetVar).append("\n  ")
            .append(targetLet).append("\n  ").append(assocDocLet);
      return sb.toString();
   }

}
