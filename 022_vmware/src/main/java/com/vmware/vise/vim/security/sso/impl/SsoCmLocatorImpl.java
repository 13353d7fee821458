/*
 * Finds the SSO admin, STS and web SSO metadata endpoints through the component manager (CM)
 * service and caches the resulting server info. getSsoServerInfo first checks the volatile cached
 * record through getValidCachedData without taking a lock. On a miss it locks the instance and
 * checks again. If the cache is still invalid, it queries CM with searchSso, turns the reply into
 * an SsoServerInfo in buildSsoServerInfoFromServiceInfos, and publishes a new immutable
 * CachedData. A cache entry is keyed by the CM service URL, the CDC state and the affinitized host
 * name, and it expires after a configured interval. Each lookup's duration is logged, and a lookup
 * past 10 seconds is logged as a warning with a stack trace.
 */
package com.vmware.vise.vim.security.sso.impl;

import com.vmware.identity.cdc.CdcState;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.cdc.CdcData;
import com.vmware.vise.vim.cdc.CdcDataProvider;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.connections.SiteAffinityServerEndpointProvider;
import com.vmware.vise.vim.internal.Config;
import com.vmware.vise.vim.security.sso.SsoLocator;
import com.vmware.vise.vim.security.sso.SsoServerInfo;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default SSO locator implementation that relies on CM API.
 */
public class SsoCmLocatorImpl implements SsoLocator {
   private final ComponentManagerService _cmService;
   private final KeystoreService _ksService;
   private final Class<?> _vmodlVersion;
   /**
    * Never null after construction, because the four-argument constructor substitutes a default
    * provider when given null.
    */
   @Nonnull
   private final CdcDataProvider _cdcDataProvider;

   private static final Log _logger = LogFactory.getLog(SsoCmLocatorImpl.class);
   private static final String METADATA_PATH = "/websso/SAML2/Metadata";
   private static final String STS_PATH = "/sts/STSService";
   /**
    * In getSsoServerInfo, waiting longer than one second for the instance lock produces a warning
    * with the wait in milliseconds.
    */
   private static final long LOCK_ACQUISITION_THRESHOLD_NANOS =
         TimeUnit.SECONDS.toNanos(1);

   public SsoCmLocatorImpl(ComponentManagerService cmService,
         KeystoreService ksService) {
      this(cmService, ksService, null);
   }

   public SsoCmLocatorImpl(ComponentManagerService cmService,
         KeystoreService ksService, Class<?> vmodlVersion) {
      // Passing null as the provider makes the full constructor fall back to a
      // SiteAffinityServerEndpointProvider.
      this(cmService, ksService, vmodlVersion, null);
   }

   public SsoCmLocatorImpl(ComponentManagerService cmService,
         KeystoreService ksService, Class<?> vmodlVersion,
         @Nullable CdcDataProvider cdcDataProvider) {
      _cmService = cmService;
      _ksService = ksService;
      _vmodlVersion = vmodlVersion;
      if (cdcDataProvider == null) {
         cdcDataProvider = new SiteAffinityServerEndpointProvider(null);
      }
      _cdcDataProvider = cdcDataProvider;
   }

   @CheckForNull
   private CdcData getCdcDataNoException() {
      try {
         return _cdcDataProvider.getCdcData();
      } catch (RuntimeException e) {
         _logger.error("Failed to determine the affinitized PSC host", e);
         return null;
      }
   }

