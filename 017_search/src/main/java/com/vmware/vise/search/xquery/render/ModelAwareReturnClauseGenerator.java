/*
 * Builds the XQuery text for a search's return part. First comes a sorting section: an ordered
 * target set, a resultSortedFlag let, and a resultSorted element wrapping that flag. After it
 * comes a let that binds the items variable from PropertySpecExprBuilder output. Subclasses supply
 * the iteration clauses and the ordering return expression, while the final generate fixes the
 * order of the pieces. Every variable name goes through qualifiedVarName, which prefixes the
 * optional qualifier. A maxResultsCount of zero skips both sections and emits a fixed empty clause
 * instead.
 */
package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.OrderingCriteria;
import com.vmware.vise.search.OrderingPropertySpec;
import com.vmware.vise.search.QueryContextType;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.impl.PropertySpecExprBuilder;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.xquery.ConditionalExpression;
import com.vmware.vise.search.xquery.Expression;
import com.vmware.vise.search.xquery.FunctionExpression;
import com.vmware.vise.search.xquery.LetClauseExpression;
import com.vmware.vise.search.xquery.LiteralExpression;
import com.vmware.vise.search.xquery.LogicalExpression;
import com.vmware.vise.search.xquery.PredicatedExpression;
import com.vmware.vise.search.xquery.RangeExpression;
import com.vmware.vise.search.xquery.VarRefExpression;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * A base for model-aware return clause generators.
 */
public abstract class ModelAwareReturnClauseGenerator implements ReturnClauseGenerator {

   /**
    * The arguments are the prefix, the local name and the content, giving an element of the form
    * <query:resultSorted>{flag}</query:resultSorted>.
    */
   private static final String RESULT_SORTED_FORMAT = "<%1$s:%2$s>{%3$s}</%1$s:%2$s>";

   protected static final String ORDERED_TARGET_SET_ID = "orderedTargetSet";
   protected static final String RESULT_SORTED_FLAG_ID = "resultSortedFlag";
   protected static final String RET_TARGET_RESOURCE_ID = "resourceId";
   protected static final String RET_TARGET_DOCUMENT_ID = "targetDocId";
   protected static final String RET_ITEMS = "items";

   private final MetadataDirectory _metadataDirectory;
   private final RendererFactory _rendererFactory;
   /**
    * The qualifier may be null or empty, in which case names are used unchanged.
    */
   private final String _varQualifier;

   protected ModelAwareReturnClauseGenerator(MetadataDirectory metadataDir, RendererFactory rendererFactory,
         String varQualifier) {
      // Only the metadata directory is checked; the factory and the qualifier are stored as given.
      Validate.notNull(metadataDir, "metadataDir");
      _metadataDirectory = metadataDir;
      _rendererFactory = rendererFactory;
      _varQualifier = varQualifier;
   }

   protected abstract String createOrderingIterationClause(OrderingCriteria oCriteria);

   protected abstract String createOrderingReturnExpr();

   protected abstract String createReturnIterationClause(ResponseSpec responseSpec);

   @Override
   public final String generate(ResponseSpec responseSpec) {
      // With zero results requested, no ordering set and no item set are built at all.
      if (responseSpec.maxResultsCount == 0) {
         return createEmptyReturnClause();
      }
      // The ordering section comes first, so resultSortedFlag is bound before any later reference
      // to it, such as the conditional emitted by applyPagingToTargetSet.
      String sortClasusePart = generateOrderingClause(responseSpec.orderingCriteria);
      String returnClausePart = createReturnSetDefn(responseSpec);
      return sortClasusePart + "\n\n" + returnClausePart;
   }

   protected final String qualifiedVarName(String varName) {
      // Example: qualifier "sq1" and name "items" give "sq1Items"; a null qualifier gives "items".
      return StringUtils.isEmpty(_varQualifier) ? varName : _varQualifier + StringUtils.capitalize(varName);
   }

