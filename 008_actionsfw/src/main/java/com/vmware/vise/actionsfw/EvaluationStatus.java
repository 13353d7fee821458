package com.vmware.vise.actionsfw;

import java.util.List;

/**
 * Represents an evaluation status
 */
public interface EvaluationStatus {
   /**
    * Gets the availability of a action for the current target object.
    */
   public boolean isAvailable();

   /**
    * @returns a list of messages explaining why the action is not available
    * for the target object.
    */
   public List<String> getMessages();
}