   @Override
   public SsoServerInfo getSsoServerInfo() throws Exception {
      final long startTime = System.currentTimeMillis();

      // The CM URL is read on every call, so a change of CM endpoint makes the cached entry fail
      // the URL comparison and forces a refetch.
      String cmServiceUrl = _cmService.getServiceUrl();
      CdcData cdcData = getCdcDataNoException();
      CdcState cdcState = null;
      String cdcAffinitizedDcHostName = null;
      if (cdcData != null) {
         cdcState = cdcData.getCdcState();
         cdcAffinitizedDcHostName = cdcData.getAffinitizedDcHostName();
      }

      // Lock-free fast path: on a hit, the method returns without ever entering the synchronized
      // block.
      CachedData cachedData = getValidCachedData(cmServiceUrl, cdcState,
            cdcAffinitizedDcHostName);

      if (cachedData == null) {
         // lock acquisition and timing-related logging
         final long waitStartNanos = System.nanoTime();
         // atomically read-update _cachedData
         synchronized (this) {
            // This measures only the time spent blocked on the monitor, not the time spent in the
            // CM call.
            final long lockWaitNanos = System.nanoTime() - waitStartNanos;
            if (lockWaitNanos > LOCK_ACQUISITION_THRESHOLD_NANOS) {
               _logger.warn("getSsoServerInfo(): Lock acquisition took too long: "
                     + TimeUnit.NANOSECONDS.toMillis(lockWaitNanos) + " ms");
            }

            // check whether somebody else calculated _cachedData meanwhile
            cachedData = getValidCachedData(cmServiceUrl, cdcState,
                  cdcAffinitizedDcHostName);
            // The second check stops threads that queued on the lock from each repeating the CM
            // query after the first thread has already stored a fresh entry.
            if (cachedData == null) {
               _logger.info("Fetching SSO endpoints from CM");
               // Exceptions from searchSso or from building the info propagate out of the lock and
               // leave _cachedData unchanged.
               ServiceInfo[] serviceInfos = _cmService.searchSso();
               _logger.debug("Done with the cmService invocation");

               final SsoServerInfo ssoServerInfo =
                     buildSsoServerInfoFromServiceInfos(serviceInfos);

               // The entry stores the key values read before locking, so a later call that sees
               // different CDC data or a different URL misses the cache.
               cachedData = new CachedData(cmServiceUrl, cdcState,
                     cdcAffinitizedDcHostName, ssoServerInfo);
               // The volatile write publishes the fully built immutable record to readers that use
               // the fast path.
               _cachedData = cachedData;
            }
         }
      }

      final long endTime = System.currentTimeMillis();

      // cachedData is non-null here on every path: it was either returned by the cache check or
      // freshly created.
      final SsoServerInfo ssoServerInfo = cachedData.getSsoServerInfo();
      final long timeElapsed = endTime - startTime;
      final StringBuilder msgBuilder = new StringBuilder();
      // The URL is read again here, so the logged URL can differ from the cache key if the CM URL
      // changed during the call.
      msgBuilder.append("Retrieved locations of services from CM at ")
            .append(_cmService.getServiceUrl()).append(" in ")
            .append(timeElapsed).append(" milliseconds:\n");

      if (_logger.isDebugEnabled()) {
         msgBuilder.append(ssoServerInfo.toExtendedString());
      } else {
         msgBuilder.append(ssoServerInfo.toString());
      }

      // The threshold is in milliseconds. For example, a 12000 ms lookup logs at warn level and
      // appends the current stack trace, while a 300 ms lookup logs at info level.
      if (timeElapsed > 10000) {
         String stackTrace = ExceptionUtil.getCurrentStackTrace();
         msgBuilder.append('\n').append(stackTrace);
         _logger.warn(msgBuilder.toString());
      } else {
         _logger.info(msgBuilder.toString());
      }
      return ssoServerInfo;
   }

