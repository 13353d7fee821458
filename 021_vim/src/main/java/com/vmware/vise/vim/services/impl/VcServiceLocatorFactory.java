package com.vmware.vise.vim.services.impl;

import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vise.vim.services.ServiceLocatorFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for the ServiceLocatorFactory which constructs service locator
 * for VC using information from SSO and Component Manager.
 */
public class VcServiceLocatorFactory implements ServiceLocatorFactory {

   private static final Log _logger = LogFactory
         .getLog(VcServiceLocatorFactory.class);

   private static final String UPN_SEPARATOR = "@";

   private final SsoService _ssoService;
   private final ComponentManagerService _cmService;

   public VcServiceLocatorFactory(SsoService ssoService,
         ComponentManagerService cmService) {
      _ssoService = ssoService;
      _cmService = cmService;
   }


   /**
    * Returns null when the endpoint for serviceId cannot be resolved or the SAML credential could
    * not be built (including a failed delegation), so callers must check for null.
    */
   @Override
   public ServiceLocator newServiceLocator(String serviceId,
         SamlToken token, String delegeeServiceId) {

      // build a SAML credential, delegating the token if a delegee is given
      ServiceLocator.Credential credential = createSamlCredential(token, delegeeServiceId);

      // now create a VC service locator with the resolved service end point.
      ServiceLocator vcLocator = createVcServiceLocatorWithCredential(serviceId, credential);

      return vcLocator;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.vise.vim.services.ServiceLocatorFactory#newServiceLocator
    * (java.lang.String, com.vmware.vim.binding.vim.ServiceLocator.NamePassword)
    */
   @Override
   public ServiceLocator newServiceLocator(String serviceId,
         ServiceLocator.NamePassword credential) {
      // The name/password credential is passed through unchanged; the result is null when the
      // endpoint for serviceId cannot be resolved.
      ServiceLocator vcLocator = createVcServiceLocatorWithCredential(
            serviceId, credential);

      return vcLocator;
   }

   /**
    * A null delegeeServiceId means the token is used as-is. Otherwise the token is delegated to
    * the owner of the delegee service. A Component Manager or SSO failure is only logged and
    * yields null, which later turns into a null locator.
    */
   private final ServiceLocator.Credential createSamlCredential(SamlToken token,
         String delegeeServiceId) {
      ServiceLocator.SAMLCredential credential = null;

      // check if we need to delegate the given SamlToken
      if (delegeeServiceId == null) {
         // no delegation required for the name. Just use the given token
         credential = new ServiceLocator.SAMLCredential(token.toXml());
         return credential;
      }

      try {
         // get the delegee service info. The name of the delegee will be taken
         // from the service info.
         ServiceInfo vcInfo = _cmService.getService(delegeeServiceId);
         // The owner id is a UPN, and only its user part is the delegate name, e.g. "owner@domain"
         // gives "owner".
         String delegateName = extractUsernameFromUpn(vcInfo.getOwnerId());

         // Now delegate with the new user name.
         SamlToken delegatedToken = SsoUtil.getDelegatedToken(_ssoService,
               token, delegateName, true);
         credential = new ServiceLocator.SAMLCredential(delegatedToken.toXml());
      } catch (ComponentManagerFault cmFault) {
         _logger.error("Error, while retrieving delegee service from CM: "
               + cmFault.getMessage(), cmFault);
      } catch (SsoServiceException ssoException) {
         _logger.error(
               "Error, while delegating token: " + ssoException.getMessage(),
               ssoException);
      }

      return credential;

   }

   /*
    * Create a service locator for the VC with the given server Guid.
    *
    */
   private final static ServiceLocator createVcServiceLocatorWithCredential(
         String serverGuid, ServiceLocator.Credential credential) {
      // getting the ServiceEndpoint for the VC service using the given service
      // Id
      ServiceDirectory.ServiceEndpoint serviceEndpoint = VcServiceUtil
            .getServiceEndpoint(serverGuid);
      // Both parts are required; a null credential from a failed delegation ends here.
      if (serviceEndpoint != null && credential != null) {
         // now create a VC service locator with the resolved service end point.
         ServiceLocator vcLocator = new ServiceLocator(
               serviceEndpoint.instanceUuid, serviceEndpoint.url, credential,
               serviceEndpoint.sslThumbprint);

         return vcLocator;
      }

      // if the ServiceEndpoint cannot be resolved or there is no credential, return null
      return null;
   }

   /*
    * Extract the name of the user (without the domain part) from a UPN-style
    * string.
    */
   private final static String extractUsernameFromUpn(String ownerId) {
      // A null owner id is passed on as a null delegate name.
      if (ownerId == null) {
         return null;
      }

      return Utils.getStringBeforeSubStr(ownerId, UPN_SEPARATOR);
   }
}
