package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vise.security.UserSessionListener;

/**
 * Supplies stubs for one vAPI endpoint and receives user session start and end events, so vAPI
 * sessions can be released when a user session ends.
 */
public interface VapiConnectionManager extends UserSessionListener {

   /**
    * Provides a client stub to the vAPI service whose type is specified in the
    * parameter.
    *
    * @param bindingsType
    *           - vAPI bindings type
    * @return type-safe reference to the vAPI service implementation
    */
   Service createServiceStub(Class<? extends Service> bindingsType);

   /**
    * Exposes the ApiProvider for use cases in which StubFactory cannot be
    * used, e.g. untyped access to vAPI services.
    */
   @Deprecated
   ApiProvider getApiProvider();

   /**
    * @return session-bound stub configuration
    */
   @Deprecated
   StubConfiguration getStubConfig();
}
