package com.vmware.vise.vim.security.sso;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vise.vim.internal.Config;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vise.vim.security.sso.impl.NgcSolutionUser;
import com.vmware.vise.vim.security.sso.impl.SsoAdminServiceImpl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SSO related static utility methods.
 *
 */
public final class SsoUtil {

   private static final Pattern NETBIOS_PATTERN = Pattern.compile("(.*)\\\\(.+)");
   /**
    * Greedy "(.+)" splits at the last '@'. The user may not be empty but the domain may. For
    * example, "a@b@c" gives user "a@b" and domain "c".
    */
   private static final Pattern UPN_PATTERN = Pattern.compile("(.+)@(.*)");

   private static final AtomicReference<SharedHttpConfigPool> _legacyHttpConfigPoolRef =
         new AtomicReference<SharedHttpConfigPool>();

   /**
    * Constructs and returns new {@link TokenSpec} object with user specified
    * parameters.
    * @param lifeTimeInSeconds Life time of token.
    * @param delegationSpec Delegation spec of token to be acquired.
    * @param renewable True if Renewable token, false otherwise.
    * @return Instance of {@link TokenSpec} with user specified parameters.
    */
   public static TokenSpec buildTokenSpec(long lifeTimeInSeconds,
         TokenSpec.DelegationSpec delegationSpec, boolean renewable) {
      // The delegation spec is optional and is set only when it is non-null.
      TokenSpec.Builder builder =
            new TokenSpec.Builder(lifeTimeInSeconds);
      if(delegationSpec != null) {
         builder = builder.delegationSpec(delegationSpec);
      }
      return builder.renewable(renewable).createTokenSpec();
   }

   /**
    * Gets name of the user corresponding to the current session.
    * @return Name of the current user.
    */
   public static String getUser() {
      return getUser(VimSessionUtil.getSsoToken());
   }

   /**
    * @param samlToken SamlToken for a user.
    * @return Name of the user for the samlToken passed.
    */
   public static String getUser(SamlToken samlToken) {
      // samlToken must be non-null.
      return toString(samlToken.getSubject());
   }

   /**
    * Gets names of the groups the current user from the current session
    * is member of.
    * @return Names of the groups, or empty set if the user belongs to no groups.
    */
   public static Set<String> getGroups() {
      return getGroups(VimSessionUtil.getSsoToken());
   }

   /**
    * @param samlToken SamlToken for a user.
    * @return Names of the groups listed in the samlToken passed.
    */
   public static Set<String> getGroups(SamlToken samlToken) {
      Set<String> groups = new HashSet<String>();
      // The raw list is assumed to hold PrincipalId values. Duplicate names collapse into one, and
      // a token with no groups gives an empty set.
      for (PrincipalId id : samlToken.getGroupList()) {
         groups.add(toString(id));
      }
      return groups;
   }

   /**
    * Gives the bare name when the domain is null or empty, otherwise "domain\\name", the form
    * NETBIOS_PATTERN parses.
    */
   private static String toString(PrincipalId principalId) {
      return StringUtil.isNullOrEmpty(principalId.getDomain()) ? principalId.getName()
            : principalId.getDomain() + "\\" + principalId.getName();
   }

   /**
    * Retrieves the user name from a userPrincipal mapping in different formats ,
    * Supported formats are <domain>\<user> and @ upn
    * @param userPrincipal Can be of <domain>\<user> or upn format
    * @return user name
    */
   public static String getUserName(String userPrincipal) {
      Matcher matcher = UPN_PATTERN.matcher(userPrincipal);
      if (matcher.matches()) {
         return matcher.group(1);
      }
      matcher = NETBIOS_PATTERN.matcher(userPrincipal);
      if (matcher.matches()) {
         return matcher.group(2);
      }
      // A principal in neither format is returned unchanged.
      return userPrincipal;
   }

   /**
    * Retrieves the name of the domain to which this user belongs to,
    * Supported formats are <domain>\<user> and @ upn
    * @param userPrincipal Can be of <domain>\<user> or upn format
    * @return domain name of user belongs to
    */
   public static String getDomainName(String userPrincipal) {
      Matcher matcher = UPN_PATTERN.matcher(userPrincipal);
      if (matcher.matches()) {
         return matcher.group(2);
      }
      matcher = NETBIOS_PATTERN.matcher(userPrincipal);
      if (matcher.matches()) {
         return matcher.group(1);
      }
      // An empty string means no domain was found.
      return "";
   }

