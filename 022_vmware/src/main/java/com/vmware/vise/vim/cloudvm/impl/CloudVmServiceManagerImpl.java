package com.vmware.vise.vim.cloudvm.impl;

import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.cloudvm.CloudVmService;
import com.vmware.vise.vim.cloudvm.CloudVmServiceManager;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcClient;
import com.vmware.vise.vim.security.sso.SsoService;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches one CloudVmService per session and appliance URL, built on first use with the SSO service
 * and keystore passed to the constructor.
 */
public class CloudVmServiceManagerImpl implements CloudVmServiceManager {
   private static final Log _logger = LogFactory.getLog(CloudVmServiceManagerImpl.class);

   private final KeystoreService _ksService;
   private final SsoService _ssoService;

   /**
    * Constructor
    * @param ssoService needed by the apimgr to authenticate
    * @param ksService needed for the ssl settings
    */
   public CloudVmServiceManagerImpl(final SsoService ssoService,
         final KeystoreService ksService) {
      _ssoService = ssoService;
      _ksService = ksService;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.vim.cloudvm.CloudVmServiceManager#getService(java.net.URL)
    */
   @Override
   public CloudVmService getService(final URL url) {
      // The key includes the full URL, so each appliance endpoint gets its own cached service
      // within a session.
      String sessionKey = getSessionKey(url);
      CloudVmService appliance = (CloudVmService) SessionUtil.getData(sessionKey);
      if (appliance != null) {
         return appliance;
      }

      CloudVmService ret;
      try {
         XmlRpcClient xmlRpcClient = createXmlRpcClient(url);
         ret = new CloudVmService(xmlRpcClient);
      } catch (Exception ex) {
         // Any failure is logged and rethrown unchecked, so nothing is cached and the caller gets
         // no partly built service.
         _logger.error(ex);
         throw new RuntimeException(ex);
      }

      // ret is returned whatever the session ends up holding, so concurrent first calls can each
      // get their own instance.
      SessionUtil.setDataIfAbsent(sessionKey, ret);
      return ret;
   }

   /**
    * Creates the XmlRpcClient used by the CloudVmService
    * @param url endpoint where the XmlRpcServer is located
    * @return XmlRpcClient instance used by the CloudVmService to communicate with the vm
    * @throws MalformedURLException in case the provided url is invalid
    */
   private XmlRpcClient createXmlRpcClient(final URL url) throws MalformedURLException {
      // trustAll is false, so server certificates must verify against the keystore.
      return new CloudVmXmlRpcClient(_ssoService, _ksService.getKeyStore(), url, false);
   }

   /**
    * Constructs the session key used for storing the XmlRpcClient instances in the session
    * @param url the url to the XmlRpcServer
    * @return String containing the session key
    */
   private static String getSessionKey(final URL url) {
      return "applmgmt-" + url;
   }
}
