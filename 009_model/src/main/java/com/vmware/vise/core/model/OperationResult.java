package com.vmware.vise.core.model;

/**
 * Represents the result of an operation (extension) execution.
 * Contains an result and an effect a result might have.
 * Can be transmitted to host.
 */
public class OperationResult {

   /**
    * Extension execution result.
    */
   public Object result;

   /**
    * Extension execution pointed at this entity.
    */
   public Object entity;

   /**
    * Extension execution pointed at this sub-entity.
    */
   @optional
   public String propertyName;

   /**
    * Extension execution pointed at this sub-entity.
    */
   @optional
   public Object parameter;

   /**
    * Extension execution resulting async task.
    */
   public Object task;

   /**
    * Extension unique task identifier used to track progress.
    */
   public String taskUid;

   /**
    * Extension execution effect.
    */
   public OperationEffect effect;

   /**
    * Extension exception.
    */
   public Exception error;

}
