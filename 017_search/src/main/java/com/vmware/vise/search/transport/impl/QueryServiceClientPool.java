/*
 * Hands out one shared, logged-in query Client per VcService, creating it lazily and disposing of
 * it on request or at shutdown. Concurrent getClient calls for the same service share one Future
 * kept in a ConcurrentMap: the thread that inserts it runs the creation, and the others wait on
 * it. Creation resolves the inventory service endpoint and login data, takes an HTTP configuration
 * from the shared pool, and logs in by SAML token. A certificate failure causes one retry with a
 * refreshed thumbprint, and other login failures become HostConnectException or
 * AuthenticationException. closeClient and shutdown remove a map entry only if it still holds the
 * expected Future, so a Client is logged out, closed and its HTTP configuration released once.
 */
package com.vmware.vise.search.transport.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.ol.client.ObjectServiceLocator;
import com.vmware.vim.binding.dataservice.ServiceInformation;
import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.dataservice.accesscontrol.internal.AuthorizationServiceInternal;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.QueryAuthenticationManager;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.exception.NotImplementedException;
import com.vmware.vim.query.client.exception.ServiceUnavailableException;
import com.vmware.vim.query.client.impl.ClientFactoryImpl;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vise.search.LoginMethod;
import com.vmware.vise.search.LoginSpec;
import com.vmware.vise.search.auth.AuthData;
import com.vmware.vise.search.auth.internal.AuthDataRegistryLocator;
import com.vmware.vise.search.transport.AuthenticationException;
import com.vmware.vise.search.transport.HostConnectException;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vmomi.vc.VcAwareSharedHttpConfigPool;

