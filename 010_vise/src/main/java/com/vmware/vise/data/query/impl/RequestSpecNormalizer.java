package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.util.ArrayUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;

/**
 * Utility to normalize the content of Data Service Specifications.
 */
final class RequestSpecNormalizer {

   /**
    * Ensures that the specified request contains a valid
    * ordering criteria in all {@link QuerySpec}s of the request.
    *
    * @param request
    *           the request to process
    */
   public static void normalizeResultSpec(RequestSpec request) {
      // The request must be non-null. A null or empty querySpec array is left untouched.
      Validate.notNull(request);

      if (ArrayUtils.isEmpty(request.querySpec)) {
         return;
      }

      for (int i = 0; i < request.querySpec.length; i++) {
         QuerySpec query = request.querySpec[i];
         // Null entries are not handled. With assertions off, a null entry fails on the next line.
         assert query != null;

         if (query.resultSpec == null) {
            query.resultSpec = new ResultSpec();
         }

         if (query.resultSpec.order == null ||
            ArrayUtil.isNullOrEmpty(query.resultSpec.order.orderingProperties)) {
            // Missing or empty ordering gets the shared DEFAULT_ORDERING_CRITERIA instance, so
            // every defaulted query refers to the same object.
            query.resultSpec.order = Utils.DEFAULT_ORDERING_CRITERIA;
         }
      }
   }
}
