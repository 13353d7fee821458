package com.vmware.vise.vim.connections;

import java.net.URI;

import com.vmware.af.VmAfClient;
import com.vmware.identity.cdc.CdcState;
import com.vmware.vim.vmomi.client.http.ServerEndpointProvider;
import com.vmware.vise.vim.cdc.CdcData;
import com.vmware.vise.vim.cdc.CdcDataProvider;

/**
 * The endpoint of a service on the platform services, with this machine's affinity to a domain
 * controller. Affinity is not switched on here: the state is disabled and the domain controller
 * the one the domain service names.
 */
public class SiteAffinityServerEndpointProvider implements ServerEndpointProvider, CdcDataProvider {
   private final URI _serviceUri;

   /**
    * @param serviceUri the endpoint of the service; may be null when only the affinity is read.
    */
   public SiteAffinityServerEndpointProvider(URI serviceUri) {
      _serviceUri = serviceUri;
   }

   @Override
   public URI getServerEndpoint() {
      return _serviceUri;
   }

   @Override
   public CdcData getCdcData() {
      return new CdcData(CdcState.CDC_STATE_DISABLED,
            new VmAfClient("localhost").getDomainController());
   }
}