   /**
    * Builds a {@link SsoServerInfo} object based on the provided service info
    * @param serviceInfos the service info to be used
    * @return a {@link SsoServerInfo} object built according to the parameters
    * @throws Exception in case of any processing/certificate generation error
    */
   private SsoServerInfo buildSsoServerInfoFromServiceInfos(
         ServiceInfo[] serviceInfos) throws Exception {
      // For each of the three endpoint types, the first endpoint with a non-null URL supplies the
      // primary URL and the first element of its SSL trust array. Every non-null URL of that type
      // goes into the matching set, where the HashSet collapses duplicates.
      URI ssoAdminAppUri = null;
      URI ssoStsUri = null;
      URI ssoMetadataUri = null;

      String ssoAdminAppUrl = null;
      String ssoStsUrl = null;
      String ssoMetadataUrl = null;

      String ssoAdminAppSslTrustAnchorSlice1 = null;
      String ssoStsSslTrustAnchorSlice1 = null;
      String ssoMetadataSslTrustAnchorSlice1 = null;

      Set<String> allAdminAppUrls = new HashSet<String>();
      Set<String> allStsUrls = new HashSet<String>();
      Set<String> allMetadataUrls = new HashSet<String>();

      for (ServiceInfo serviceInfo : serviceInfos) {
         ServiceEndPoint[] serviceEndPoints = serviceInfo.getServiceEndPoints();
         // Services with a null or empty endpoint array contribute nothing.
         if (serviceEndPoints == null || serviceEndPoints.length == 0) {
            continue;
         }

         for (ServiceEndPoint serviceEndPoint : serviceEndPoints) {
            switch (serviceEndPoint.getEndPointType().getTypeId()) {
               case "com.vmware.cis.cs.identity.admin":
                  URI uri = serviceEndPoint.getUrl();
                  if (uri == null) {
                     // This continue applies to the inner endpoint loop, so an endpoint without a
                     // URL is skipped entirely and is not added to the set either.
                     continue;
                  }
                  String stringUri = uri.toString();
                  if (ssoAdminAppUri == null) {
                     ssoAdminAppUri = uri;
                     ssoAdminAppUrl = stringUri;
                     ssoAdminAppSslTrustAnchorSlice1 =
                           serviceEndPoint.getSslTrust()[0];
                  }
                  allAdminAppUrls.add(stringUri);
                  break;
               case "com.vmware.cis.cs.identity.sso":
                  uri = serviceEndPoint.getUrl();
                  if (uri == null) {
                     continue;
                  }
                  stringUri = uri.toString();
                  if (ssoStsUri == null) {
                     ssoStsUri = uri;
                     ssoStsUrl = stringUri;
                     ssoStsSslTrustAnchorSlice1 =
                           serviceEndPoint.getSslTrust()[0];
                  }
                  allStsUrls.add(stringUri);
                  break;
               case "com.vmware.cis.cs.identity.websso":
                  uri = serviceEndPoint.getUrl();
                  if (uri == null) {
                     continue;
                  }
                  stringUri = uri.toString();
                  if (ssoMetadataUri == null) {
                     ssoMetadataUri = uri;
                     ssoMetadataUrl = stringUri;
                     ssoMetadataSslTrustAnchorSlice1 =
                           serviceEndPoint.getSslTrust()[0];
                  }
                  allMetadataUrls.add(stringUri);
                  break;
               default:
                  //Ignore other type of end-points
                  break;
            }
         }
      }

      if (ssoMetadataUrl == null && ssoStsUrl != null) {
         // if no metadata endpoint was found, we'll extrapolate the
         // metadata url based on the STS url
         ssoMetadataUrl = ssoStsUrl.toString().replace(STS_PATH, METADATA_PATH);
         // URI.create throws IllegalArgumentException if the rewritten string is not a valid URI.
         ssoMetadataUri = URI.create(ssoMetadataUrl);
         // fall back on the STS trust anchor
         ssoMetadataSslTrustAnchorSlice1 = ssoStsSslTrustAnchorSlice1;
      }

      X509Certificate ssoAdminSslCertificate = null;
      X509Certificate ssoStsSslCertificate = null;
      X509Certificate ssoMetadataSslCertificate = null;

      // Certificate generation failures propagate to the caller as exceptions, so no cache entry
      // is stored.
      if (ssoStsSslTrustAnchorSlice1 != null) {
         ssoStsSslCertificate = (X509Certificate) CertificateUtil
               .generateCertificate(ssoStsSslTrustAnchorSlice1);
      }

      if (ssoAdminAppSslTrustAnchorSlice1 != null) {
         // optimize the case when the admin and STS use the same cert
         if (ssoAdminAppSslTrustAnchorSlice1
               .equals(ssoStsSslTrustAnchorSlice1)) {
            ssoAdminSslCertificate = ssoStsSslCertificate;
         } else {
            ssoAdminSslCertificate =
                  (X509Certificate) CertificateUtil.generateCertificate(
                        ssoAdminAppSslTrustAnchorSlice1);
         }
      }

      if (ssoMetadataSslTrustAnchorSlice1 != null) {
         // cert optimization
         if (ssoMetadataSslTrustAnchorSlice1
               .equals(ssoStsSslTrustAnchorSlice1)) {
            ssoMetadataSslCertificate = ssoStsSslCertificate;
         } else if (ssoMetadataSslTrustAnchorSlice1
               .equals(ssoAdminAppSslTrustAnchorSlice1)) {
            ssoMetadataSslCertificate = ssoAdminSslCertificate;
         } else {
            ssoMetadataSslCertificate =
                  (X509Certificate) CertificateUtil.generateCertificate(
                        ssoMetadataSslTrustAnchorSlice1);
         }
      }

      // construct the SsoServerInfo
      SsoServerInfo.Builder builder = new SsoServerInfo.Builder();
      // The keystore comes from the keystore service, not from the certificates decoded here. The
      // STS certificate also serves as the general sslCertificate.
      builder.keyStore = _ksService.getKeyStore();
      builder.sslCertificate = ssoStsSslCertificate;
      builder.vmodlVersion = _vmodlVersion;
      builder.adminAppUrl = ssoAdminAppUrl;
      builder.adminAppSslCertificate = ssoAdminSslCertificate;
      // An empty set becomes null, so callers see null rather than an empty collection when no URL
      // of that type was found.
      builder.allAdminAppUrls = allAdminAppUrls.isEmpty() ? null : allAdminAppUrls;
      builder.stsUrl = ssoStsUrl;
      builder.allStsUrls = allStsUrls.isEmpty() ? null : allStsUrls;
      builder.metadataUrl = ssoMetadataUrl;
      builder.metadataSslCertificate = ssoMetadataSslCertificate;
      builder.allMetadataUrls = allMetadataUrls.isEmpty() ? null : allMetadataUrls;
      return builder.getInstance();
   }

