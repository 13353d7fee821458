package com.vmware.vise.actionsfw;

import java.util.Date;
import java.util.Map;

/**
 * Represents the evaluation for an action initiated by an
 * ActionsService
 * Instances are returned by invoking the getActions method of ActionsService.
 *
 */
public interface ActionEvaluation {

   /**
    * Returns the action associated with this evaluation
    */
   public Action getAction();

   /**
    * Returns the context associated with this evaluation
    */
   public ActionContext getContext();

   /**
    * Returns the time stamp of the evaluation.
    * Is set to the current date when the evaluation is requested.
    */
   public Date getTimestamp();

   /**
    *
    * @returns - true if at least one of the target objects
    * does not fail any availability checks
    * Also returns true if the evaluated action can be invoked
    * (i.e. has no context)
    * Returns false otherwise.
    */
   public boolean isAvailable();

   /*
    * Returns a map of the ids of each target object
    * and its evaluation status
    * Only returns a not null value if the context of
    * the action is not empty
    */
   public Map<String, EvaluationStatus> getEvaluationStatuses();

   /**
    * Gets the Invoker of the evaluation.
    */
   public String getInvoker();

   /**
    * Gets the additional data of the ActionEvaluation.
    * The additional data is only returned if the action is available.
    *
    * @return The additional data of the ActionEvaluation.
    */
   public Object getAdditionalData();
}
