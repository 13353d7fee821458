/*
 * Tags each outgoing call with operation ids: an op id found on the current request is kept under
 * FLEX_CONTEXT_OP_ID, and a new id is always generated.
 */
package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.util.OpIdUtil;

import org.apache.commons.lang.StringUtils;

public class OpIdContextHandler implements ManagedObjectContextHandler {

   public final static String FLEX_CONTEXT_OP_ID = "flexContextOpId";

   @Override
   public void handle(RequestContextImpl requestContext, InvocationContext icontext) {
      String flexContextOpId = OpIdUtil.getOpIdFromRequest();
      if (StringUtils.isNotEmpty(flexContextOpId)) {
         icontext.putInvocationContextObject(FLEX_CONTEXT_OP_ID, flexContextOpId);
      }
      final String opId = OpIdUtil.generateOpId();
      requestContext.put("operationID", opId);
      // ResultInterceptorImpl reads this invocation-context entry back to tag its completion log
      // lines.
      icontext.putInvocationContextObject("operationID", opId);
   }
}
