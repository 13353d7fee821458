/*
 * Holds the outcome of evaluating one action against one context. Action and context are fixed in
 * the constructor. The package-private fields are written directly by
 * ActionImpl.evaluateAvailability after construction, so the getters return null or false until
 * that method has filled them.
 */
package com.vmware.vise.actionsfw.impl;

import com.vmware.vise.actionsfw.Action;
import com.vmware.vise.actionsfw.ActionContext;
import com.vmware.vise.actionsfw.ActionEvaluation;
import com.vmware.vise.actionsfw.EvaluationStatus;

import java.util.Date;
import java.util.Map;

class ActionEvaluationImpl implements ActionEvaluation {

   private final Action _action;

   private final ActionContext _context;

   Date timestamp;

   boolean available;

   /**
    * Stays null when the context has no target objects; otherwise it maps each target's uid, taken
    * from ObjectReferenceService, to that target's status.
    */
   Map<String, EvaluationStatus> evaluationStatusMap;

   String invoker;

   /**
    * Set only when the evaluation is available, so it stays null for unavailable actions.
    */
   Object additionalData;

   public ActionEvaluationImpl(Action action, ActionContext context) {
      _action = action;
      _context = context;
   }

   @Override
   public Action getAction() {
      return _action;
   }

   @Override
   public ActionContext getContext() {
      return _context;
   }

   @Override
   public Date getTimestamp() {
      return timestamp;
   }

   @Override
   public boolean isAvailable() {
      return available;
   }

   @Override
   public Map<String, EvaluationStatus> getEvaluationStatuses() {
      return evaluationStatusMap;
   }

   @Override
   public String getInvoker() {
      return invoker;
   }

   @Override
   public Object getAdditionalData() {
      return additionalData;
   }

}
