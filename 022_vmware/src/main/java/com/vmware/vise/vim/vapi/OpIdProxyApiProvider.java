/*
 * Wraps an ApiProvider so that each invocation carries a newly generated opId in its application
 * data and reports completion through an OpIdProxyAsyncHandle. invoke builds a new
 * ExecutionContext from the copied application data plus the opId and keeps the caller's security
 * context. It then records a start time and passes the new context and wrapping handle to the
 * delegate.
 */
package com.vmware.vise.vim.vapi;

import com.google.common.base.Preconditions;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.logging.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class OpIdProxyApiProvider implements ApiProvider {

   private final static Log _opIdLogger = LogUtil.getOpIdLogger();
   /**
    * The key under which the opId is stored in the application data.
    */
   public static final String OPID_FIELD = "opId";

   private final ApiProvider _provider;
   
   /**
    * Construct a new OpIdProxyApiProvider for the given delegate {@link ApiProvider}
    * @param provider The delegated ApiProvider
    */
   public OpIdProxyApiProvider(ApiProvider provider) {
      Preconditions.checkNotNull(provider, "provider is null");

      _provider = provider;
   }
   
   @Override
   public void invoke(
         String serviceId, String operationId,
         DataValue input, ExecutionContext ctx,
         AsyncHandle<MethodResult> asyncHandle) {
      String opId = OpIdUtil.generateOpId();

      // Copy the existing application data and add the generated opId
      Map<String, Object> applicationDataProperties = new HashMap<String, Object>(
            ctx.retrieveApplicationData().getAllProperties());
      // Overwrites any opId the caller already placed in its application data.
      applicationDataProperties.put(OPID_FIELD, opId);

      ExecutionContext.ApplicationData newApplicationData =
            new ExecutionContext.ApplicationData(applicationDataProperties);

      ExecutionContext newContext =
            new ExecutionContext(newApplicationData, ctx.retrieveSecurityContext());

      // Taken with nanoTime just before delegation, so the duration the handle logs covers the
      // delegate's work and the wait for its result.
      long startTime = System.nanoTime();
      @SuppressWarnings({ "unchecked", "rawtypes" })
      AsyncHandle<MethodResult> handle =
            new OpIdProxyAsyncHandle(asyncHandle, serviceId, operationId, opId, startTime);

      if (_opIdLogger.isDebugEnabled()) {
         _opIdLogger.debug("Invoking vAPI: serviceId=" + serviceId + ", operationId=" + operationId
               + ", opId=" + opId + "  (" + OpIdProxyApiProvider.class.getName() + ")");
      }
      // The delegate receives only the new context and the wrapping handle; the caller's context
      // object is not changed here.
      _provider.invoke(serviceId, operationId, input, newContext, handle);
   }
}
