/*
 * Holds a property name, a comparison operator and comparison values in mutable fields with plain
 * setters. It dispatches to the visitor's simple-property method and can produce deep copies and
 * indented text dumps.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.search.ComparisonOperator;
import com.vmware.vise.util.StringUtil;

import java.util.Arrays;

/**
 * A constraint describing conditions on the property of an object. e.g. "name = foo" describes
 * constraint on the property "name" whose value is "foo" using the equality comparison operator.
 */
final class SimplePropertyConstraintImpl extends ConstraintBase
        implements SimplePropertyConstraintInternal {

    private String _propertyName;
    private ComparisonOperator _comparisonOperator;
    private Object[] _comparativeValues;

    @Override
    public String getProperty() {
        return _propertyName;
    }

    @Override
    public void setProperty(String propertyName) {
        _propertyName = propertyName;
    }

    @Override
    public ComparisonOperator getComparisonOperator() {
        return _comparisonOperator;
    }

    @Override
    public void setComparisonOperator(ComparisonOperator operator) {
        _comparisonOperator = operator;
    }

    @Override
    public Object[] getComparativeValues() {
        return _comparativeValues;
    }

    /**
     * Stores the caller's array as given. Only getDeepCopy gives a separate array.
     */
    @Override
    public void setComparativeValues(Object[] comparativeValues) {
        _comparativeValues = comparativeValues;
    }

    @Override
    public void accept(ConstraintVisitor visitor) {
        visitor.visitSimplePropertyConstraint(this);
    }

    @Override
    public SimplePropertyConstraintImpl getDeepCopy() {
        SimplePropertyConstraintImpl copy = new SimplePropertyConstraintImpl();
        // copyFields brings over the base-class state before this class's own fields are set.
        copy.copyFields(this);

        copy._propertyName = _propertyName;
        copy._comparisonOperator = _comparisonOperator;

        if (_comparativeValues != null) {
            // Makes a new array holding the same element objects, so the elements are not cloned.
            // A null array stays null in the copy.
            copy._comparativeValues = Arrays.copyOf(_comparativeValues, _comparativeValues.length);
        }

        return copy;
    }

    @Override
    public void toString(StringBuilder sb, int currentIndention, int indentIncrement) {
        super.toString(sb, currentIndention, indentIncrement);

        // Pads one level deeper than the current one; an indent of 1 with an increment of 2 gives
        // 4 spaces.
        String padding = StringUtil.getPadding((currentIndention + 1) * indentIncrement, " ");

        sb.append("\n");
        sb.append(padding).append("PropertyName: ").append(this.getProperty());
        sb.append("\n");
        sb.append(padding).append("ComparisonOperator: ").append(this.getComparisonOperator());

        // Arrays.toString prints "null" for a null array instead of throwing.
        String comparativeValues = Arrays.toString(this.getComparativeValues());

        sb.append("\n");
        sb.append(padding).append("ComparativeValues: ").append(comparativeValues);
    }
}
