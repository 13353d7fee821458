/*
 * Builds a QueryService over the data providers gathered for one client and pairs it with the
 * connection that must be closed afterwards. getConnection first builds the VMOMI and vAPI
 * provider configurations and passes them to the vCenter providers and the factory-made providers.
 * It then opens a composite connection with a session token source. Next it pools that
 * connection's providers with the registered lookup providers, each wrapped by the profiler, and
 * with the factory providers. The returned QueryServiceConnection holds the composite connection,
 * so closing it closes that connection.
 */
package com.vmware.vise.data.adapters.core;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.internal.adapters.lookup.ServiceLocator;
import com.vmware.cis.data.internal.adapters.util.vapi.VapiProtocolConnectionFactory;
import com.vmware.cis.data.internal.adapters.vapi.VapiDataProviderConfig;
import com.vmware.cis.data.internal.adapters.vcenter.VcenterDataProviderFactoryDataProviders;
import com.vmware.cis.data.internal.adapters.vcenter.VcenterDataProviders;
import com.vmware.cis.data.internal.adapters.vmomi.VmomiDataProviderConfig;
import com.vmware.cis.data.internal.adapters.vmomi.impl.HttpConfigurationFactory;
import com.vmware.cis.data.internal.adapters.vmomi.util.VmomiVersion;
import com.vmware.cis.data.internal.provider.CompositeDataProviderConnection;
import com.vmware.cis.data.internal.provider.profiler.DataProviderProfilerFactory;
import com.vmware.cis.data.provider.DataProvider;
import com.vmware.cis.data.provider.registry.DataProviderLookup;
import com.vmware.cis.data.provider.registry.QueryModelLookup;
import com.vmware.cis.data.provider.registry.VcenterDataProviderFactoryLookup;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vapi.ResourceModelTypeProvider;
import com.vmware.vise.vim.security.sso.SsoService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Factory for QueryService instances and their associated {@link QueryServiceConnection} instances.
 */
final class QueryServiceConnectionFactory {
   
   /**
    * One executor is shared by the vCenter providers, the factory providers and the query service.
    * providerOperationThreshold likewise governs the vCenter providers, the factory providers and
    * the profiler wrapped around each lookup provider.
    */
   static QueryServiceConnection getConnection(
         ServiceLocator serviceLocator, 
         ExecutorService executor,
         ResourceModelTypeProvider resourceModelTypeProvider,
         HttpConfigurationFactory httpConfigurationFactory,
         VapiProtocolConnectionFactory vapiConnectionFactory,
         DataProviderLookup dataProviderLookup,
         VcenterDataProviderFactoryLookup vcenterDataProviderFactoryLookup,
         QueryModelLookup queryModelLookup,
         SsoService ssoService,
         VmomiVersion vmomiVersion,
         String clientId,
         long providerLoginThreshold,
         long providerOperationThreshold) {
      
      VmodlContext vmodlCtx = VmodlContextLoader.getContext();
      // The registry is looked up by clientId, so the VMOMI authenticator factory below is built
      // from this client's linked vCenter group.
      LinkedVcGroupRegistry linkedVcGroupRegistry = VimSessionUtil.getLinkedVcGroupRegistryByClientId(clientId);
      VmomiDataProviderConfig vmomiDataProviderConfig =
            VmomiDataProviderConfig.Builder
                  .create()
                  .withVmodlContext(vmodlCtx)
                  .withHttpConfigurationFactory(httpConfigurationFactory)
                  .withAuthenticatorFactory(new LinkedVcGroupRegistryBasedVmomiAuthenticatorFactory(linkedVcGroupRegistry))
                  .withVmomiVersion(vmomiVersion)
                  .build();

      VapiDataProviderConfig vapiDataProviderConfig =
            VapiDataProviderConfig.Builder
                  .create()
                  .withPropertyValueConverter(new ViseVapiPropertyValueConverter(resourceModelTypeProvider))
                  .withVapiConnectionFactory(vapiConnectionFactory)
                  .build();

      VcenterDataProviders dataProviders = 
            VcenterDataProviders.fromLocator(serviceLocator)
                  .withVmomiDataProviderConfig(vmomiDataProviderConfig)
                  .withVapiDataProviderConfig(vapiDataProviderConfig)
                  .withProviderLoginThreshold(providerLoginThreshold)
                  .withProviderOperationThreshold(providerOperationThreshold)
                  .withExecutor(executor)
                  .build();
      
      // Reuses the same VMOMI configuration, so both provider sets share the VMODL context, HTTP
      // settings, authenticator factory and VMOMI version.
      VcenterDataProviderFactoryDataProviders factoryProviders = new VcenterDataProviderFactoryDataProviders(
            vcenterDataProviderFactoryLookup.get(),
            serviceLocator, 
            vmomiDataProviderConfig, 
            executor, 
            providerOperationThreshold);
      
      // Tokens come from the SSO service for this clientId. If connect throws, no QueryService is
      // built and nothing is returned to close.
      SessionTokenSource tokenSource = new SessionTokenSource(ssoService, clientId);
      CompositeDataProviderConnection connection =
            CompositeDataProviderConnection.connect(dataProviders
                  .getProviderConnectors(), tokenSource);

      // The pooled list holds the connected vCenter providers first, then the profiled lookup
      // providers, then the factory providers.
      List<DataProvider> allProviders = new ArrayList<>();
      allProviders.addAll(connection.getDataProviders());
      allProviders.addAll(profileProviders(dataProviderLookup.getProviders(), providerOperationThreshold));
      allProviders.addAll(factoryProviders.get());

      // Extended query models registered in the lookup are added to the service together with the
      // pooled providers.
      QueryService qs =
            QueryService.Builder.forProviders(allProviders).withExecutor(executor)
               .withExtendedModels(queryModelLookup.getRegisteredQueryModels()).build();

      // Only the composite connection is handed over, so close() on the result closes that
      // connection and nothing else, such as the executor.
      return new QueryServiceConnection(qs, connection);
   }

   /**
    * Wraps each provider with the profiler at thresholdMs and keeps the input order. An empty
    * collection yields an empty list.
    */
   private static List<DataProvider> profileProviders(Collection<DataProvider> providers, long thresholdMs) {
      List<DataProvider> profiledProviders = new ArrayList<>(providers.size());
      for(DataProvider dp: providers){
         profiledProviders.add(DataProviderProfilerFactory.profileProvider(dp, thresholdMs));
      }
      return profiledProviders;
   }
}
