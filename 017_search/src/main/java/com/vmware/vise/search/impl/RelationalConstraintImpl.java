/*
 * Represents a relation spec with at most one nested constraint, and keeps that child's parent
 * link pointing back to this constraint. addChild and setChild both go through
 * setNestedConstraint. It detaches the previous child only if that child still points here, then
 * attaches the new one. getChildren always returns a one-element array, which holds null when no
 * child is set. Deep copies clone the child and re-parent it to the copy, while the relation spec
 * reference is shared.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.RelationSpec;
import com.vmware.vise.util.StringUtil;

/**
 * A constraint to filter the result set based on a relationship. Has a single sub-constraint, 
 * which restricts the related object type.
 */
final class RelationalConstraintImpl extends ConstraintBase
		implements RelationalConstraintInternal {

	private RelationSpec _relationSpec;
	private ConstraintInternal _nestedConstraint;

	@Override
	public RelationSpec getRelationSpec() {
		return _relationSpec;
	}

	@Override
	public void setRelationSpec(RelationSpec value) {
		_relationSpec = value;
	}

	@Override
	public Constraint getNestedConstraint() {
		return _nestedConstraint;
	}

	@Override
	public void setNestedConstraint(Constraint value) {
		// a null or non-ConstraintInternal value is a no-op
		if (!(value instanceof ConstraintInternal)) {
			return;
		}
		
		ConstraintInternal newChild = (ConstraintInternal) value;
		newChild.setParentConstraint(null);
		// The old child is detached only if it still names this constraint as parent, so a child
		// already moved under another parent keeps that link.
		if (_nestedConstraint != null && _nestedConstraint.getParentConstraint() == this) {
			_nestedConstraint.setParentConstraint(null);
		}
		
		_nestedConstraint = newChild;
		
		newChild.setParentConstraint(this);
	}

	@Override
	public ConstraintInternal[] getChildren() {
		// The array always has length 1, and its only element is null when no nested constraint is
		// set.
		return new ConstraintInternal[] { _nestedConstraint };
	}

	@Override
	public void addChild(ConstraintInternal newChild) {
		// A second child is refused, but a null child passes this check and is then ignored by
		// setNestedConstraint.
		if (_nestedConstraint != null) {
			throw new UnsupportedOperationException(
					"Only a single child constraint can be added to this relational constraint.");
		}

		setNestedConstraint(newChild);
	}

	@Override
	public void setChild(int index, ConstraintInternal newChild) {
		if(index != 0) {
			throw new IllegalArgumentException(
					"Invalid index. Only 0-index is accepted.");
		}
		setNestedConstraint(newChild);
	}

	@Override
	public void removeChild(ConstraintInternal childToRemove) {
		// The nested constraint is cleared whatever argument is passed.
		_nestedConstraint = null;
	}

	@Override
	public void accept(ConstraintVisitor visitor) {
		visitor.visitRelationalConstraint(this);
	}

	@Override
	public int getNumberOfNestedConstraints() {
		int result = 0;
		if(_nestedConstraint != null) {
			// Counts every constraint below this one. For example, if this constraint nests
			// another relational constraint whose child reports 0, the result is 1 + (1 + 0) = 2.
			result = 1 + _nestedConstraint.getNumberOfNestedConstraints();
		}
		
		return result;
	}

	@Override
	public RelationalConstraintImpl getDeepCopy() {
		RelationalConstraintImpl copy = new RelationalConstraintImpl();
		copy.copyFields(this);
		
		// The relation spec is shared by reference with the original, not copied.
		copy._relationSpec = _relationSpec;
		
		if(_nestedConstraint != null) {
			copy._nestedConstraint = (ConstraintInternal) _nestedConstraint.getDeepCopy();
			// The cloned child is re-parented to the copy so that its parent link does not point
			// back to the original.
			copy._nestedConstraint.setParentConstraint(copy);
		}
		
		return copy;
	}
	
	@Override
	public void toString(StringBuilder builder, int padding, int paddingInc) {
		super.toString(builder, padding, paddingInc);
		
		// padding is the nesting level, paddingInc the spaces per level
		padding++;
		// The indent width is the nesting level times the spaces per level. For example, with
		// padding 1 and paddingInc 2, the increment gives 2 * 2 = 4.
		String strPadding = StringUtil.getPadding(padding * paddingInc, " ");
		
		builder.append("\n");
		builder.append(strPadding).append("Relation: ").append(_relationSpec);
		
		if(_nestedConstraint != null) {
			builder.append("\n");
			_nestedConstraint.toString(builder, padding, paddingInc);
		} else {
			builder.append("\n").append(strPadding).append(
					"NestedConstraint: [null]");
		}
	}
}
