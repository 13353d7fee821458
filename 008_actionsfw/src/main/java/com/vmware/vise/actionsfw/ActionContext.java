package com.vmware.vise.actionsfw;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the context to which an action will be called on.
 */
public class ActionContext implements Cloneable {
   private List<Object> _targetObjects;

   public List<Object> getTargetObjects() {
      return _targetObjects;
   }

   public void setTargetObjects(List<Object> targetObjects) {
      _targetObjects = targetObjects;
   }

   @Override
   public ActionContext clone() {
      try {
         ActionContext clone = (ActionContext) super.clone();
         clone._targetObjects = _targetObjects == null ? null : new ArrayList<Object>(_targetObjects);
         return clone;
      } catch (CloneNotSupportedException e) {
         // this will never happen
         throw new AssertionError();
      }
   }
}
