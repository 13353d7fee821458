/*
 * Gives access to the SSO administration services over a single VMOMI client wrapped in a
 * ClientMonitor. Construction picks a ClientAuthenticator from the credentials given: a caller's
 * SAML token, a solution user, or neither. It then creates the client and, in the authenticating
 * cases, logs in at once by signing a SessionManager login with a holder-of-key private key. Each
 * getter checks the client out, reads the admin service content to find the target service's
 * managed object reference, builds a stub over that client and releases it. When a call fails with
 * NotAuthenticated, a retry callback wired into the client re-runs the monitor's authenticate,
 * bounded by a retry count below three. logout shuts the monitor down.
 */
package com.vmware.vise.vim.security.sso.impl;

import com.vmware.vim.binding.sso.SessionManager;
import com.vmware.vim.binding.sso.admin.DomainManagementService;
import com.vmware.vim.binding.sso.admin.ComputerManagementService;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.IdentitySourceManagementService;
import com.vmware.vim.binding.sso.admin.LockoutPolicyService;
import com.vmware.vim.binding.sso.admin.PasswordPolicyService;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.SmtpManagementService;
import com.vmware.vim.binding.sso.admin.SystemManagementService;
import com.vmware.vim.binding.sso.fault.NotAuthenticated;
import com.vmware.vim.binding.sso.fault.ServiceFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.client.ClientAuthenticator;
import com.vmware.vise.util.concurrent.client.ClientMonitor;
import com.vmware.vise.util.concurrent.client.ClientMonitorImpl;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.commons.vmomi.VmomiClientHelper;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link SsoAdminService}.
 * <br>
 * All operations check out a {@link Client} from a {@link ClientMonitor}
 * and release it when done.
 *
 */
public class SsoAdminServiceImpl implements SsoAdminService {
   private static final Log _logger = LogFactory.getLog(SsoAdminServiceImpl.class);
   /**
    * Shared stateless instance; getClientMonitor recognises it by reference identity to skip both
    * the retry callback and the initial login.
    */
   private static final ClientAuthenticator<Client> NON_AUTHENTICATING_AUTHENTICATOR =
         new NonAuthenticatingAuthenticator();
   
   /**
    * Wraps the one client that every getter checks out; assigned last in each constructor.
    */
   private final ClientMonitor<Client>    _clientMonitor;
   
   @Nonnull
   private final HttpConfigurationProvider _httpConfigProvider;
   
   /**
    * Deprecated constructor. Use
    * {@link #SsoAdminServiceImpl(SsoServerInfo, SsoService, SamlToken, HttpConfigurationProvider)}
    */
   @Deprecated
   public SsoAdminServiceImpl(
      SsoServerInfo ssoInfo, SsoService ssoService,
      SamlToken token) throws Exception 
   {
      // Uses SsoUtil's legacy HTTP configuration pool in place of a caller-supplied provider.
      this(ssoInfo, ssoService,
         token, SsoUtil.getLegacyHttpConfigPool());
   }
   
   /**
    * Creates an instance of SsoAdminService using the token for authentication.
    * @param ssoInfo SSO server info
    * @param ssoService SSO service
    * @param token SAML token acquired via user login
    * @param httpConfigProvider HTTP configuration provider
    * @throws Exception
    */
   public SsoAdminServiceImpl(
      SsoServerInfo ssoInfo,
      SsoService ssoService,
      SamlToken token,
      @Nonnull HttpConfigurationProvider httpConfigProvider) throws Exception
   {
      Validate.notNull(httpConfigProvider, "httpConfigProvider is null");
      
      // Captured at construction so a later re-authentication can read the token from this session
      // when AuthSessionUtil.getSsoToken() returns none.
      final HttpSession session = SessionUtil.getHttpSession();
      final ClientAuthenticator<Client> authenticator =
         getAuthenticator(ssoInfo, ssoService, token, session);
      
      // Must be assigned before getClientMonitor runs, because that method reads
      // _httpConfigProvider to create the client; reversing these two lines would hand it null.
      _httpConfigProvider = httpConfigProvider;
      _clientMonitor = getClientMonitor(ssoInfo, authenticator);
   }
   
