/*
 * Supplies the XQuery iteration and return fragments for a search over one target model, filling
 * hooks of ModelAwareReturnClauseGenerator with the fixed variable name target. The ordering hooks
 * iterate $targetSet and return the target itself. The return hook picks the ordered or unordered
 * set, pages it, and binds each item's resource and document identifiers.
 */
package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.OrderingCriteria;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.xquery.VarRefExpression;

public final class SingleModelReturnClauseGenerator extends ModelAwareReturnClauseGenerator {

   protected SingleModelReturnClauseGenerator(final MetadataDirectory metadataDirectory,
         final RendererFactory rendererFactory, final String targetId) {
      super(metadataDirectory, rendererFactory, targetId);
   }

   @Override
   protected String createOrderingIterationClause(final OrderingCriteria orderingCriteria) {
      // The format reuses its single argument, which renders for $target in $targetSet.
      return String.format("for $%1$s in $%1$sSet", "target");
   }

   @Override
   protected String createOrderingReturnExpr() {
      return new VarRefExpression("target").evaluate();
   }

   @Override
   protected String createReturnIterationClause(final ResponseSpec responseSpec) {
      String orderingCriteriaExprAllItems;
      // Without ordering criteria the raw target set is paged directly. With them, the set
      // produced by the order-by clause is used instead.
      if (responseSpec.orderingCriteria == null) {
         orderingCriteriaExprAllItems = String.format("%sSet",
               "target");
      } else {
         // ordering should happen in the order-by clause
         orderingCriteriaExprAllItems =
               this.qualifiedVarName("orderedTargetSet");
      }

      final String resultSet =
            this.applyPagingToTargetSet(responseSpec, orderingCriteriaExprAllItems);

      final String targetRefIdName = "resourceId";
      final String targetDocIdName = "targetDocId";

      // Binds resourceId and targetDocId from the qs:resource and qs:id attributes of each target,
      // for the clauses that follow.
      final String constrResVarTerm =
            String.format("let $%s := $%s/%s",
                  targetRefIdName,
                  "target",
                  "@qs:resource"
                  );

      final String constrDocIdTerm =
            String.format("let $%s := $%s/%s",
                  targetDocIdName,
                  "target",
                  "@qs:id"
                  );

      final StringBuilder returnClause = new StringBuilder();
      // Emits the for clause, then each let on its own line indented by two spaces. No return
      // clause is appended here.
      returnClause
            .append("for $").append("target")
            .append(" in ").append(resultSet)
            .append("\n  ").append(constrResVarTerm)
            .append("\n  ").append(constrDocIdTerm);

      return returnClause.toString();
   }

}
