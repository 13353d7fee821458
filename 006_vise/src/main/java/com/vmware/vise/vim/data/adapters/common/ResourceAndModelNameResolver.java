package com.vmware.vise.vim.data.adapters.common;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;

/**
 * Finds the resource (model) name that a query constraint is about.
 */
public class ResourceAndModelNameResolver {
   private final ObjectReferenceService _objectRefSvc;

   public ResourceAndModelNameResolver(ObjectReferenceService objectRefSvc) {
      _objectRefSvc = objectRefSvc;
   }

   /**
    * @return the type of the object of an object identity constraint, as the object reference
    *    service reports it, or else the target type of the constraint; null for a null
    *    constraint
    */
   public String resolve(Constraint constraint) {
      if (constraint == null) {
         return null;
      }
      if (constraint instanceof ObjectIdentityConstraint && _objectRefSvc != null) {
         Object target = ((ObjectIdentityConstraint) constraint).target;
         if (target != null) {
            String type = _objectRefSvc.getResourceObjectType(target);
            if (type != null) {
               return type;
            }
         }
      }
      return constraint.targetType;
   }
}
