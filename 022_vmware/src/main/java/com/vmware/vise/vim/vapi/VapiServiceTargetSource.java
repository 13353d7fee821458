/*
 * Spring AOP target source that asks the connection manager for a new stub of the configured vAPI
 * type on each getTarget call.
 */
package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vise.util.ValidationUtil;

import org.springframework.aop.TargetSource;

public class VapiServiceTargetSource implements TargetSource {

   private VapiConnectionManager _connectionManager;
   private Class<? extends Service> _targetClass;

   public VapiServiceTargetSource(VapiConnectionManager connectionManager,
         Class<? extends Service> targetClass) {
      ValidationUtil.paramsNotNull(new Object[]{connectionManager, targetClass});
      this._connectionManager = connectionManager;
      this._targetClass = targetClass;
   }

   @Override
   public boolean isStatic() {
      // A non-static target source makes the proxy call getTarget on every invocation, so each
      // call gets a stub built with the current web session's security context.
      return false;
   }

   @Override
   public Object getTarget() throws Exception {
      return _connectionManager.createServiceStub(_targetClass);
   }

   /**
    * Stubs are not pooled, so there is nothing to release.
    */
   @Override
   public void releaseTarget(Object target) throws Exception {
      // nothing to do
   }

   @Override
   public Class<?> getTargetClass() {
      return _targetClass;
   }

}
