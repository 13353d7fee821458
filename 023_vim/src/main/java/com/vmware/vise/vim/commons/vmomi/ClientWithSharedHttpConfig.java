package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang.Validate;

/**
 * A VMOMI {@link Client} implementation which returns the
 * {@link HttpConfiguration} object to the parent {@link SharedHttpConfigPool}
 * object when it is shut down.
 */
@ThreadSafe
public class ClientWithSharedHttpConfig implements Client {
   private final Client                  _client;
   private final HttpConfigurationProvider _sharedHttpConfigPool;

   /**
    * C'tor
    *
    * @param client
    * non-null {@link Client} object to be wrapped.
    * @param sharedHttpConfigPool
    * non-null {@link SharedHttpConfigPool}, which shares
    * {@link HttpConfiguration} objects among several {@link Client}s. Note that
    * the instance maintains a strong reference to {@code sharedHttpConfigPool}.
    *
    * @throws NullPointerException if {@code client} or
    * {@code sharedHttpConfigPool} is null.
    */
   public ClientWithSharedHttpConfig(
                                 @Nonnull Client client,
                                 @Nonnull HttpConfigurationProvider sharedHttpConfigPool) {
      Validate.notNull(client, "client is null");
      Validate.notNull(sharedHttpConfigPool, "sharedHttpConfigPool is null");
      _client = client;
      _sharedHttpConfigPool = sharedHttpConfigPool;
   }

   /* (non-Javadoc)
    * @see com.vmware.vim.vmomi.client.Client#createStub(
    * java.lang.Class, com.vmware.vim.binding.vmodl.ManagedObjectReference)
    */
   @Override
   public <T extends ManagedObject> T createStub(Class<T> expectedType,
                                                 ManagedObjectReference mor) {
      return _client.createStub(expectedType, mor);
   }

   /* (non-Javadoc)
    * @see com.vmware.vim.vmomi.client.Client#createStub(
    * java.lang.Class, java.lang.String)
    */
   @Override
   public <T extends ManagedObject> T createStub(Class<T> expectedType,
                                                 String serviceId) {
      return _client.createStub(expectedType, serviceId);
   }

   /* (non-Javadoc)
    * @see com.vmware.vim.vmomi.client.Client#createServiceStub(
    * java.lang.Class)
    */
   @Override
   public <T extends ManagedObject> T createServiceStub(Class<T> expectedType) {
      return _client.createServiceStub(expectedType);
   }

   /* (non-Javadoc)
    * @see com.vmware.vim.vmomi.client.Client#getBinding()
    */
   @Override
   public ProtocolBinding getBinding() {
      return _client.getBinding();
   }

   /* (non-Javadoc)
    * @see com.vmware.vim.vmomi.client.Client#shutdown()
    */
   @Override
   public void shutdown() {
      RuntimeException exceptionWhenShuttingDownClient = null;
      try {
         _client.shutdown();
      } catch (RuntimeException e) {
         exceptionWhenShuttingDownClient = e;
         throw e;
      } finally {
         String url = _client.getBinding().getEndpointUri().toString();
         try {
            _sharedHttpConfigPool.releaseHttpConfig(url);
         } catch (RuntimeException e) {
            if (exceptionWhenShuttingDownClient == null) {
               throw e;
            }
            exceptionWhenShuttingDownClient.addSuppressed(e);
         }
      }
   }
}
