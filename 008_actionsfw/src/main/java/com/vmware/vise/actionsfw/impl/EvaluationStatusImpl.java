package com.vmware.vise.actionsfw.impl;

import com.vmware.vise.actionsfw.EvaluationStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The availability of an action for one target object, with the reasons when it is not
 * available.
 */
class EvaluationStatusImpl implements EvaluationStatus {

   boolean available;

   final List<String> messages = new ArrayList<String>();

   @Override
   public boolean isAvailable() {
      return available;
   }

   @Override
   public List<String> getMessages() {
      return messages;
   }

}
