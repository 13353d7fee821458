/*
 * Finds the SSO admin and STS endpoints through a lookup service and keeps the built server info
 * in a field. getSsoServerInfo rebuilds that info when none is stored or when
 * LookupServiceUpdateTracker reports that the lookup service URL has changed.
 * getSsoServerInfoFromLS searches by service type and accepts a result only when exactly one
 * service matches, taking its first endpoint. It derives the SSL certificate and a single-entry
 * keystore from the admin service's trust anchor.
 */
package com.vmware.vise.vim.security.sso.impl;

import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.security.sso.SsoLocator;
import com.vmware.vise.vim.security.sso.SsoServerInfo;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default SSO locator implementation
 */
public class SsoLocatorImpl implements SsoLocator {

   private LookupService _lookupService;
   private LookupServiceUpdateTracker _updateTracker;
   private SsoServerInfo _ssoServerInfo;

   private Service _ssoAdminService;
   private Service _ssoStsService;

   private Class<?> _vmodlVersion;

   private static final Log _logger = LogFactory
         .getLog(SsoLocatorImpl.class);

   public SsoLocatorImpl(LookupService lookupService) {
      _lookupService = lookupService;
      _updateTracker = new LookupServiceUpdateTracker(_lookupService);
   }

   public SsoLocatorImpl(LookupService lookupService, Class<?> vmodlVersion) {
      this(lookupService);
      _vmodlVersion = vmodlVersion;
   }

   @Override
   public SsoServerInfo getSsoServerInfo() throws Exception {
      // Because of short-circuit evaluation, the tracker is not consulted while no info is stored.
      // isUpdateRequired also records the new URL, so it reports a given change only once.
      if (_ssoServerInfo == null || _updateTracker.isUpdateRequired()) {
         _ssoServerInfo = getSsoServerInfoFromLS();
      }

      return _ssoServerInfo;
   }

   // Retrieves the sso related url information from the LookupService and
   // sets the sso related fields
   private SsoServerInfo getSsoServerInfoFromLS() throws Exception {
      SsoServerInfo.Builder builder = new SsoServerInfo.Builder();

      // create SearchCriteria for admin app
      SearchCriteria searchCriteria = new SearchCriteria();
      searchCriteria.serviceType = new URI("urn:sso:admin");
      Service[] services = _lookupService.find(searchCriteria);
      // Zero or several matches leave adminAppUrl unset, and _ssoAdminService keeps its previous
      // value, which is null on the first call.
      if (services != null && services.length == 1) {
         _ssoAdminService = services[0];
         builder.adminAppUrl = _ssoAdminService.endpoints[0].url.toString();
      }

      // generate and store the SSL certificate
      X509Certificate certificate = getSslCertificate(_ssoAdminService);
      builder.sslCertificate = certificate;
      builder.keyStore = getKeyStore(certificate);

      // create SearchCriteria for Sts
      searchCriteria = new SearchCriteria();
      searchCriteria.serviceType = new URI("urn:sso:sts");
      services = _lookupService.find(searchCriteria);
      // A missing or ambiguous STS match only leaves stsUrl null; it does not raise an error.
      if (services != null && services.length == 1) {
         _ssoStsService = services[0];
         builder.stsUrl = _ssoStsService.endpoints[0].url.toString();
      }
      builder.vmodlVersion = _vmodlVersion;

      return builder.getInstance();
   }

   // Get the SSL certificate for the service's first endpoint
   private static X509Certificate getSslCertificate(Service service)
   {
      X509Certificate certificate = null;
      try {
         // Any failure, including a null service or an empty endpoint array, is logged and
         // rethrown wrapped in IllegalStateException.
         certificate = (X509Certificate) CertificateUtil
               .generateCertificate(service.endpoints[0].sslTrustAnchor);
      } catch (Exception e) {
         _logger.error(
               "Error getting the certificate for service: "
                     + (service != null ? service.serviceName : null), e);
         throw new IllegalStateException(e);
      }
      return certificate;
   }

   // Create certificate keystore
   private static KeyStore getKeyStore(X509Certificate ssoCertificate)
   {
      KeyStore keyStore;
      try {
         keyStore = KeyStore.getInstance("JKS");
         // Loading with a null stream initializes an empty in-memory keystore, which must happen
         // before setEntry. The store holds the single alias "SslTrustAnchor".
         keyStore.load(null);
         KeyStore.TrustedCertificateEntry trustAnchorEntry =
               new KeyStore.TrustedCertificateEntry(ssoCertificate);
         keyStore.setEntry("SslTrustAnchor", trustAnchorEntry, null);
      } catch (Exception e) {
         _logger.error("Error when creating SSO certificate keystore.", e);
         throw new IllegalStateException(e);
      }
      return keyStore;
   }

   /**
    * Utility class for storing Lookup Service updates and determining when they
    * occur
    */
   private static class LookupServiceUpdateTracker {
      private final LookupService _lookupService;

      private String _serviceUrl;

      public LookupServiceUpdateTracker(LookupService lookupService) {
         _lookupService = lookupService;
         try {
            _serviceUrl = _lookupService.getServiceUrl();
         }catch(Exception ex) {
            // If reading the URL fails, _serviceUrl stays null, so the first isUpdateRequired call
            // returns true.
            _logger.info("No lookup service configured for the client.");
         }
      }

      public boolean isUpdateRequired() {
         String newLookupServiceUrl = _lookupService.getServiceUrl();
         // Example: with "a" stored, a current URL of "b" returns true and stores "b", and the
         // next call with "b" returns false. If the stored URL is null or empty, every call
         // returns true.
         if (StringUtil.isNullOrEmpty(_serviceUrl)
               || !_serviceUrl.equals(newLookupServiceUrl)) {
            _serviceUrl = newLookupServiceUrl;
            return true;
         }
         return false;
      }
   }
}
