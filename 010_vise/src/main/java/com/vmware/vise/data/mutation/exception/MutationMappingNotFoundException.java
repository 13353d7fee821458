/*
 * Unchecked exception raised when no mutation provider method matches a resource and a method name
 * prefix. Its message is a localized template filled with the prefix and the resource's provider
 * reference, and both inputs are kept for callers to read back.
 */
package com.vmware.vise.data.mutation.exception;

import com.vmware.vise.data.common.PropertyReference;
import com.vmware.vise.data.mutation.impl.Utils;

public class MutationMappingNotFoundException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private PropertyReference _resourceRef;
   private String _methodNamePrefix;

   public MutationMappingNotFoundException(PropertyReference resourceRef,
                                           String methodNamePrefix) {
      super(formatMessage(resourceRef, methodNamePrefix));
      _resourceRef = resourceRef;
      _methodNamePrefix = methodNamePrefix;
   }

   private static String formatMessage(PropertyReference resourceRef,
                                       String methodNamePrefix) {
      // A null resource reference is passed to the template as null rather than causing a failure,
      // so the exception can still be built without a reference.
      String resourceDesc = resourceRef != null ? resourceRef.providerRef.toString() : null;
      String msg = Utils.getLocalizedString("error.mutationService.mutationMappingNotFoundError");
      msg = String.format(msg, methodNamePrefix, resourceDesc);
      return msg;
   }

   public PropertyReference getResourceRef() {
      return _resourceRef;
   }

   public String getMethodNamePrefix() {
      return _methodNamePrefix;
   }


}
