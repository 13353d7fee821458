package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.VcSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The VC servers named in the configuration (webclient.properties): {@code vc.serviceUrls}, a
 * comma-separated list of service URLs (e.g. https://vc1.local/sdk), and {@code vc.serviceId},
 * the instance id of the local one.
 */
public class ConfiguredVcSource implements VcSource {
   private static final String SERVICE_URLS = "vc.serviceUrls";
   private static final String LOCAL_SERVICE_ID = "vc.serviceId";

   private final ConfigurationService _configurationService;

   public ConfiguredVcSource(ConfigurationService configurationService) {
      _configurationService = configurationService;
   }

   /**
    * @return a server info for each configured URL, in their order; none when no URL is set
    */
   @Override
   public List<ServerInfoEx> getVcs() {
      List<ServerInfoEx> vcs = new ArrayList<ServerInfoEx>();
      String urls = _configurationService.getProperty(SERVICE_URLS);
      if (StringUtil.isNullOrWhitespace(urls)) {
         return vcs;
      }
      for (String url : StringUtil.splitAndTrim(urls, ",")) {
         if (!url.isEmpty()) {
            ServerInfoEx vc = new ServerInfoEx();
            vc.serviceUrl = url;
            vcs.add(vc);
         }
      }
      return vcs;
   }

   @Override
   public String getServiceIdOfLocalVc() {
      return _configurationService.getProperty(LOCAL_SERVICE_ID);
   }
}
