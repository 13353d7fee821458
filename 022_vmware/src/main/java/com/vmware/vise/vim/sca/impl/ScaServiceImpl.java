/*
 * Wraps a VMOMI client and its sign info to create managed-object stubs whose requests carry that
 * sign info. getServiceInstance builds its stub through getManagedObject and caches it, and
 * getServiceContent fetches the content from that stub and caches it. Both reuse the cached value
 * while it is non-null.
 */
package com.vmware.vise.vim.sca.impl;

import com.vmware.vim.binding.sca.ServiceInstance;
import com.vmware.vim.binding.sca.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.vim.commons.vmomi.VmomiClientHelper;
import com.vmware.vise.vim.sca.ScaService;

public class ScaServiceImpl implements ScaService {

   private Client _client = null;
   private SignInfo _signInfo = null;
   private ServiceInstance _si = null;
   private ServiceInstanceContent _content = null;

   public ScaServiceImpl(Client client, SignInfo signInfo) {
      _client = client;
      _signInfo = signInfo;
   }

   @Override
   public ServiceInstance getServiceInstance() {
      if (_si != null) {
         return _si;
      }
      String serviceInstanceType =
         VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(ServiceInstance.class).getWsdlName();
      // The reference's type is the WSDL name registered for ServiceInstance, and its value is the
      // simple class name, "ServiceInstance".
      _si = getManagedObject(new ManagedObjectReference(serviceInstanceType,
         ServiceInstance.class.getSimpleName()));
      return _si;
   }

   @Override
   public ServiceInstanceContent getServiceContent() {
      if (_content != null) {
         return _content;
      }
      // Goes through getServiceInstance so the stub is created first if it is not cached yet.
      _content = getServiceInstance().retrieveServiceInstanceContent();
      return _content;
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T extends ManagedObject> T getManagedObject(
      ManagedObjectReference moRef) {
      // XXX: revisit, avoid deserializing the MoRef type and the stub type
      // lookup every time a Stub is being created.
      Class<T> moType =
         (Class<T>) VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(moRef.getType()).getTypeClass();
      T moStub =
         VmomiClientHelper.createStub(_client, moType, moRef,
            ScaServiceImpl.class.getClassLoader());
      // Each stub gets a new request context holding the shared _signInfo, so every call made
      // through it carries the same sign info.
      RequestContextImpl reqCtx = new RequestContextImpl();
      reqCtx.setSignInfo(_signInfo);
      ((Stub)moStub)._setRequestContext(reqCtx);
      return moStub;
   }

   @Override
   public Client getVmomiClient() {
      return _client;
   }
}
