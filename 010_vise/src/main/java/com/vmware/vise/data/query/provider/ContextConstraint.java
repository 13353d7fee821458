package com.vmware.vise.data.query.provider;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.Constraint;

/**
 * Special {@link Constraint Constraint} implementation which allows to
 * dynamically define iteration values in the data providers based on the
 * query data available in the run-time context.
 * <p>
 * There is a single shared instance of ContextConstraint, which cannot be
 * cloned.
 */
@data
public class ContextConstraint extends Constraint {

   /**
    * Private constructor; use {@link #getInstance()}.
    */
   private ContextConstraint() {
   }

   public static ContextConstraint getInstance() {
      return ContextConstraintHolder.INSTANCE;
   }

   /**
    * Used for implementing the lazy initialization-on-demand holder class idiom
    * for static fields (a singleton pattern).
    */
   private static class ContextConstraintHolder {
      /**
       * This class is initialised only on the first getInstance call. JVM class initialisation
       * creates exactly one instance, even under concurrent first calls.
       */
      private static final ContextConstraint INSTANCE = new ContextConstraint();
   }

   /**
    * Cloning always fails. Code that copies constraints must pass this shared instance through
    * unchanged, as ExpressionProviderMethod does.
    */
   @Override
   public ContextConstraint clone() throws CloneNotSupportedException {
      throw new CloneNotSupportedException(
         "ContextConstraint has only one instance and is not cloneable!");
   }
}