   /**
    * Apply count and offset to the given target set
    */
   protected final String applyPagingToTargetSet(ResponseSpec responseSpec, String targetSetId) {
      VarRefExpression targetSetRef = new VarRefExpression(targetSetId);
      Expression result = targetSetRef;
      // The predicate [0] selects nothing, because positions in XQuery start at 1.
      if (responseSpec.maxResultsCount == 0) {
         result = new PredicatedExpression(targetSetRef, new LiteralExpression("0"));
      } else if (responseSpec.maxResultsCount > 0) {
         // Offset is taken as a 1-based start position. Example: offset 11 and count 10 give the
         // range 11 to 20.
         final int rangeEnd = responseSpec.offset + responseSpec.maxResultsCount - 1;
         RangeExpression slice = new RangeExpression(responseSpec.offset, rangeEnd);
         result = new PredicatedExpression(targetSetRef, slice);
      } else if (responseSpec.offset > 1) {
         RangeExpression slice = new RangeExpression(responseSpec.offset, -1 /* unbounded */);
         result = new PredicatedExpression(targetSetRef, slice);
      }
      // Without ordering criteria, the slice is applied unconditionally.
      if (responseSpec.orderingCriteria != null
            && (responseSpec.maxResultsCount > 0 || responseSpec.offset > 1)) {
         // use the sliced set only if the result is sorted, otherwise the whole target set
         VarRefExpression resultblSortedRef = new VarRefExpression(qualifiedVarName(RESULT_SORTED_FLAG_ID));
         result = new ConditionalExpression(resultblSortedRef, result, targetSetRef);
      }
      return result.evaluate();
   }

   private String generateOrderingClause(OrderingCriteria oCriteria) {
      String oSetDefn;
      Expression oFlag;
      // Without criteria, no ordered set is emitted and the flag is the constant false().
      if (oCriteria != null) {
         oSetDefn = createOrderingTargetSetDefn(oCriteria) + "\n";
         oFlag = createResultSortedExpr(oCriteria);
      } else {
         oSetDefn = "";
         oFlag = new FunctionExpression("false");
      }
      String oFlagDefn = createResultSortedDefn(oFlag);
      return oSetDefn + "\n" + oFlagDefn;
   }

   //  let $orderedTargetSet := for $t in $sq1 ...
   private String createOrderingTargetSetDefn(OrderingCriteria oCriteria) {
      assert oCriteria != null;

      PropertySpecExprBuilder exprBuilder = new PropertySpecExprBuilder(oCriteria.applicableProperties,
            _metadataDirectory, _rendererFactory);
      String iterationClause = createOrderingIterationClause(oCriteria);
      String returnExpr = createOrderingReturnExpr();
      Expression orderSetRef = new VarRefExpression(qualifiedVarName(ORDERED_TARGET_SET_ID));
      
      String nestedSetDefn = exprBuilder.getSetExprString();
      // add ordering clause and return variable conditionally
      String orderClause = createOrderingClause(exprBuilder, oCriteria);
      // The result has the shape "let <orderedTargetSet> := <iteration><nested sets>", then the
      // order by clause, then "return <expr>" on a new line.
      final String expr = String.format("let %1$s := %2$s%3$s\n%4$s\n  return %5$s", orderSetRef.evaluate(),
            iterationClause, nestedSetDefn, orderClause, returnExpr);
      return expr;
   }

   // order by $t/summary/guest/ipAddress ascending
   private String createOrderingClause(PropertySpecExprBuilder exprBuilder, OrderingCriteria oCriteria) {
      StringBuilder sb = new StringBuilder();

      // clauseLen counts the sort keys emitted across all specs, so a comma precedes every key
      // except the first.
      int clauseLen = 0;

      if (oCriteria != null && oCriteria.applicableProperties.length > 0) {
         sb.append("\n  order by");

         for (OrderingPropertySpec oPropSpec : oCriteria.applicableProperties) {
            // The provider id comes from the same builder whose set expressions are embedded in
            // the ordered set, so each sort key refers to a variable bound there.
            String providerId = exprBuilder.getProviderIdFor(oPropSpec);
            
            for (String oProp : oPropSpec.properties) {
               if (clauseLen > 0) {
                  sb.append(",");
               }

               String oClause = createOrderingSubClause(oPropSpec.sortType.name(), oPropSpec.providerType, providerId,
                     oProp);
               sb.append(oClause);
               clauseLen++;
            }
         }
      }
      return sb.toString();
   }

   private String createOrderingSubClause(String sortTypeStr, String targetType, String targetId, String deepName) {
      // The English locale keeps the lowercasing independent of the default locale.
      String sortType = sortTypeStr.toLowerCase(Locale.ENGLISH);
      PropertyDescriptor propDesc = _metadataDirectory.getPropertyDescriptor(deepName, targetType);

      PropertyRenderer renderer = _rendererFactory.newOrderingPropertyRenderer();
      // The descriptor is resolved against the spec's own provider type, and no property spec
      // string is passed.
      renderer.setRendererContext(new PropertyRenderer.PropertyRendererContext(propDesc, targetId, null));
      String propString = renderer.render();
      // Each sub-clause is rendered as " <property> <sortType>", with a leading space after "order
      // by" or after the comma.
      String clause = String.format(" %1$s %2$s", propString, sortType);
      return clause;
   }