   /**
    * Deprecated constructor. Use 
    * {@link #SsoAdminServiceImpl(SsoServerInfo, SsoService, SsoSolutionUser, HttpConfigurationProvider)}
    */
   @Deprecated
   public SsoAdminServiceImpl(
      SsoServerInfo ssoInfo,
      SsoService ssoService,
      SsoSolutionUser user) throws Exception
   {
      this(ssoInfo, ssoService, user, SsoUtil.getLegacyHttpConfigPool());
   }
   
   /**
    * Creates an instance of SsoAdminService using an SsoSolutionUser for authentication.
    * @param ssoInfo SSO server info
    * @param ssoService SSO service
    * @param user solution user
    * @param httpConfigProvider HTTP configuration provider
    * @throws Exception
    */
   public SsoAdminServiceImpl(
      SsoServerInfo ssoInfo,
      SsoService ssoService,
      SsoSolutionUser user,
      @Nonnull HttpConfigurationProvider httpConfigProvider) throws Exception
   {
      // The SsoService argument is not used by this constructor.
      Validate.notNull(httpConfigProvider, "httpConfigProvider is null");
      // Calls getLoggedInToken on the user to choose the authenticator, so for a user that logs in
      // lazily this call can itself perform the STS login.
      final ClientAuthenticator<Client> authenticator = getAuthenticator(ssoInfo, user);
      
      _httpConfigProvider = httpConfigProvider;
      // Same ordering rule as the token constructor: the provider field is set before the client
      // is created.
      _clientMonitor = getClientMonitor(ssoInfo, authenticator);
   }
   
   private ClientMonitor<Client> getClientMonitor(
      final SsoServerInfo ssoInfo,
      final ClientAuthenticator<Client> initialAuthenticator) throws Exception
   {
      final ClientMonitor<Client> clientMonitor;
      
      // Reference comparison: only the shared non-authenticating instance takes this branch, and
      // its client gets no retry callback and no login.
      if (NON_AUTHENTICATING_AUTHENTICATOR == initialAuthenticator) {
         final Client client =
            SsoUtilInternal.createSsoAdminClient(ssoInfo, null, _httpConfigProvider);
         clientMonitor = new ClientMonitorImpl<Client>(client, initialAuthenticator);
      } else {
         // The callback has to exist before the client it is passed to, yet it needs the monitor
         // that wraps that client, so the monitor is attached after both exist.
         final RequestRetryCallbackImpl callback = new RequestRetryCallbackImpl();
         final Client client =
            SsoUtilInternal.createSsoAdminClient(ssoInfo, callback, _httpConfigProvider);
         clientMonitor = new ClientMonitorImpl<Client>(client, initialAuthenticator);
         callback._clientMonitor = clientMonitor;
         try {
            // Logs in straight away so construction fails on bad credentials; the client is shut
            // down before the exception is rethrown, so a failed constructor does not leave it
            // open.
            clientMonitor.authenticate();
         } catch (Exception e) {
            client.shutdown();
            throw e;
         }
      }
      
      return clientMonitor;
   }

   private static void processLogin(
      Client client,
      SsoServerInfo ssoInfo,
      SamlToken loggedInToken,
      PrivateKey hokPrivateKey)
         throws URISyntaxException, NoSuchAlgorithmException, NoSuchProviderException, 
         InvalidKeySpecException, ServiceFault 
   {
      // Login goes through the SessionManager whose reference is read from the admin service
      // content.
      final ManagedObjectReference sessionManagerMorRef =
         SsoUtilInternal.getSsoAdminServiceContent(client).getSessionManager();
      final SessionManager sessionManagerStub =
         VmomiClientHelper.createStub(
            client, SessionManager.class, sessionManagerMorRef,
            SsoAdminServiceImpl.class.getClassLoader());
      
      // The sign info pairs the holder-of-key private key with the token and is set only on this
      // stub's request context, so it is the login call that is signed this way.
      final RequestContextImpl requestContext = new RequestContextImpl();
      requestContext.setSignInfo(new SignInfoImpl(hokPrivateKey, loggedInToken));
      ((Stub) sessionManagerStub)._setRequestContext(requestContext);
      
      sessionManagerStub.login();
   }
   
