package com.vmware.vise.core.model;

/**
 * The result of validating an operation on an entity.
 */
@data(base="Object")
public class ValidationResult {
   /** The provider's answer. */
   public Object result;
   /** The validated entity. */
   public Object entity;
   /** The validated property, if any. */
   @optional
   public String propertyName;
   /** The property parameter, if any. */
   @optional
   public Object parameter;
   /** The error, if the validation failed. */
   public Exception error;
}