   // let $resultSortedFlag := ...
   // let $resultSorted := ...
   private Expression createResultSortedExpr(OrderingCriteria oCriteria) {
      FunctionExpression trueval = new FunctionExpression("true");
      FunctionExpression falseval = new FunctionExpression("false");

      // The format produces the set id "targetSet".
      Expression[] oPropExprs = toOrderPropExprs(oCriteria, String.format("%1$sSet", "target"));
      Expression cExprPart;
      // If no ordering property is supported, the flag is false().
      if (ArrayUtil.isNullOrEmpty(oPropExprs)) {
         cExprPart = falseval;
      } else {
         // The flag is the conjunction of the per-property expressions, wrapped in a conditional
         // that yields true() or false().
         LogicalExpression andExpr = new LogicalExpression(LogicalExpression.Operator.AND, oPropExprs);
         cExprPart = new ConditionalExpression(andExpr, trueval, falseval);
      }
      return cExprPart;
   }

   private String createResultSortedDefn(Expression resultSortedFlag) {
      VarRefExpression resultSortedFlagRef = new VarRefExpression(qualifiedVarName(RESULT_SORTED_FLAG_ID)); 
      Expression letFlag = new LetClauseExpression(resultSortedFlagRef, resultSortedFlag);

      String resultSortedVal = String.format(RESULT_SORTED_FORMAT, "query", "resultSorted", resultSortedFlagRef.evaluate());
      VarRefExpression resultSortedRef = new VarRefExpression(qualifiedVarName("resultSorted"));
      Expression valExpr = new LiteralExpression(resultSortedVal);
      Expression letResultSorted = new LetClauseExpression(resultSortedRef, valExpr);
      return letFlag.evaluate() + "\n" + letResultSorted.evaluate();
   }

   private Expression[] toOrderPropExprs(OrderingCriteria oCriteria, String targetSetId) {
      List<Expression> result = new ArrayList<Expression>();
      for (OrderingPropertySpec oPropSpec : oCriteria.applicableProperties) {
         for (String oProp : oPropSpec.properties) {
            PropertyDescriptor propDesc = _metadataDirectory.getPropertyDescriptor(oProp, oPropSpec.providerType);
            // Unsupported properties add nothing, so a list where every property is unsupported
            // leads to a false flag.
            if (!MetadataUtil.isSupported(propDesc)) {
               continue;
            } 
            // Computed or predefined properties count as sortable with true(). Any other property
            // becomes its query path under the target set, used as a condition.
            if (propDesc.isComputed() || _metadataDirectory.hasPreDefinedDescriptor(oPropSpec.providerType, oProp)) {
               result.add(new FunctionExpression("true"));
            } else {
               String nestedPath = XQueryUtils.toQualifiedXPath(targetSetId,
                     MetadataUtil.getQueryExpression(propDesc, QueryContextType.CONTEXT_CURRENT));
               Expression propExpr = new LiteralExpression(nestedPath);
               result.add(propExpr);
            }
         }
      }
      return result.toArray(new Expression[0]);
   }

   private String createReturnSetDefn(ResponseSpec responseSpec) {
      PropertySpecExprBuilder exprBuilder = new PropertySpecExprBuilder(responseSpec.propertiesToRetrieve,
            _metadataDirectory, _rendererFactory);

      String iterationClause = createReturnIterationClause(responseSpec);
      String nestedSets = exprBuilder.getSetExprString();
      String returnExpr = exprBuilder.getReturnExprString();
      Expression letTgtSet = new VarRefExpression(qualifiedVarName(RET_ITEMS));
      // The result has the shape "let <items> := <iteration><nested sets>", then the builder's
      // return expression on a new, indented line.
      String expr = String.format("let %s := %s%s\n  %s", letTgtSet.evaluate(), iterationClause, nestedSets, returnExpr);
      return expr;
   }

   private String createEmptyReturnClause() {
      StringBuilder sb = new StringBuilder();

      // An empty result is reported as sorted, and items is bound to the empty sequence.
      final Expression resultSortedFlag = new FunctionExpression("true");
      final String resultSortedClause = createResultSortedDefn(resultSortedFlag);
      sb.append(resultSortedClause).append("\n");

      // This let is written out by hand as "let $<name> := ()" rather than through
      // LetClauseExpression.
      sb.append("let $").append(qualifiedVarName(ModelAwareReturnClauseGenerator.RET_ITEMS)).append(" := ()\n");
      return sb.toString();
   }
}
