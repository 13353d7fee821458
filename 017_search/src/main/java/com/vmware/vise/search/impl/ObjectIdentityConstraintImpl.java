/*
 * A constraint that matches one target object, held in a mutable field. When visited it dispatches
 * to visitObjectIdentityConstraint.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

final class ObjectIdentityConstraintImpl extends ConstraintBase
   implements ObjectIdentityConstraintInternal {

   private Object _target;

   ObjectIdentityConstraintImpl() {
   }

   @Override
   public Object getTarget() {
      return _target;
   }

   @Override
   public void setTarget(Object target) {
      _target = target;
   }

   @Override
   public void accept(ConstraintVisitor visitor) {
      ValidationUtil.paramsNotNull(new Object[] { visitor });
      visitor.visitObjectIdentityConstraint(this);
   }

   /**
    * The copy gets the base fields through copyFields and the same target reference. The target
    * object itself is shared, not cloned.
    */
   @Override
   public ObjectIdentityConstraintImpl getDeepCopy() {
      ObjectIdentityConstraintImpl result = new ObjectIdentityConstraintImpl();
      result.copyFields(this);
      result._target = _target;
      return result;
   }

   @Override
   public void toString(StringBuilder sb, int paddingSize, int paddingIncrement)
         {
      super.toString(sb, paddingSize, paddingIncrement);
      sb.append("\n");
      // The target line is indented one level deeper than the base output: (paddingSize + 1) *
      // paddingIncrement spaces.
      StringUtil.appendPadding(sb, (paddingSize + 1) * paddingIncrement, " ");
      sb.append("Target: ").append(getTarget());
   }
}
