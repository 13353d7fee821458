package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.VcSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The VC server named in the configuration (webclient.properties), the one users log in to:
 * {@code vc.url}, its service URL (e.g. https://vc1.local/sdk), and {@code vc.serviceId}, its
 * instance id.
 */
public class ConfiguredVcSource implements VcSource {
   private static final String SERVICE_URL = "vc.url";
   private static final String LOCAL_SERVICE_ID = "vc.serviceId";

   private final ConfigurationService _configurationService;

   public ConfiguredVcSource(ConfigurationService configurationService) {
      _configurationService = configurationService;
   }

   /**
    * @return the configured VC; none when no URL is set
    */
   @Override
   public List<ServerInfoEx> getVcs() {
      List<ServerInfoEx> vcs = new ArrayList<ServerInfoEx>();
      String url = _configurationService.getProperty(SERVICE_URL);
      if (!StringUtil.isNullOrWhitespace(url)) {
         ServerInfoEx vc = new ServerInfoEx();
         vc.serviceUrl = url.trim();
         vcs.add(vc);
      }
      return vcs;
   }

   @Override
   public String getServiceIdOfLocalVc() {
      return _configurationService.getProperty(LOCAL_SERVICE_ID);
   }
}