import java.net.SocketException;
import java.net.URI;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang.Validate;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class QueryServiceClientPool {
    static private final Logger _logger = LoggerFactory
            .getLogger(QueryServiceClientPool.class);

    /**
     * Holds a Future per service, not a Client, so a creation that is still running is visible to
     * other callers. Entries leave only through the two-argument remove, in a failed getClient,
     * closeClient or shutdown.
     */
    private final ConcurrentMap<VcService, Future<Client>> _clientByVcService = new ConcurrentHashMap<VcService, Future<Client>>();
    /**
     * Static, so every pool instance shares this one factory.
     */
    private final static ClientFactory _clientFactory = new ClientFactoryImpl();
    /**
     * Fallback signing key, used only when neither the auth data registry nor the session supplies
     * a key; it is not null-checked and may be null.
     */
    private final PrivateKey _clientPrivateKey;
    private final AuthDataRegistryLocator _loginSpecRegistryLocator;
    private final VcAwareSharedHttpConfigPool _httpConfigPool;

    QueryServiceClientPool(VcAwareSharedHttpConfigPool sharedHttpConfigPool,
            PrivateKey clientPrivateKey,
            AuthDataRegistryLocator loginSpecRegistryLocator) {
        Validate.notNull(sharedHttpConfigPool, "sharedHttpConfigPool");
        Validate.notNull(loginSpecRegistryLocator, "loginSpecRegistryLocator");

        _clientPrivateKey = clientPrivateKey;
        _loginSpecRegistryLocator = loginSpecRegistryLocator;
        _httpConfigPool = sharedHttpConfigPool;
    }

    /**
     * Returns a wrapper around the shared Client; callers receiving wrappers for the same service
     * all use one underlying Client, so the wrapper is what closeClient expects back.
     */
    Client getClient(final VcService vcService) throws Exception {
        Validate.notNull(vcService, "vcService");

        // Whether we created (and ran) the Future that we will ultimately
        // return from getClient.
        boolean isOurFuture = false;
        Future<Client> clientFuture = _clientByVcService.get(vcService);
        if (clientFuture == null) {
            Callable<Client> clientCreator = new Callable<Client>() {
                public Client call() throws Exception {
                    return createClient(vcService);
                }
            };
            FutureTask<Client> newClientFuture = new FutureTask<Client>(
                    clientCreator);
            // putIfAbsent returns the Future another thread inserted between the get above and
            // this call; in that case our FutureTask is dropped without running and we wait on
            // theirs.
            clientFuture = _clientByVcService.putIfAbsent(vcService,
                    newClientFuture);
            if (clientFuture == null) {
                // We won the race, so our client is the one we will return from
                // this method.
                isOurFuture = true;
                // Runs the creation synchronously on this thread; any exception is captured in the
                // FutureTask and comes out of get() below wrapped in ExecutionException.
                newClientFuture.run();
                clientFuture = newClientFuture;
            }
        }

        Client result;
        try {
            // Threads that did not create the Future block here until the creator's run()
            // finishes, and see the same Client or the same failure.
            result = clientFuture.get();
        } catch (Exception e) {
            // Only the creating thread removes the failed entry; waiters just rethrow, so the
            // entry is removed once.
            if (isOurFuture) {
                // Creation of the Client (and login) failed, so we remove our
                // Future from the map or the next getClient() call will not
                // attempt to create a new Client.
                boolean removed = _clientByVcService.remove(vcService,
                        clientFuture);
                if (!removed) {
                    _logger.warn("Could not remove Client created by this "
                            + "thread. This should NEVER happen. It should "
                            + "have been impossible for another thread to "
                            + "remove or replace the Client.");
                }
            }
            // Rethrows what get() threw, so a creation failure reaches the caller as
            // ExecutionException with the real exception as its cause.
            throw e;
        }

        // A new wrapper per call carries the Future identity that closeClient needs for its
        // conditional remove.
        return new FutureAwareClient(result, clientFuture);
    }

    /**
     * Accepts only wrappers returned by getClient. Two threads closing the same Client race on the
     * conditional remove; only the winner logs out and closes, so the Client is closed once and a
     * newer Client for the service is never evicted.
     */
    void closeClient(VcService vcService, Client client) {
        Validate.notNull(vcService, "vcService must not be null");
        Validate.notNull(client, "client cannot be null");

        Future<Client> expectedFuture;
        try {
            expectedFuture = ((FutureAwareClient) client).getFuture();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Unsupported client type", e);
        }

        // Two-argument remove succeeds only if the map still maps this service to the exact Future
        // that produced this Client.
        boolean removed = _clientByVcService.remove(vcService, expectedFuture);
        if (!removed) {
            _logger.warn("Could not remove the Client. Probably another thread "
                    + "removed it and there may even already be another Client "
                    + "for the VC service. This thread will not try to close "
                    + "the Client.");
        } else {
            quietlyCloseClient(vcService, client);
        }
    }

    /**
     * Each Future is removed from the live map before its Client is closed, so a concurrent
     * closeClient for the same Client fails its remove and does not close it again.
     */
    void shutdown() {
        // We work on a snapshot of the map, so no concurrent map is needed.
        Map<VcService, Future<Client>> shutdownStatus = new HashMap<VcService, Future<Client>>(
                _clientByVcService);

        for (VcService vcService : shutdownStatus.keySet()) {
            Future<Client> clientCreation = shutdownStatus.get(vcService);

            if (clientCreation != null
                    && _clientByVcService.remove(vcService, clientCreation)) {
                // Only close the Client if the snapshot's Future was still the
                // one in the map.
                quietlyCloseClient(vcService, clientCreation);
            }
        }
    }

    /**
     * Waits for the Future, then closes its Client; if creation had failed there is nothing to
     * close and the cause is only logged.
     */
    private void quietlyCloseClient(VcService vcService,
            Future<Client> clientCreation) {
        try {
            quietlyCloseClient(vcService, clientCreation.get());
        } catch (ExecutionException e) {
            // The Client could not be created (or logged into).
            Throwable throwable = e.getCause();
            if (throwable != null) {
                _logger.error("Error while executing get client. Unable to "
                        + "close the client.\n", throwable);
            }
        } catch (Exception e) {
            _logger.error("", e);
        }
    }

    private void quietlyCloseClient(VcService vcService,
            Client clientToClose) {
        // The endpoint lookup sits outside the try, so a service without an inventory service
        // endpoint raises its runtime fault to the caller.
        ServiceEndpointEx endpoint = QueryServiceUtil
                .getInventoryServiceEndpoint(vcService);

        try {
            closeClient(clientToClose, endpoint);
        } catch (Exception e) {
            _logger.error("", e);
        }
    }

    /**
     * Logs out first, closes the Client in the finally even when logout throws ClientException,
     * then returns the HTTP configuration taken in createClientForEndpoint to the shared pool.
     */
    private void closeClient(Client client, ServiceDirectory.ServiceEndpoint endpoint) {
        String sessionInfo = SessionUtil.getSessionInfo();
        try {
            _logger.info("Will log out of Query Client {} (session {}, "
                    + "identity {})", endpoint.getUrl(), sessionInfo,
                    Integer.toHexString(System.identityHashCode(client)));
            QueryAuthenticationManager authManager = client
                    .getAuthenticationManager();
            authManager.logout();
            _logger.info("Logout request succeeded: " + endpoint.getUrl());
        } catch (ClientException e) {
            _logger.warn("Error in logout." + endpoint.getUrl(), e);
        } finally {
            try {
                _logger.debug("Will close client...");
                client.close();
                _logger.debug("Client close succeeded.");
            } catch (Exception e) {
                _logger.warn("Error while trying to close client: "
                        + e.getMessage(), e);
            }
        }
        // Balances the getHttpConfig call made when this Client was created.
        _httpConfigPool.releaseHttpConfig(endpoint, false);
    }

    /**
     * Creates and initializes a {@link Client} for the corresponding
     * {@link VcService}.
     * 
     * @param vcService
     *            The VC service whose Inventory Service we want to contact.
     * @return The initialized Client which is ready to do authenticated
     *         requests to the VC service.
     * @throws HostConnectException
     * @throws AuthenticationException
     */
    private Client createClient(VcService vcService) throws Exception {
        // Login data from the auth data registry, keyed by the search URL, takes precedence over
        // the current session's SSO token and key.
        assert vcService != null;
        ServiceEndpointEx endpoint = QueryServiceUtil
                .getInventoryServiceEndpoint(vcService);
        LoginSpec loginSpec = new LoginSpec();
        // This URL may carry the VC host instead of the endpoint's host (see getSearchUrl), and it
        // is both the registry key and the URL the Client connects to.
        String loginBroker = QueryServiceUtil.getSearchUrl(endpoint, vcService);
        loginSpec.webServicesUrl = loginBroker;
        AuthData authData = _loginSpecRegistryLocator
                .lookupAuthDataRegistry()
                .get(loginBroker);
        if (authData != null) {
            loginSpec.loginMethod = LoginMethod.SAML_TOKEN;
            loginSpec.ssoToken = authData.getToken();
            loginSpec.clientPrivateKey = authData.getPrivateKey();
        } else {
            // A service that does not support login by token gets TICKETING, which
            // createClientForEndpoint rejects with IllegalArgumentException.
            loginSpec.loginMethod = vcService.supportsLoginByToken() ? LoginMethod.SAML_TOKEN
                    : LoginMethod.TICKETING;
            loginSpec.ssoToken = AuthSessionUtil.getSsoToken();
            PrivateKey privKey = AuthSessionUtil.getSsoTokenPrivateKey();
            // Prefers the session's token key and falls back to the key given at construction.
            loginSpec.clientPrivateKey = privKey != null ? privKey
                    : _clientPrivateKey;
        }
        return createClientWithRetry(endpoint, loginSpec);
    }

    /**
     * Creates and initializes a {@link Client} for the service that
     * {@code endpoint} points to. If creation/login fails because of
     * {@link CertificateValidationException}, retries creation with the updated
     * thumbprint.
     */
    private Client createClientWithRetry(ServiceDirectory.ServiceEndpoint endpoint,
            LoginSpec loginSpec) throws AuthenticationException,
            HostConnectException {
        // Exactly one retry, and only for CertificateValidationException; HostConnectException and
        // AuthenticationException from the first attempt pass straight through.
        try {
            return createClientForEndpoint(endpoint, loginSpec);
        } catch (CertificateValidationException cve) {
            final String thumbprint = cve.getThumbprint();
            // Round-trips the URL through URI only for the log message; a malformed URL makes
            // URI.create throw IllegalArgumentException here.
            final String uri = URI.create(loginSpec.webServicesUrl).toString();

            String msg = QueryClientUtil
                    .formatLogMessage(
                            uri,
                            "Query service threw a CertificateValidationException, "
                                    + "seems like its thumbprint has changed. New "
                                    + "thumbprint: %1$s.", thumbprint);
            _logger.error(msg);

            try {
                // Refetches the endpoint by instance UUID and stores its thumbprint in the shared
                // HTTP config pool, so later getHttpConfig calls for it validate against the new
                // certificate.
                ServiceDirectory.ServiceEndpoint freshEndpoint = VcServiceUtil
                        .fetchServiceEndpoint(endpoint.instanceUuid);
                _httpConfigPool.updateThumbprint(freshEndpoint);

                return createClientForEndpoint(freshEndpoint, loginSpec);
            } catch (Exception e) {
                // We have already retried once; report the original
                // certificate validation failure.
                throw new AuthenticationException(cve);
            }
        }
    }

    private Client createClientForEndpoint(ServiceDirectory.ServiceEndpoint endpoint,
            LoginSpec spec) throws AuthenticationException,
            HostConnectException, CertificateValidationException {
        assert endpoint != null;
        assert spec != null;

        // Login by SAML token is the only supported login method, right now.
        if (spec.loginMethod != LoginMethod.SAML_TOKEN) {
            throw new IllegalArgumentException(
                    "Invalid login method, only login by token is supported.");
        }

        Client client = null;
        SamlToken token = spec.ssoToken;
        // A null token in the spec falls back to the current session's token; if that is null too,
        // login fails with AuthenticationException below.
        if (token == null) {
            token = AuthSessionUtil.getSsoToken();
        }
        if (token != null) {
            Thread currentThread = Thread.currentThread();
            ClassLoader contextCL = currentThread.getContextClassLoader();
            // The thread's context class loader is swapped for the duration of client creation and
            // login, and the finally block restores it on every exit path.
            currentThread.setContextClassLoader(QueryClientUtil.class
                    .getClassLoader());
            try {
                URI uri = URI.create(spec.webServicesUrl);
                final String serverUri = uri.toString();

                // Acquires an HTTP configuration from the shared pool; each failure path below
                // releases it, and on success it stays held until closeClient releases it.
                HttpConfiguration httpConfig = _httpConfigPool
                        .getHttpConfig(endpoint);
                HttpClientConfiguration httpClientConfig = HttpClientConfiguration.Factory
                        .newInstance();
                httpClientConfig.setHttpConfiguration(httpConfig);
                ClientFactory.Configuration clientFactoryConfig = new ClientFactoryConfiguration(
                        httpClientConfig);

                String sessionInfo = SessionUtil.getSessionInfo();
                _logger.info("Creating a Query Client... " + spec.webServicesUrl
                        + " (" + sessionInfo + ")");
                client = _clientFactory.createClient(uri, clientFactoryConfig);

                try {
                    loginBySamlToken(token, spec, client);
                    _logger.info(QueryClientUtil.formatLogMessage(serverUri,
                            "Login request succeeded."));
                } catch (ClientException e) {
                    // The Client is closed and the HTTP configuration released before translation,
                    // so a failed login leaves neither behind.
                    client.close();
                    client = null;
                    _httpConfigPool.releaseHttpConfig(endpoint, false);

                    // translateClientException throws on every path, so control never continues
                    // past here with a null Client.
                    translateClientException(e, serverUri, token);
                } catch (RuntimeException e) {
                    client.close();
                    client = null;
                    _httpConfigPool.releaseHttpConfig(endpoint, false);

                    // Some exceptions are wrapped
                    Throwable cause = e.getCause();
                    if (cause instanceof HostConnectException) {
                        throw (HostConnectException) cause;
                    } else if (e instanceof SystemError) {
                        throw new AuthenticationException(uri.toString(), e);
                    } else {
                        throw e;
                    }
                }

                _logger.info("Done creating the Query Client (" + sessionInfo
                        + ", identity "
                        + Integer.toHexString(System.identityHashCode(client))
                        + ")");
            } finally {
                // Restore CCL.
                currentThread.setContextClassLoader(contextCL);
            }
        } else {
            String message = "No SAML token found. Cannot login to "
                    + "Inventory Service " + spec.webServicesUrl;
            _logger.error(message);
            // The cause is null because no exception occurred; only the absence of a token is
            // being reported.
            throw new AuthenticationException(spec.webServicesUrl, null);
        }
        return client;
    }

    /**
     * Translates a {@link ClientException} thrown during
     * {@link #loginBySamlToken(SamlToken, LoginSpec, Client) login} to one of
     * the {@code SearchService}-specific exceptions.
     * 
     * <p>
     * We throw this exception to the caller service, which does not know what
     * the Inventory Service is.
     * 
     * @param e
     *            The {@link ClientException} that occurred during login.
     * @param serverUrl
     *            The URL of the Inventory Service.
     * @throws HostConnectException
     *             if {@code e} is an SSL or a connection exception.
     * @throws CertificateValidationException
     *             if the certificate of the server could not be validated.
     * @throws AuthenticationException
     *             in all other cases.
     */
    private static void translateClientException(ClientException e,
            String serverUrl, SamlToken token) throws HostConnectException,
            CertificateValidationException, AuthenticationException {
        // Every path throws. For example, a ClientException caused by ExecutionException caused by
        // SocketException is unwrapped to the SocketException and becomes HostConnectException.
        assert e != null;

        // Client uses an ExecutionException to wrap some exceptions when
        // logging in. In this case we would like to dig in to get the real
        // cause.
        Throwable realCause = e.getCause();
        // Only one level of ExecutionException is unwrapped, and only when it has a cause.
        if (realCause instanceof ExecutionException
                && realCause.getCause() != null) {
            realCause = ((ExecutionException) realCause).getCause();
        }

        // 1) If the real problem is some type of connection problem, we will
        // throw HostConnectException and let the caller decide what to do.
        // 2) Otherwise, we have got an invalid user or some such thing, and we
        // will throw AuthenticationException.
        if (realCause instanceof ConnectionException
                || realCause instanceof HttpHostConnectException
                || realCause instanceof SocketException
                || realCause instanceof TransportProtocolException
                || isServiceUnavailable(realCause)) {
            throw new HostConnectException(serverUrl, realCause);
        } else {
            String sessionInfo = "(" + SessionUtil.getSessionInfo() + ")";
            // An SslException whose cause is a CertificateValidationException is unwrapped and
            // rethrown as is, so createClientWithRetry can refetch the thumbprint; any other SSL
            // error becomes HostConnectException.
            if (realCause instanceof SslException
                    || realCause instanceof CertificateValidationException) {
                if (realCause instanceof SslException
                        && realCause.getCause() instanceof CertificateValidationException) {
                    realCause = realCause.getCause();
                }
                if (realCause instanceof CertificateValidationException) {
                    throw (CertificateValidationException) realCause;
                } else {
                    _logger.error(QueryClientUtil.formatLogMessage(serverUrl,
                            "Invalid certificate. " + sessionInfo), realCause);
                    throw new HostConnectException(serverUrl, realCause);
                }
            } else if (realCause instanceof SecurityError) {
                // A SecurityError is logged at info level with the token's subject, renewability
                // and expiry, and then falls through to AuthenticationException like any other
                // error.
                _logger.info("[Server: {}] SecurityError in login request {}. "
                        + "Login token: subject = {} ; renewable = {} ; "
                        + "expiration time = {}", serverUrl, sessionInfo,
                        token.getSubject(), token.isRenewable(),
                        token.getExpirationTime());
            } else {
                _logger.warn(QueryClientUtil.formatLogMessage(serverUrl,
                        "Error in login request. " + sessionInfo), e);
            }
            throw new AuthenticationException(serverUrl, realCause);
        }
    }

    /**
     * HTTP 503 (Service Unavailable) is treated as a connection problem rather than an
     * authentication failure; every other status code returns false.
     */
    private static boolean isServiceUnavailable(Throwable cause) {
        if (cause instanceof UnexpectedStatusCodeException) {
            UnexpectedStatusCodeException useCause = (UnexpectedStatusCodeException) cause;
            if (useCause.getStatusCode() == 503) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes at most two login attempts: a TransportProtocolException on the first triggers one
     * more, and whatever the second attempt throws propagates.
     */
    private static void loginBySamlToken(SamlToken token, LoginSpec loginSpec,
            Client client) throws ClientException {
        PrivateKey privateKey = loginSpec.clientPrivateKey;
        // The URL is parsed only when info logging is on, so a malformed URL does not fail here
        // when info logging is off.
        if (_logger.isInfoEnabled()) {
            URI uri = URI.create(loginSpec.webServicesUrl);
            _logger.info(QueryClientUtil.formatLogMessage(uri.toString(),
                    "Logging in using SAML token. Token expiration time: "
                            + token.getExpirationTime()));
        }

        try {
            QueryAuthenticationManager authManager = client
                    .getAuthenticationManager();
            authManager.loginBySamlToken(token, privateKey);
        } catch (TransportProtocolException e) {
            _logger.warn("Unable to login to: " + loginSpec.webServicesUrl
                    + ", retrying.");
            QueryAuthenticationManager authManager = client
                    .getAuthenticationManager();
            authManager.loginBySamlToken(token, privateKey);
        }
    }

    /**
     * Decorates a {@link Client} to give access to the {@link Future} object
     * that produced it.
     */
    private static class FutureAwareClient implements Client {
        private final Client _client;
        /**
         * Its identity is the value closeClient passes to the conditional remove.
         */
        private final Future<Client> _future;

        /**
         * @param client
         *            The decorated Client.
         * @param future
         *            The Future that returned {@code client}.
         */
        FutureAwareClient(Client client, Future<Client> future) {
            if (client == null) {
                throw new IllegalArgumentException(
                        "The client should not be null");
            }
            if (future == null) {
                throw new IllegalArgumentException(
                        "The future should not be null");
            }
            _client = client;
            _future = future;
        }

        @Override
        public QueryAuthenticationManager getAuthenticationManager() {
            return _client.getAuthenticationManager();
        }

        @Override
        public QueryDispatcher getQueryDispatcher() {
            return _client.getQueryDispatcher();
        }

        @Override
        public com.vmware.vim.vmomi.client.Client getVmomiClient() {
            return _client.getVmomiClient();
        }

        @Override
        public TagManager getTagManager() {
            return _client.getTagManager();
        }

        @Override
        public ServiceInformation getServiceInformation()
                throws ServiceUnavailableException, NotImplementedException {
            return _client.getServiceInformation();
        }

        @Override
        public void close() {
            // Closes only the underlying Client: no logout, no map removal and no HTTP
            // configuration release, which closeClient does.
            _client.close();
        }

        public Future<Client> getFuture() {
            return _future;
        }

        @Override
        public ObjectServiceLocator getObjectServiceLocator() {
            return _client.getObjectServiceLocator();
        }

        @Override
        public AuthorizationService getAuthorizationService() {
            return _client.getAuthorizationService();
        }

        @Override
        public AuthorizationServiceInternal getAuthorizationServiceInternal() {
            return _client.getAuthorizationServiceInternal();
        }

        @Override
        public AuthorizationServiceClient newAuthorizationServiceClient(
                boolean disableSslVerification) {
            return _client.newAuthorizationServiceClient(disableSslVerification);
        }

        @Override
        public AuthorizationServiceClient newAuthorizationServiceClient(
                Set<String> permissionSet, Set<String> aceSet) {
            return _client.newAuthorizationServiceClient(permissionSet, aceSet);
        }
    }

    /**
     * Supplies only the HTTP client configuration; getVersion and getAuthenticationStrategy return
     * null.
     */
    private static class ClientFactoryConfiguration implements ClientFactory.Configuration {
        private final HttpClientConfiguration _httpClientConfig;

        public ClientFactoryConfiguration(HttpClientConfiguration httpConfig) {
            ValidationUtil.paramsNotNull(httpConfig);
            _httpClientConfig = httpConfig;
        }

        @Override
        public HttpClientConfiguration getClientConfig() {
            return _httpClientConfig;
        }

        @Override
        public Class<?> getVersion() {
            return null;
        }

        @Override
        public AuthenticationStrategy getAuthenticationStrategy() {
            return null;
        }
    }
}
