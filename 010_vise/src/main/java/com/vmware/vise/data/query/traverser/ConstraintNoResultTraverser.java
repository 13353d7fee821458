package com.vmware.vise.data.query.traverser;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.RelationalConstraint;

/**
 * A traverser of a Constraint tree that does not build any result. The
 * traversing is implemented using a calling back technique. The nested
 * constraints are extracted by the specific traverser implementation.
 */
public abstract class ConstraintNoResultTraverser {

   /**
    * Checks the concrete type of the specified constraint and calls the
    * corresponding <code>traverseXXXConstraint()</code> method.
    * 
    * @param constraint
    *           can be null
    */
   protected void traverseConstraint(Constraint constraint) {
      // Null and any constraint type not listed here match no branch and are skipped silently. A
      // new Constraint subclass needs its own branch here, or it is never visited.
      if (constraint instanceof ObjectIdentityConstraint) {
         traverseObjectIdentityConstraint((ObjectIdentityConstraint) constraint);
      } else if (constraint instanceof PropertyConstraint) {
         traversePropertyConstraint((PropertyConstraint) constraint);
      } else if (constraint instanceof RelationalConstraint) {
         traverseRelationalConstraint((RelationalConstraint) constraint);
      } else if (constraint instanceof CompositeConstraint) {
         traverseCompositeConstraint((CompositeConstraint) constraint);
      }
   }
   
   /**
    * Traverses on a {@link ObjectIdentityConstraint}
    */
   protected abstract void traverseObjectIdentityConstraint(
                                               ObjectIdentityConstraint constraint);
   
   /**
    * Traverses on a {@link PropertyConstraint}
    */
   protected abstract void traversePropertyConstraint(PropertyConstraint constraint);
   
   /**
    * Traverses on a {@link RelationalConstraint}. This implementation
    * calls the {@link #traverseConstraint(Constraint)} method on
    * the inner constraint of the relation.
    * 
    * Note that in order to traverse the {@link PropertyConstraint}s 
    * of all the descendants, you need to traverse all the nested
    * relations too.
    */
   protected void traverseRelationalConstraint(RelationalConstraint constraint) {
      // Subclasses that override this without calling it stop the descent, so properties under
      // nested relations are not visited. A null inner constraint is ignored by
      // traverseConstraint.
      traverseConstraint(constraint.constraintOnRelatedObject);
   }
   
   
   /**
    * Traverses on a {@link CompositeConstraint}. This implementation
    * calls the {@link #traverseConstraint(Constraint)} method on
    * every nested constraints.
    */
   protected void traverseCompositeConstraint(CompositeConstraint constraint) {
      // A null nested array means there is nothing to visit. Null elements inside it are ignored
      // by traverseConstraint.
      if (constraint.nestedConstraints == null) {
         return;
      }
      
      for (Constraint c : constraint.nestedConstraints) {
         traverseConstraint(c);
      }
   }
}
