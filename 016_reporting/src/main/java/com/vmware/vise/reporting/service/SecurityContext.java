/*
 * Decides whether a reporting operation is allowed. Subclasses supply checkPermission and the user
 * id and locale required by ContextInfo. assertPermission turns a refusal into an unchecked
 * PermissionException naming the operation and object, so a caller can check and abort in one
 * call. GRANT_ALL and DENY_ALL are fixed contexts that allow or refuse everything, both with an
 * English locale.
 */
package com.vmware.vise.reporting.service;

import java.util.Locale;

/**
 * A SecurityContext determines whether operations are permitted.
 *
 ***************************************************************************
 */
public abstract class SecurityContext implements ContextInfo {

   public enum Operation {
      ADD_TEMPLATE, REMOVE_TEMPLATE, READ_TEMPLATE, SEARCH_OBJECTS,
      CREATE_REPORT, MODIFY_REPORT, DELETE_REPORT, READ_REPORT,
      CREATE_DOCUMENT, DELETE_DOCUMENT, READ_DOCUMENT,
      SEND_EMAIL, PERSIST_DOCUMENT
   }

   /**
    * @param operation Operation to be performed/granted
    * @param object Object to perform operation on
    * @return true if permission should be granted
    */
   public abstract boolean checkPermission(Operation operation, Object object);

   /**
    * Passes null as the object, so subclasses judging this operation see no object.
    */
   public boolean checkPermission(Operation operation) {
      return checkPermission(operation, null);
   }

   /**
    * A null object yields an empty name, for example "No permission for DELETE_REPORT: ".
    */
   public void assertPermission(Operation operation, Object object)
         throws PermissionException {
      if (!checkPermission(operation, object)) {
         String objectStr = "";
         if (object != null) {
            objectStr = object.toString();
         }
         throw new PermissionException(operation, objectStr);
      }
   }

   public void assertPermission(Operation operation)
         throws PermissionException {
      assertPermission(operation, null);
   }

   /**
    * Unchecked, so throws clauses are optional. Being a non-static inner class, it can only be
    * created with an enclosing SecurityContext, which assertPermission provides.
    */
   public class PermissionException extends RuntimeException {
      private Operation operation;

      public PermissionException(Operation op, String object) {
         super("No permission for " + op.toString()
               + ": " + object);
         this.operation = op;
      }

      public Operation getOperation() {
         return operation;
      }
   }

   /**
    * Public static and not final, so any code can replace this shared instance.
    */
   public static SecurityContext GRANT_ALL = new SecurityContext() {
      @Override
      public boolean checkPermission(Operation operation, Object object) {
         return true;
      }

      @Override
      public Locale getLocale() {
         return Locale.ENGLISH;
      }

      @Override
      public String getUserId() {
         return "GRANT_ALL";
      }
   };

   public static SecurityContext DENY_ALL = new SecurityContext() {
      @Override
      public boolean checkPermission(Operation operation, Object object) {
         return false;
      }

      @Override
      public Locale getLocale() {
         return Locale.ENGLISH;
      }

      @Override
      public String getUserId() {
         return "DENY_ALL";
      }
   };
}
