package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;

/**
 * Utility to validate the content of Data Service Specifications.
 */
final class RequestSpecValidator {

   /**
    * Validates that every QuerySpec of the specified request is non-null
    * and has a resource spec.
    *
    * @param request
    *           the request to process
    */
   public static void validateRequest(RequestSpec request) {
      // A null request fails with IllegalArgumentException, while a null or empty querySpec array
      // passes.
      Validate.notNull(request);

      if (ArrayUtils.isEmpty(request.querySpec)) {
         return;
      }

      // The first null spec, or the first spec without a resourceSpec, makes Validate.notNull
      // throw IllegalArgumentException.
      for (QuerySpec spec : request.querySpec) {
         // the spec object should not be null
         Validate.notNull(spec);

         // Resource spec is a mandatory part of the spec
         Validate.notNull(spec.resourceSpec);
      }
   }
}
