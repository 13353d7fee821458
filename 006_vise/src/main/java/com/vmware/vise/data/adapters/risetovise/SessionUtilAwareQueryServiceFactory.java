/*
 * Hands out DS 2.0 query services whose provider finds, on every query, the data provider bound to
 * the HTTP session of the calling request. The first query in a session wires a provider chain
 * over the vISE DataService and stores a memoized supplier for it in the session data under a
 * fixed key. Later queries in that session reuse the same chain. sessionStarted does nothing, so
 * wiring happens lazily at the first query. When a session ends, the listener callback removes the
 * stored supplier and logs whether one had been bound.
 */
package com.vmware.vise.data.adapters.risetovise;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.internal.provider.property.PropertyProviders;
import com.vmware.cis.data.provider.DataProvider;
import com.vmware.cis.data.provider.registry.PropertyProviderLookup;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.data.adapters.common.DataAdapterConfiguration;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link QueryServiceFactory} that returns a new instance of DS 2.0 for each
 * HTTP session. This class invokes the {@link SessionUtil} API to interact with
 * HTTP requests to create the DS 2.0 instance and associate it with the
 * corresponding session. For more details see {@link SessionUtil} and
 * {@link QueryService}
 */
public final class SessionUtilAwareQueryServiceFactory implements QueryServiceFactory, UserSessionListener {
   /**
    * Shared by every per-session chain this factory wires; each session gets its own chain but
    * built from these same instances.
    */
   private final DataService _viseDataService;
   private final ObjectReferenceService _referenceService;
   private final ExecutorService _executor;
   private final DataAdapterConfiguration _dataAdapterConfiguration;
   private final PropertyProviderLookup _propertyProviderLookup;

   private static final Logger _logger = LoggerFactory.getLogger(SessionUtilAwareQueryServiceFactory.class);
   /**
    * Key for the session-bound supplier; getDataProviderForCurrentSession stores under it and
    * sessionEnded removes it, so both must use the same constant.
    */
   private static final String SESSION_KEY_DS2 = "SESSION_KEY_DS2";

   public SessionUtilAwareQueryServiceFactory(DataService viseDataService,
                                              ObjectReferenceService referenceService,
                                              ExecutorService executor,
                                              DataAdapterConfiguration dataAdapterConfiguration,
                                              PropertyProviderLookup propertyProviderLookup) {
      // Validate.notNull throws IllegalArgumentException, so a missing dependency fails at
      // construction rather than at the first query.
      Validate.notNull(viseDataService);
      Validate.notNull(referenceService);
      Validate.notNull(executor);
      Validate.notNull(dataAdapterConfiguration);
      Validate.notNull(propertyProviderLookup);
      _viseDataService = viseDataService;
      _referenceService = referenceService;
      _executor = executor;
      _dataAdapterConfiguration = dataAdapterConfiguration;
      _propertyProviderLookup = propertyProviderLookup;
   }

   @Override
   public QueryService getQueryService() {
      // The built service is not tied to a session at this point; the session is resolved per
      // query inside SessionAwareDataProvider, so one QueryService instance can serve requests
      // from different sessions.
      return QueryService.Builder.forProvider(new SessionAwareDataProvider()).build();
   }

   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale) {
   }

   @Override
   public void sessionEnded(HttpSessionEvent event) {
      // A null event or a null session leaves nothing to clean up, so the callback returns without
      // logging.
      if (event == null) {
         return;
      }

      HttpSession httpSession = event.getSession();
      if (httpSession == null) {
         return;
      }

      // A non-null removal result means a supplier had been bound by an earlier query. The
      // session's identity hash in hex and the hashed client id identify the session in the log.
      if (SessionUtil.removeData(SESSION_KEY_DS2, httpSession) != null) {
         _logger.info(
            "Clean up DS 2.0 for ended session: 0x{} clientId: {}",
            Integer.toHexString(System.identityHashCode(httpSession)),
            SessionUtil.getHashedClientId(httpSession));
      } else {
         _logger.info(
            "No DS 2.0 found for ended session: 0x{} clientId: {}",
            Integer.toHexString(System.identityHashCode(httpSession)),
            SessionUtil.getHashedClientId(httpSession));
      }
   }

   /********** Helpers **********/

   private DataProvider getDataProviderForCurrentSession() {
      // The session and client id are read from the calling request; createDataProvider asserts
      // both are non-null.
      final HttpSession session = SessionUtil.getHttpSession();
      final String clientId = SessionUtil.getClientId(session);

      // Memoizing makes the chain be built at most once per supplier, and only on the first get,
      // so a supplier that is not stored never builds a chain.
      Supplier<DataProvider> provider = Suppliers.memoize(new Supplier<DataProvider>() {
         @Override
         public DataProvider get() {
            return createDataProvider(session, clientId);
         }
      });

      // Reuse the supplier already bound to the session, if any.
      Supplier<DataProvider> existingProvider =
         (Supplier<DataProvider>) SessionUtil.setDataIfAbsent(SESSION_KEY_DS2, provider, clientId);
      // setDataIfAbsent returns the value already bound, if any; using it keeps every query of a
      // session on one chain. A null return means the new supplier was stored.
      if (existingProvider != null) {
         provider = existingProvider;
      }
      // Example: the first query binds supplier A, and A.get() wires the chain. The second query's
      // supplier B is dropped, and A.get() returns the cached chain.
      return provider.get();
   }

   private DataProvider createDataProvider(HttpSession session, String clientId) {
      assert session != null;
      assert clientId != null;

      _logger.info("Wire DS 2.0 for session: 0x{} clientId: {}",
         Integer.toHexString(System.identityHashCode(session)),
         SessionUtil.getHashedClientId(clientId));

      // Wrapping order: names are rewritten to DS 2.0 format first, then qualified, then handed to
      // the bean property providers. These run with the shared executor and the configured
      // operation threshold over the DataService adapter.
      return new ViseDsPropertyFormatToleratingDataProvider(
         new PropertyQualifyingDataProvider(
            PropertyProviders.forBeans(_propertyProviderLookup.get(),
            new ViseDsBasedDataProvider(_viseDataService, _referenceService),
            _executor,
            _dataAdapterConfiguration.getRiseAdapterOperationThreshold())));
   }

   /********** Inner classes **********/

   /**
    * Lazily connects to the {@link DataProvider} bound to the current session.
    */
   private final class SessionAwareDataProvider implements DataProvider {
      @Override
      public ResultSet executeQuery(Query query) {
         assert query != null;

         // The session lookup runs on every call, so the provider follows whichever session issued
         // the query.
         return getDataProviderForCurrentSession().executeQuery(query);
      }

      @Override
      public QuerySchema getSchema() {
         throw new UnsupportedOperationException("Not implemented");
      }
   }
}