   @Override
   public ConfigurationManagementService getConfigurationManagementService()
      throws SsoServiceException
   {
      // Starts as null so the finally block has a value to pass if checkoutClient throws; the stub
      // is built over the checked-out client, which is released once the stub exists.
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         
         final ManagedObjectReference mor =
            SsoUtilInternal.getSsoAdminServiceContent(client).getConfigurationManagementService();
         
         return VmomiClientHelper.createStub(
            client, ConfigurationManagementService.class,
            mor, SsoAdminServiceImpl.class.getClassLoader());
      } catch (Exception e) {
         // Wrapping every exception, including a failed service-content lookup, gives callers one
         // checked type with the original as its cause.
         throw new SsoServiceException(e);
      } finally {
         // Runs on success and failure alike, so each checkout is matched by one release.
         _clientMonitor.releaseClient(client);
      }
   }
   
   @Override
   public IdentitySourceManagementService getIdentitySourceManagementService()
      throws SsoServiceException
   {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         
         // The service content is fetched again on each call; no reference is cached between
         // getters.
         final ManagedObjectReference mor =
            SsoUtilInternal.getSsoAdminServiceContent(client).getIdentitySourceManagementService();
         
         return VmomiClientHelper.createStub(
            client, IdentitySourceManagementService.class,
            mor, SsoAdminServiceImpl.class.getClassLoader());
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }
   
   @Override
   public PasswordPolicyService getPasswordPolicyService() throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         
         final ManagedObjectReference mor =
            SsoUtilInternal.getSsoAdminServiceContent(client).getPasswordPolicyService();
         
         return VmomiClientHelper.createStub(
            client, PasswordPolicyService.class, mor,
            SsoAdminServiceImpl.class.getClassLoader());
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }
   
   @Override
   public PrincipalDiscoveryService getPrincipalDiscoveryService() throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         
         final ManagedObjectReference mor =
            SsoUtilInternal.getSsoAdminServiceContent(client).getPrincipalDiscoveryService();
         
         return VmomiClientHelper.createStub(
            client, PrincipalDiscoveryService.class, mor,
            SsoAdminServiceImpl.class.getClassLoader());
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }
   
   @Override
   public PrincipalManagementService getPrincipalManagementService() throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         
         final ManagedObjectReference mor =
            SsoUtilInternal.getSsoAdminServiceContent(client).getPrincipalManagementService();
         
         return VmomiClientHelper.createStub(
            client, PrincipalManagementService.class, mor,
            SsoAdminServiceImpl.class.getClassLoader());
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   public RoleManagementService getRoleManagementService() throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         
         final ManagedObjectReference mor =
            SsoUtilInternal.getSsoAdminServiceContent(client).getRoleManagementService();
         
         return VmomiClientHelper.createStub(
            client, RoleManagementService.class, mor,
            SsoAdminServiceImpl.class.getClassLoader());
      } catch (Exception e) {
         // As in the other getters, the cause is kept inside the SsoServiceException.
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   public void logout() throws SsoServiceException {
      try {
         // Delegates all teardown to the monitor; a failure there is wrapped in
         // SsoServiceException like the getters' failures.
         _clientMonitor.shutdown();
      } catch (Exception e) {
         throw new SsoServiceException(e);
      }
   }

   @Override
   public LockoutPolicyService getLockoutPolicyService() throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         
         final ManagedObjectReference mor =
            SsoUtilInternal.getSsoAdminServiceContent(client).getLockoutPolicyService();
         
         return VmomiClientHelper.createStub(
            client, LockoutPolicyService.class, mor,
            SsoAdminServiceImpl.class.getClassLoader());
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   public SystemManagementService getSystemManagementService() throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         
         final ManagedObjectReference mor =
            SsoUtilInternal.getSsoAdminServiceContent(client).getSystemManagementService();
         
         return VmomiClientHelper.createStub(
            client, SystemManagementService.class, mor,
            SsoAdminServiceImpl.class.getClassLoader());
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   public SmtpManagementService getSmtpManagementService() throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();

         final ManagedObjectReference mor =
            SsoUtilInternal.getSsoAdminServiceContent(client).getSmtpManagementService();

         return VmomiClientHelper.createStub(
            client, SmtpManagementService.class, mor,
            SsoAdminServiceImpl.class.getClassLoader());
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   @Deprecated
   public DomainManagementService getDomainManagementService() throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();

         final ManagedObjectReference mor =
            SsoUtilInternal.getSsoAdminServiceContent(client).getDomainManagementService();

         // Same checkout, lookup and release sequence as the other getters, kept for the
         // deprecated domain service.
         return VmomiClientHelper.createStub(
            client, DomainManagementService.class, mor,
            SsoAdminServiceImpl.class.getClassLoader());
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   public ComputerManagementService getComputerManagementService() throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         
         final ManagedObjectReference mor =
            SsoUtilInternal.getSsoAdminServiceContent(client).getComputerManagementService();
         
         return VmomiClientHelper.createStub(
            client, ComputerManagementService.class, mor,
            SsoAdminServiceImpl.class.getClassLoader());
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }
   
   @Override
   public <T extends ManagedObject> T getManagedObject(
      Class<T> managedObjectClass, ManagedObjectReference managedObjectRef)
   {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         // Builds a stub for a reference the caller already holds, with no service-content lookup.
         return VmomiClientHelper.createStub(
            client, managedObjectClass, managedObjectRef,
            SsoAdminServiceImpl.class.getClassLoader());
      } catch (Exception e) {
         // Unlike the getters, a failure is logged as a warning and reported as a null return, so
         // callers must check the result for null.
         _logger.warn("Exception while getting ManagedObject", e);
         return null;
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }
   
   private static ClientAuthenticator<Client> getAuthenticator(
      SsoServerInfo info,
      SsoService ssoService,
      SamlToken token,
      HttpSession session)
   {
      ClientAuthenticator<Client> authenticator;
      
      // A null token yields the shared no-op authenticator, and the service is then built without
      // logging in.
      if (token == null) {
         authenticator = NON_AUTHENTICATING_AUTHENTICATOR;
      } else {
         authenticator = new TokenClientAuthenticator(
            info, ssoService,
            token, session);
      }
      
      return authenticator;
   }
   
   private static ClientAuthenticator<Client> getAuthenticator(
      SsoServerInfo info, 
      SsoSolutionUser ssoSolutionUser)
   {
      final ClientAuthenticator<Client> authenticator;
      // The token is fetched only to make this choice; SolutionUserAuthenticator asks the user
      // again on each authenticate, so a refreshed token is used when it logs in again.
      if (ssoSolutionUser.getLoggedInToken() == null) {
         authenticator = NON_AUTHENTICATING_AUTHENTICATOR;
      } else {
         authenticator = new SolutionUserAuthenticator( info, ssoSolutionUser);
      }
      
      return authenticator;
   }
   
   private static void processLogout(Client client) throws Exception {
      // Rejects a null client before any remote call.
      ValidationUtil.paramsNotNull(client);

      try {
         final ManagedObjectReference sessionManagerMorRef =
            SsoUtilInternal.getSsoAdminServiceContent(client).getSessionManager();
         final SessionManager sessionManager =
            VmomiClientHelper.createStub(
               client, SessionManager.class, sessionManagerMorRef,
               SsoAdminServiceImpl.class.getClassLoader());
         
         sessionManager.logout();
      } finally {
         // The client is shut down even when the logout call throws, and that exception still
         // propagates.
         client.shutdown();
      }
   }
   
   /**
    * Logs in with a user's SAML token, signed with the private key that the SsoService supplies.
    */
   private static class TokenClientAuthenticator implements ClientAuthenticator<Client> {
      private final SsoServerInfo _ssoInfo;
      private final SsoService _ssoService;
      private final SamlToken _token;
      private final HttpSession _session;
      /**
       * getAndSet(false) returns true to exactly one caller, so the constructor token is used
       * once, normally by the initial authenticate in getClientMonitor; every later authenticate,
       * such as one from the retry callback, looks the token up again.
       */
      private final AtomicBoolean _isFirstAttempt = new AtomicBoolean(true);
      
      TokenClientAuthenticator(
         SsoServerInfo ssoInfo, SsoService ssoService, SamlToken token, HttpSession session)
      {
         this._ssoInfo = ssoInfo;
         this._ssoService = ssoService;
         this._token = token;
         this._session = session;
      }

      @Override
      public void authenticate(Client client) throws Exception {
         final boolean isFirstAttempt = _isFirstAttempt.getAndSet(false);
         SamlToken token = _token;
         if (!isFirstAttempt) {
            // Prefers the token from AuthSessionUtil's no-argument lookup, then the one in the
            // session captured at construction; if neither has one, the retry fails instead of
            // reusing the original token.
            token = AuthSessionUtil.getSsoToken();
            if (token == null) {
               token = AuthSessionUtil.getSsoToken(_session);
            }
            if (token == null) {
               throw new IllegalStateException("No token for the retry.");
            }
         }
         // The private key is read from the SsoService on each attempt and paired with whichever
         // token was chosen above.
         processLogin(client, _ssoInfo, token, _ssoService.getHokPrivateKey());
      }

      @Override
      public void logout(Client client) throws Exception {
         processLogout(client);
      }
   }

   /**
    * Logs in as the solution user, using the token and private key the user itself supplies.
    */
   private static class SolutionUserAuthenticator implements ClientAuthenticator<Client> {
      private final SsoServerInfo _ssoInfo;
      private final SsoSolutionUser _ssoSolutionUser;

      SolutionUserAuthenticator(SsoServerInfo ssoInfo, SsoSolutionUser solutionUser) {
         this._ssoInfo = ssoInfo;
         this._ssoSolutionUser = solutionUser;
      }

      @Override
      public void authenticate(Client client) throws Exception {
         final SamlToken loggedInToken = _ssoSolutionUser.getLoggedInToken();
         // The token and key are both read from the solution user at each authentication, not
         // cached here.
         processLogin(client, _ssoInfo, loggedInToken, _ssoSolutionUser.getPrivateKey());
      }

      @Override
      public void logout(Client client) throws Exception {
         processLogout(client);
      }
   }
   
   private static class NonAuthenticatingAuthenticator implements ClientAuthenticator<Client> {
      /**
       * No-op, since clients under this authenticator run without an SSO session.
       */
      @Override public void authenticate(Client client) {}

      @Override
      public void logout(Client client) {
         ValidationUtil.paramsNotNull(client);
         // Shuts the client down without calling SessionManager.logout, because no session was
         // opened.
         client.shutdown();
      }      
   }
   
   private static class RequestRetryCallbackImpl implements RequestRetryCallback {
      /**
       * A retry is allowed only while retryCount is below 3; a call with a count of 3 or more
       * returns false whatever the exception.
       */
      private static final int MAX_RETRIES = 3;
      
      /**
       * A reference to an {@link ClientMonitor} instance. This field
       * becomes available to this retry handler after an
       * {@link ClientMonitor} instance has already been created, the field
       * is assigned on a second step.
       */
      private volatile ClientMonitor<Client> _clientMonitor;
      
      @Override
      public boolean retry(
         Exception exception,
         InvocationContext invocationContext,
         int retryCount)
      {
         // Only NotAuthenticated faults lead to re-authentication; every other exception is
         // reported as not retryable.
         if (exception instanceof NotAuthenticated && retryCount < MAX_RETRIES) {
            // Reads the volatile field once, so the null check and the authenticate call use the
            // same monitor.
            ClientMonitor<Client> clientMonitor = _clientMonitor;
            
            if (clientMonitor == null) {
               // Before the monitor is attached no re-login is possible, so the original failure
               // stands.
               return false;
            } else {
               try {
                  clientMonitor.authenticate();
                  // Returning true asks the client to resend the request after the monitor has
                  // logged in again; a failed re-login is logged and reported as false.
                  return true;
               } catch (Exception e) {
                  _logger.error("Exception while re-authenticating", e);
                  return false;
               }
            }
         } else {
            return false;
         }
      }
   }
}
