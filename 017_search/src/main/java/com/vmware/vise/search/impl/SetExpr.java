package com.vmware.vise.search.impl;

import com.vmware.vise.search.ConstraintConjoiner;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.xquery.Expression;
import com.vmware.vise.search.xquery.LiteralExpression;
import com.vmware.vise.search.xquery.PredicatedExpression;
import com.vmware.vise.search.xquery.SetExpression;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.util.ValidationUtil;

class SetExpr extends QueryExprBase {
    private final MetadataDirectory _metadataDirectory;

    /**
     * Creates the SetExpr object
     *
     * @param metadataDirectory provides information for unfolding
     * the entity type name to the full typeref
     */
    public SetExpr(MetadataDirectory metadataDirectory) {

        ValidationUtil.paramsNotNull(metadataDirectory);
        _metadataDirectory = metadataDirectory;
    }

    /**
     * Copy constructor
     *
     * @param expr the expression to copy
     */
    public SetExpr(SetExpr expr, MetadataDirectory metadataDirectory) {
        super(expr);
        ValidationUtil.paramsNotNull(metadataDirectory);
        _metadataDirectory = metadataDirectory;

        // The doc-set flag is carried over so the copy evaluates the same way as the source.
        this.exprDefinesDocSet = expr.exprDefinesDocSet;
    }

    /**
     * Indicates whether this expression represents the
     * final object set that the whole query will operate upon.
     */
    public boolean exprDefinesDocSet = false;

    /**
     * Returns the expression defining this expression.
     * @return the expression defining this expression
     */
    @Override
    public String toString() {
        // With no parent expression, a type-matching expression is generated whenever the resource
        // model is unknown.
        return evaluate(null);
    }

    @Override
    public String evaluate(String parentExpr) {

        String resourceModel = getResourceModel();
        String entityType = null;

        // generate entityType matching condition only when resourceModel is unknown
        if (resourceModel == null) {
            // When a resource model is known, the entity type is ignored, and model matching is
            // applied to the predicate instead.
            entityType = getEntityType();

            // The parent's document set is reused when the entity type matches the parent's.
            // Otherwise the set is narrowed again by type.
            if (Strings.isNullOrEmpty(parentExpr)
                    || (entityType != null
                            && !entityType.equals(getParent().getEntityType()))) {

                // generate if no parent expr is provided
                // or the entityType of this expr is different from its immediate parent's
                parentExpr = XQueryUtils.typeMatchingExpression(entityType, _metadataDirectory);
            }
        }

        String exprValue = getExpr();

        if (!Strings.isNullOrEmpty(exprValue)) {

            // A doc-set expression is returned as is, without the parent predicate or model
            // matching.
            if (this.exprDefinesDocSet) {
                return exprValue;
            }

            LiteralExpression documentSet = new LiteralExpression(parentExpr);
            LiteralExpression expr = new LiteralExpression(exprValue);

            Expression resultExpr;

            if (resourceModel != null) {
                // resourceModel is known
                resultExpr = XQueryUtils.addModelMatchingExpression(resourceModel, expr);
            } else {
                // resourceModel is unknown
                resultExpr = expr;
            }

            PredicatedExpression predicatedExpr = new PredicatedExpression(documentSet, resultExpr);

            return XQueryUtils.replaceCascadingClausesWithAnd(predicatedExpr.evaluate());
        }

        return evaluateChildren(parentExpr);
    }

    protected String evaluateChildren(String parentExpr) {
        // evaluate each child against the parent expression
        // and combine the results using the conjoiner

        QueryExpr[] children = this.getChildren();

        // With no children, the parent expression itself is the result.
        if (children == null || children.length == 0) {
            return parentExpr;
        }

        if (children.length == 1) {
            return children[0].evaluate(parentExpr);
        }
        // A missing conjoiner is treated as AND.
        ConstraintConjoiner conjoiner = getConjoiner() == null ? ConstraintConjoiner.AND : getConjoiner();

        Expression[] childExpressions = new Expression[children.length];

        int i = 0;
        for (QueryExpr child : children) {
            String childXquery = child.evaluate(parentExpr);
            Expression expr = new LiteralExpression(childXquery);
            childExpressions[i++] = expr;
        }

        if (childExpressions.length == 1) {
            return childExpressions[0].evaluate();
        }

        SetExpression.Operator op = XQueryUtils.toSetXQueryOperator(conjoiner);
        return new SetExpression(op, childExpressions).evaluate();
    }

    @Override
    public void clear() {
        super.clear();
        // Clearing also resets the doc-set flag, so a reused expression is not returned verbatim.
        this.exprDefinesDocSet = false;
    }
}