   /**
    *
    * @param ssoService {@link SsoService} instance
    * @return {@link SsoAdminService} instance
    * @throws SsoServiceException
    */
   public static SsoAdminService getAdminService(SsoService ssoService)
         throws SsoServiceException {
      // The cast picks the SamlToken overload, since a bare null would be ambiguous with
      // SsoSolutionUser. Any failure, including from getServerInfo, is wrapped in
      // SsoServiceException.
      try {
         return getAdminService(ssoService.getServerInfo(), ssoService, (SamlToken) null);
      } catch (Exception exception) {
         throw new SsoServiceException(exception);
      }
   }

   /**
    *
    * @param ssoServerInfo {@link SsoServerInfo} instance
    * @param ssoService {@link SsoService} instance
    * @param samlToken {@link SamlToken} instance
    * @return {@link SsoAdminService} instance
    * @throws SsoServiceException
    */
   public static SsoAdminService getAdminService(
         SsoServerInfo ssoServerInfo, SsoService ssoService, SamlToken samlToken)
               throws SsoServiceException {
      try {
         // Every exception is wrapped, so an SsoServiceException from the constructor arrives
         // nested in another one.
         return new SsoAdminServiceImpl(ssoServerInfo, ssoService, samlToken);
      } catch (Exception exception) {
         throw new SsoServiceException(exception);
      }
   }

   /**
    *
    * @param ssoServerInfo {@link SsoServerInfo} instance
    * @param ssoService {@link SsoService} instance
    * @param solutionUser {@link SsoSolutionUser} instance
    * @return {@link SsoAdminService} instance
    * @throws SsoServiceException
    */
   public static SsoAdminService getAdminService(
         SsoServerInfo ssoServerInfo, SsoService ssoService, SsoSolutionUser solutionUser)
               throws SsoServiceException {
      try {
         return new SsoAdminServiceImpl(ssoServerInfo, ssoService, solutionUser);
      } catch (Exception exception) {
         throw new SsoServiceException(exception);
      }
   }

   /**
    * As {@link #getAdminService(SsoServerInfo, SsoService, SamlToken)}, with the HTTP settings of
    * the given provider.
    */
   public static SsoAdminService getAdminService(SsoServerInfo ssoServerInfo,
         SsoService ssoService, SamlToken samlToken, HttpConfigurationProvider httpConfigProvider)
               throws SsoServiceException {
      try {
         return new SsoAdminServiceImpl(ssoServerInfo, ssoService, samlToken, httpConfigProvider);
      } catch (Exception exception) {
         throw new SsoServiceException(exception);
      }
   }

   /**
    * As {@link #getAdminService(SsoServerInfo, SsoService, SsoSolutionUser)}, with the HTTP
    * settings of the given provider.
    */
   public static SsoAdminService getAdminService(SsoServerInfo ssoServerInfo,
         SsoService ssoService, SsoSolutionUser solutionUser,
         HttpConfigurationProvider httpConfigProvider) throws SsoServiceException {
      try {
         return new SsoAdminServiceImpl(ssoServerInfo, ssoService, solutionUser,
               httpConfigProvider);
      } catch (Exception exception) {
         throw new SsoServiceException(exception);
      }
   }

   /**
    * The solution user of this application; null until it has been created.
    */
   public static SsoSolutionUser getSolutionUser() {
      return NgcSolutionUser.instance();
   }

   /**
    * Acquires a token for the given delegate on behalf of the holder of a delegable token, valid
    * as long as that token.
    *
    * @param delegable whether the new token may be delegated further
    */
   public static SamlToken getDelegatedToken(SsoService ssoService, SamlToken token,
         String delegateTo, boolean delegable) throws SsoServiceException {
      long lifetimeInSeconds =
            (token.getExpirationTime().getTime() - System.currentTimeMillis()) / 1000;
      TokenSpec spec = new TokenSpec.Builder(lifetimeInSeconds)
            .delegationSpec(new TokenSpec.DelegationSpec(delegable, delegateTo))
            .createTokenSpec();
      return ssoService.acquireTokenByToken(token, spec);
   }

   /**
    * The HTTP configurations shared by the SSO clients, made on first use with the SSO
    * connection settings.
    */
   public static SharedHttpConfigPool getLegacyHttpConfigPool() {
      for (;;) {
         final SharedHttpConfigPool current = _legacyHttpConfigPoolRef.get();
         if (current != null) {
            return current;
         }
         final SharedHttpConfigPool newlyCreated = new SharedHttpConfigPool(
               Config.VMOMI_HTTP_CONNECTION_POOL_SIZE_SSO, Config.VMOMI_HTTP_SOCKET_TIMEOUT_SSO);
         if (_legacyHttpConfigPoolRef.compareAndSet(null, newlyCreated)) {
            return newlyCreated;
         }
      }
   }
}