   /**
    * Returns the internally held cached data, if it is valid (i.e. it matches
    * the parameters and it is not expired) or null otherwise
    *
    * @return the cached data or null
    */
   @CheckForNull
   private CachedData getValidCachedData(String cmServiceUrl,
         CdcState cdcState, String cdcHostName) {
      // The volatile field is read once into a local, so every check below examines the same
      // record even if another thread replaces it.
      CachedData cachedData = _cachedData;
      if (cachedData == null) {
         return null;
      }
      long now = System.nanoTime();
      // Subtracting System.nanoTime values stays correct across counter wraparound. Entries at or
      // beyond the configured interval are treated as absent.
      long age = now - cachedData.getCreatedOnNanos();
      boolean refresh = age >= Config.SSO_CACHE_REFRESH_INTERVAL_IN_NANOS;
      if (refresh) {
         return null;
      }
      String cachedUrl = cachedData.getCmServiceUrl();
      // A null cached URL never matches, not even a null current URL, so such an entry always
      // triggers a refetch.
      boolean serviceUrlsMatch = (cachedUrl != null) ? cachedUrl.equals(
            cmServiceUrl) : false;
      if (!serviceUrlsMatch) {
         return null;
      }

      // CDC states are compared by reference.
      if (cdcState != cachedData.getCdcState()) {
         return null;
      }

      String cachedData_cdcHostName = cachedData.getCdcHostName();
      // Host names are compared null-safely, so two nulls count as a match.
      boolean affinitizedHostsMatch = (cdcHostName != null) ? cdcHostName
            .equals(cachedData_cdcHostName) : cachedData_cdcHostName == null;
      if (!affinitizedHostsMatch) {
         return null;
      }

      return cachedData;
   }

   /**
    * Used to store an {@link SsoServerInfo} along with other information, in
    * just one field and thus ensure the atomicity of value updates
    */
   @Immutable
   private class CachedData {
      private final String _cmServiceUrl;
      private final CdcState _cdcState;
      private final String _cdcHostName;
      private final SsoServerInfo _ssoServerInfo;
      private final long _createdOnNanos;

      public CachedData(String cmServiceUrl, CdcState cdcState,
            String cdcHostName, SsoServerInfo ssoServerInfo) {
         super();
         this._cmServiceUrl = cmServiceUrl;
         this._cdcState = cdcState;
         this._cdcHostName = cdcHostName;
         this._ssoServerInfo = ssoServerInfo;
         // The timestamp is taken when the entry is created, after the CM query has finished, so
         // the refresh interval counts from when the data was stored.
         this._createdOnNanos = System.nanoTime();
      }

      public String getCmServiceUrl() {
         return _cmServiceUrl;
      }

      public CdcState getCdcState() {
         return _cdcState;
      }

      public String getCdcHostName() {
         return _cdcHostName;
      }

      public SsoServerInfo getSsoServerInfo() {
         return _ssoServerInfo;
      }

      public long getCreatedOnNanos() {
         return _createdOnNanos;
      }
   }

   // internally held data cache. Use #getValidCachedData() to access it safely.
   private volatile CachedData _cachedData;
}
