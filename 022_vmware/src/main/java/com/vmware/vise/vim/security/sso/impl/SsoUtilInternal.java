package com.vmware.vise.vim.security.sso.impl;

import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.fault.InvalidCredentials;
import com.vmware.vim.binding.sso.fault.ServiceFault;
import com.vmware.vim.binding.sso.version.version1;
import com.vmware.vim.binding.sso.version.version1_5;
import com.vmware.vim.binding.vim.fault.SSPIChallenge;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidRequest;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.GssNegotiationClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InternalError;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.RequestExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vim.sso.client.util.codec.Base64;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.security.sso.SsoConfigurationProvider;
import com.vmware.vise.vim.security.sso.SsoServerInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;

/**
 * Contains various SSO helper methods.
 */
final class SsoUtilInternal {
   private static final Log _logger = LogFactory
         .getLog(SsoUtilInternal.class);

   static {
      // Add the Bouncy Castle security provider in order to work with the
      // custom X509v1 certificate
      Security.addProvider(new BouncyCastleProvider());
   }

   /**
    * Must match the whole InvalidRequest message, since String.matches is anchored at both ends.
    * Any version after "urn:sso/version" up to the next quote is accepted. A message with extra
    * text before or after does not match, and so does not trigger the fallback to version 1.
    */
   private static final String SSO_VERSION_NOT_SUPPORTED =
         "Request version 'urn:sso/version[^']+' and namespace 'urn:sso' are not supported";

   /**
    * Generates a self-signed X509 (version 1) certificate for the given key
    * pair, to be used with HOK tokens.
    *
    * @param keyPair
    *           The key pair whose public key is certified and whose private
    *           key signs the certificate
    * @return The generated X509 (version 1) certificate.
    * @throws InvalidKeyException
    *            Thrown if containing key is invalid
    * @throws IllegalStateException
    *            Thrown if the generator is in an incorrect state.
    * @throws NoSuchAlgorithmException
    *            Thrown when a particular cryptographic algorithm is requested
    *            but is not available in the environment
    * @throws SignatureException
    *            Thrown if a signature error occurs
    * @throws CertificateException
    *            Thrown if a certificate error occurs
    * @throws NoSuchProviderException
    *            Thrown if the security provider is not available
    */
   public synchronized static X509Certificate createHokCertificate(
         KeyPair keyPair)
         throws InvalidKeyException, IllegalStateException,
         NoSuchAlgorithmException, SignatureException, CertificateException,
         NoSuchProviderException {

      _logger.info("Generating a temporary client certificate to be used "
            + "with HOK tokens");

      // The same DN is used as issuer and subject, making the certificate self-signed.
      String dn = "C=AU, O=VMware vSphere Client, OU=VMware vSphere Client "
            + "Temporary Certificate";
      X509V1CertificateGenerator certificateGenerator =
            new X509V1CertificateGenerator();

      // The serial number is the creation time in milliseconds. Certificates made in different
      // milliseconds therefore get different serials.
      certificateGenerator
            .setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
      certificateGenerator.setIssuerDN(new X509Principal(dn));
      // Backdated by 1000 * 60 * 60 * 24 * 365 = 31,536,000,000 ms, which is 365 days. Together
      // with the matching forward offset, the certificate is valid for a two-year window centred
      // on creation time.
      certificateGenerator.setNotBefore(new Date(System.currentTimeMillis()
            - 1000L * 60 * 60 * 24 * 365));
      certificateGenerator.setNotAfter(new Date(System.currentTimeMillis()
            + (1000L * 60 * 60 * 24 * 365)));
      certificateGenerator.setSubjectDN(new X509Principal(dn));
      certificateGenerator.setPublicKey(keyPair.getPublic());
      // This algorithm name is resolved by the Bouncy Castle provider registered in the static
      // block.
      certificateGenerator.setSignatureAlgorithm("SHA1WithRSAEncryption");
      X509Certificate generatedCert =
            certificateGenerator.generate(keyPair.getPrivate());

      // Throws CertificateExpiredException or CertificateNotYetValidException if the generated
      // dates do not cover the current time.
      generatedCert.checkValidity(new Date());
      // Fails with SignatureException or InvalidKeyException if the public and private keys of the
      // pair do not belong together.
      generatedCert.verify(keyPair.getPublic());
      return generatedCert;
   }

   /**
    * Creates a VMODL client for the SSO admin service.
    *
    * @param ssoServerInfo
    *           the SSO information
    * @param retryCallback
    *           the retry callback for the client
    * @param ssoVersionType
    *           SSO version of the client stub to create
    * @return the client
    * @throws URISyntaxException
    *            thrown if the URL is malformed
    */
   public static Client createSsoAdminClient(
         SsoServerInfo ssoServerInfo,
         RequestRetryCallback retryCallback,
         Class<?> ssoVersionType)
         throws URISyntaxException {
      // Throws URISyntaxException for a malformed admin URL before any configuration is built.
      URI ssoAdminUri = new URI(ssoServerInfo.getAdminAppUrl());

      HttpClientConfiguration config =
            HttpClientConfiguration.Factory.newInstance();

      // Set up the client to use the trusted certificates
      // in the specified key store
      config.getHttpConfiguration()
            .setTrustStore(ssoServerInfo.getKeyStore());

      // A null callback leaves the configuration's default retry behaviour in place.
      if (retryCallback != null) {
         config.setRequestRetryCallback(retryCallback);
      }

      VmodlVersionMap vmodlVersionMap =
            VmodlVersionMap.Factory.getVmodlVersionMap();

      // The version class picks which SSO admin protocol version the stubs speak. The one-argument
      // and two-argument overloads use 1.5. getStsRootCertificates falls back to version 1 when
      // the server rejects 1.5.
      Client client = Client.Factory.createClient(
            ssoAdminUri,
            vmodlVersionMap.getVersion(ssoVersionType).getVersionClass(),
            config);

      return client;
   }

   /**
    * Creates a VMODL client for the SSO service. Defaults to SSO service 1_5
    * version.
    *
    * @param ssoServerInfo
    *           the SSO information
    * @param retryCallback
    *           the retry callback for the client
    * @return the client
    * @throws URISyntaxException
    *            if the URI is malformed
    */
   public static Client createSsoAdminClient(SsoServerInfo ssoServerInfo,
         RequestRetryCallback retryCallback) throws URISyntaxException {
      return createSsoAdminClient(
            ssoServerInfo,
            retryCallback,
            version1_5.class);
   }

   /**
    * Creates a VMODL client for the SSO service.
    *
    * @param ssoServerInfo
    *           the SSO information
    * @return the client
    * @throws URISyntaxException
    *            if the URI is malformed
    */
   public static Client createSsoAdminClient(SsoServerInfo ssoServerInfo)
         throws URISyntaxException {
      return createSsoAdminClient(ssoServerInfo, (RequestRetryCallback) null);
   }

   /**
    * Creates a VMODL client for the SSO admin service (version 1.5) whose HTTP settings come from
    * the given provider.
    *
    * @param ssoServerInfo
    *           the SSO information
    * @param httpConfigProvider
    *           gives the HTTP settings of the admin URL
    * @return the client
    * @throws URISyntaxException
    *            if the URI is malformed
    */
   public static Client createSsoAdminClient(SsoServerInfo ssoServerInfo,
         HttpConfigurationProvider httpConfigProvider) throws URISyntaxException {
      return createSsoAdminClient(ssoServerInfo, null, httpConfigProvider);
   }

   /**
    * Creates a VMODL client for the SSO admin service (version 1.5) whose HTTP settings come from
    * the given provider, trusting the key store of the SSO information.
    *
    * @param ssoServerInfo
    *           the SSO information
    * @param retryCallback
    *           the retry callback for the client, or null
    * @param httpConfigProvider
    *           gives the HTTP settings of the admin URL
    * @return the client
    * @throws URISyntaxException
    *            if the URI is malformed
    */
   public static Client createSsoAdminClient(SsoServerInfo ssoServerInfo,
         RequestRetryCallback retryCallback, HttpConfigurationProvider httpConfigProvider)
         throws URISyntaxException {
      URI ssoAdminUri = new URI(ssoServerInfo.getAdminAppUrl());
      HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
      config.setHttpConfiguration(httpConfigProvider.getHttpConfig(
            ssoServerInfo.getAdminAppUrl(), ssoServerInfo.getKeyStore(), null));
      if (retryCallback != null) {
         config.setRequestRetryCallback(retryCallback);
      }
      return Client.Factory.createClient(ssoAdminUri, VmodlVersionMap.Factory
            .getVmodlVersionMap().getVersion(version1_5.class).getVersionClass(), config);
   }

   /**
    * Retrieves the service content from the SSO admin service.
    *
    * @param ssoAdminClient
    *           the VMODL client for the SSO admin service
    * @return the service content
    * @throws InvalidCredentials
    * @throws ServiceFault
    */
   public static ServiceContent getSsoAdminServiceContent(
         Client ssoAdminClient)
         throws InvalidCredentials, ServiceFault {
      // Checked eagerly, so a missing client fails with IllegalArgumentException instead of deep
      // inside the stub call.
      if (ssoAdminClient == null) {
         throw new IllegalArgumentException("ssoAdminClient");
      }

      VmodlType ssoServiceInstanceVmodlType =
            VmodlTypeMap.Factory.getTypeMap().getVmodlType(
                  ServiceInstance.class);
      // Hand-built reference to the admin service entry point. The type is the WSDL name of
      // ServiceInstance and the value is the fixed instance id, so no lookup is needed to reach
      // it.
      ManagedObjectReference mor = new ManagedObjectReference();
      mor.setType(ssoServiceInstanceVmodlType.getWsdlName());
      mor.setValue("SsoAdminServiceInstance");

      ServiceInstance adminServiceInstance =
            ssoAdminClient.createStub(ServiceInstance.class, mor);
      ServiceContent adminServiceContent =
            adminServiceInstance.retrieveServiceContent();

      return adminServiceContent;
   }

   /**
    * Retrieves all STS trusted root certificates.
    *
    * @param ssoServerInfo
    *           the SSO information
    * @return array of STS root certificates
    * @throws URISyntaxException
    *            thrown if the URL is malformed
    * @throws ServiceFault
    *            thrown in case of a SSO error
    * @throws CertificateException
    *            thrown if the X.509 certificates cannot be decoded
    */
   private static X509Certificate[] getStsRootCertificates(
         SsoServerInfo ssoServerInfo)
         throws URISyntaxException, ServiceFault,
         CertificateException {
      // Kept outside the try so the finally block can shut down whichever client is current,
      // whether the 1.5 client or the version 1 fallback.
      Client ssoAdminClient = null;
      try {
         _logger.info("Requesting all STS trusted root certificates from "
               + ssoServerInfo.getAdminAppUrl());

         ssoAdminClient =
               createSsoAdminClient(ssoServerInfo);

         ServiceContent adminServiceContent;
         // Try to use the version 1.5 of the SSO service, but fall back to 1.0
         // in case the server does not support it
         try {
            adminServiceContent = getSsoAdminServiceContent(ssoAdminClient);
         } catch (InvalidRequest e) {
            String message = e.getMessage();
            // A null message, or any other InvalidRequest, is not a version mismatch. It is
            // rethrown unchecked and no fallback is tried.
            if (message == null
                  || !message.matches(SSO_VERSION_NOT_SUPPORTED)) {
               throw new RuntimeException(e);
            }

            // the current SSO server version is not supported, retry with SSO
            // 1.0 version
            ssoAdminClient.shutdown();
            // Cleared before the retry. If creating the version 1 client throws, the finally block
            // then skips the client that was already shut down.
            ssoAdminClient = null;
            ssoAdminClient =
                  createSsoAdminClient(ssoServerInfo, null, version1.class);

            // Fallback call on the version 1 client. A failure here propagates, and the finally
            // block shuts this client down.
            adminServiceContent = getSsoAdminServiceContent(ssoAdminClient);
         }

         ManagedObjectReference configMgmtSvcRef =
               adminServiceContent.getConfigurationManagementService();
         ConfigurationManagementService configMgmtSvc =
               ssoAdminClient.createStub(ConfigurationManagementService.class,
                     configMgmtSvcRef);

         // This is a remote call on the admin service. Every call to createStsConfiguration
         // repeats it along with the version negotiation above.
         String[] rootCerts = configMgmtSvc.getTrustedCertificates();
         CertificateFactory x509CertFactory =
               CertificateFactory.getInstance("X.509");

         List<X509Certificate> certList =
               new LinkedList<X509Certificate>();
         // Each entry is a Base64 string of a DER certificate. Result order follows the server's
         // order. An empty array from the server yields an empty result rather than an error.
         for (String rootCert : rootCerts) {
            byte[] rootCertBytes =
                  Base64.decodeBase64(rootCert.getBytes());

            ByteArrayInputStream rootCertStream =
                  new ByteArrayInputStream(rootCertBytes);

            // One undecodable entry aborts the whole call with CertificateException. Certificates
            // already parsed are discarded.
            X509Certificate x509Cert =
                  (X509Certificate) x509CertFactory
                        .generateCertificate(rootCertStream);
            certList.add(x509Cert);
         }
         return certList.toArray(new X509Certificate[certList.size()]);
      } finally {
         if (ssoAdminClient != null) {
            ssoAdminClient.shutdown();
         }
      }
   }

   /**
    * Exports a certificate in DER binary/ PEM format and outputs it to a file.
    *
    * @param certificate
    *           certificate to export
    * @param cerFile
    *           file to output the certificate to
    * @param isDer
    *           set to true if you need a DER binary representation of the
    *           certificate
    */
   private static void export(
         Certificate certificate,
         File cerFile,
         boolean isDer) {
      // Both are declared outside the try so the finally block can close whatever was opened.
      // Either may still be null if opening failed.
      FileOutputStream certFileStream = null;
      Writer keyWriter = null;
      try {
         byte[] derCertBytes = certificate.getEncoded();

         certFileStream = new FileOutputStream(cerFile);

         // DER output is the raw encoded bytes. Otherwise a PEM text block is written as UTF-8: a
         // BEGIN line, a single Base64 string, and an END line.
         if (isDer) {
            certFileStream.write(derCertBytes);
         } else {
            keyWriter =
                  new OutputStreamWriter(certFileStream, Charset
                        .forName("UTF-8"));

            keyWriter.write("-----BEGIN CERTIFICATE-----\n");
            keyWriter.write(Base64.encodeBase64String(derCertBytes));
            keyWriter.write("\n-----END CERTIFICATE-----\n");
            // Flushed so the encoded text reaches the file stream before it is closed.
            keyWriter.flush();
         }
      } catch (Exception e) {
         _logger.error("Error when exporting the certificate", e);
      } finally {
         StreamUtil.close(keyWriter);
         StreamUtil.close(certFileStream);
      }
   }

   /**
    * Generates a RSA key pair to be used with HOK tokens.
    *
    * @return the generated key pair
    */
   public synchronized static KeyPair createHokKeyPair() {
      _logger.info("Generating a temporary RSA key pair to be used "
            + "with HOK tokens");

      try {
         KeyPairGenerator keyGen =
               KeyPairGenerator.getInstance("RSA");

         // 2048-bit RSA. Each call creates a fresh pair, so callers that need a stable key must
         // keep the result themselves.
         keyGen.initialize(2048);

         return keyGen.generateKeyPair();
      } catch (NoSuchAlgorithmException e) {
         _logger.error("Error when generating the private key", e);

         // should never happen, as all JCEs are required to provide this
         // algorithm
         throw new RuntimeException(e);
      }
   }

   /**
    * Creates a STS client
    *
    * @param config
    *           the STS configuration
    * @return STS client
    */
   public static SecurityTokenService createSts(
         SecurityTokenServiceConfig config) {
      return DefaultSecurityTokenServiceFactory
                  .getSecurityTokenService(config);
   }

   /**
    * Creates STS configuration. This configuration contains SSL certificate
    * used for connecting to the sts url and trusted certificates
    *
    * @param ssoServerInfo
    *           the SSO information
    * @param holderOfKeyConfig
    *           the holder-of-key configuration
    * @return the STS configuration
    * @throws ServiceFault
    *            thrown if a SSO error occurs
    * @throws CertificateException
    *            thrown if an X.509 certificate can not be decoded
    * @throws URISyntaxException
    *            thrown if the URL is malformed
    * @throws NoSuchAlgorithmException
    *            thrown if the algorithm used for generating the public key is
    *            not available
    * @throws NoSuchProviderException
    *            thrown if the Bouncycastle provider has not been registered
    * @throws InvalidKeySpecException
    *            thrown in case of a invalid key
    * @throws InvalidKeyException
    *            thrown in case of a invalid key
    * @throws IllegalStateException
    * @throws SignatureException
    *            thrown if a signature exception occurs
    * @throws MalformedURLException
    *            thrown if the STS URL is malformed
    */
   public static SecurityTokenServiceConfig createStsConfiguration(
         SsoServerInfo ssoServerInfo,
         SecurityTokenServiceConfig.HolderOfKeyConfig holderOfKeyConfig)
         throws ServiceFault,
         CertificateException, URISyntaxException, NoSuchAlgorithmException,
         NoSuchProviderException, InvalidKeySpecException,
         InvalidKeyException, IllegalStateException, SignatureException,
         MalformedURLException {
      _logger.info("Preparing the STS configuration for "
            + ssoServerInfo.getStsUrl());

      X509Certificate sslCertificate =
            ssoServerInfo.getSslCertificate();

      // The STS endpoint is trusted only through the single SSL certificate from the SSO
      // information.
      SecurityTokenServiceConfig.ConnectionConfig connCfg =
            new SecurityTokenServiceConfig.ConnectionConfig(
                  new URL(ssoServerInfo.getStsUrl()),
                  new X509Certificate[] {
                     sslCertificate
                  },
                  null);
      // Token signatures are checked against the root certificates fetched live from the admin
      // service. This makes creating the configuration depend on the admin service being
      // reachable.
      SecurityTokenServiceConfig config =
            new SecurityTokenServiceConfig(
                  connCfg,
                  getStsRootCertificates(ssoServerInfo),
                  null,
                  holderOfKeyConfig);
      return config;
   }

   /**
    * Creates the STS configuration, as {@link #createStsConfiguration(SsoServerInfo,
    * SecurityTokenServiceConfig.HolderOfKeyConfig)}; the STS connection trusts the SSL
    * certificate of the SSO information, so the key store service adds nothing.
    */
   public static SecurityTokenServiceConfig createStsConfiguration(
         SsoServerInfo ssoServerInfo,
         SecurityTokenServiceConfig.HolderOfKeyConfig holderOfKeyConfig,
         KeystoreService ksService) throws Exception {
      return createStsConfiguration(ssoServerInfo, holderOfKeyConfig);
   }

   /**
    * Creates the STS configuration, as the three-argument overload. The STS client takes no
    * clock tolerance nor HTTP settings of its own, so the two providers add nothing to it.
    */
   public static SecurityTokenServiceConfig createStsConfiguration(
         SsoServerInfo ssoServerInfo,
         SecurityTokenServiceConfig.HolderOfKeyConfig holderOfKeyConfig,
         KeystoreService ksService, SsoConfigurationProvider ssoConfigProvider,
         HttpConfigurationProvider httpConfigProvider) throws Exception {
      return createStsConfiguration(ssoServerInfo, holderOfKeyConfig, ksService);
   }

   /**
    * Acquires a token from the STS using username and password.
    *
    * @param config
    *           the STS configuration
    * @param stsClient
    *           the STS client
    * @param username
    *           the username for which to request the token
    * @param password
    *           password of the user
    * @param spec
    *           the token specification
    * @return the SAML token
    * @throws CertificateNotYetValidException
    *            thrown if the certificate is not yet valid
    * @throws InvalidKeyException
    *            thrown if the key with which we are generating a signature is
    *            not valid
    * @throws IllegalStateException
    *            thrown if a state exception occurs
    * @throws NoSuchAlgorithmException
    *            thrown if the algorithm used for generating the public key is
    *            not available
    * @throws SignatureException
    *            thrown if a signature exception occurs
    * @throws CertificateException
    *            thrown if an X.509 certificate can not be decoded
    * @throws NoSuchProviderException
    *            thrown if the Bouncycastle provider has not been registered
    * @throws InvalidKeySpecException
    *            thrown if the key is invalid
    * @throws InvalidTokenException
    *            thrown if the token is not valid
    * @throws TokenRequestRejectedException
    *            thrown if the token request has been rejected
    * @throws InternalError
    *            thrown if an internal error occurs
    * @throws ServerCommunicationException
    *            thrown if a communication error with the STS occurs
    * @throws SsoException
    *            thrown if a SSO error occurs
    */
   public static SamlToken acquireToken(
         SecurityTokenServiceConfig config,
         SecurityTokenService stsClient,
         String username,
         String password,
         TokenSpec spec)
         throws CertificateNotYetValidException,
         InvalidKeyException, IllegalStateException, NoSuchAlgorithmException,
         SignatureException, CertificateException, NoSuchProviderException,
         InvalidKeySpecException, InvalidTokenException,
         TokenRequestRejectedException, InternalError,
         ServerCommunicationException, SsoException {
      // config is read here only to log the STS URL, but a null value is still rejected up front.
      // The stsClient argument is not checked.
      if (config == null) {
         throw new IllegalArgumentException("config");
      }
      if (spec == null) {
         throw new IllegalArgumentException("tokenSpec");
      }
      // The user name is logged; the password is only passed through to the STS client.
      _logger.info("Acquiring a SAML token for user " + username + " from "
            + config.getConnectionConfig().getUrl());
      return stsClient.acquireToken(username, password, spec);
   }

   /**
    * Acquires a token from the STS using the certificate
    *
    * @param config
    *           the STS configuration
    * @param stsClient
    *           the STS client
    * @param spec
    *           the token specification
    * @return the SAML token
    * @throws InternalError
    *            thrown if an internal error occurs
    * @throws ServerCommunicationException
    *            thrown if a communication error with the STS occurs
    * @throws ServerSecurityException
    *            thrown if a server security issues are occured.
    * @throws RequestExpiredException
    *            thrown if security header timestamp expired
    * @throws TimeSynchronizationException
    *            thrown if the client clock is out of synchronization with the
    *            server clock
    * @throws InvalidTokenException
    *            thrown if the token is not valid
    * @throws TokenRequestRejectedException
    *            thrown if the token request has been rejected
    * @throws CertificateValidationException
    *            thrown when certificate is not valid
    */
   public static SamlToken acquireTokenByCertificate(
         SecurityTokenServiceConfig config,
         SecurityTokenService stsClient,
         TokenSpec spec)
         throws InternalError, ServerCommunicationException,
         ServerSecurityException, RequestExpiredException,
         TimeSynchronizationException, InvalidTokenException,
         TokenRequestRejectedException, CertificateValidationException {
      // As in acquireToken: config serves only for the log line, and stsClient is not checked.
      if (config == null) {
         throw new IllegalArgumentException("config");
      }
      if (spec == null) {
         throw new IllegalArgumentException("tokenSpec");
      }
      _logger.info("Acquiring a SAML token by certificate from "
            + config.getConnectionConfig().getUrl());
      return stsClient.acquireTokenByCertificate(spec);
   }

   /**
    * Acquires a token from the STS using existing token
    *
    * @param config
    *           the STS configuration
    * @param stsClient
    *           the STS client
    * @param token
    *           existing token
    * @param spec
    *           the token specification
    * @return the SAML token
    * @throws CertificateNotYetValidException
    *            thrown if the certificate is not yet valid
    * @throws InvalidKeyException
    *            thrown if the key with which we are generating a signature is
    *            not valid
    * @throws IllegalStateException
    *            thrown if a state exception occurs
    * @throws NoSuchAlgorithmException
    *            thrown if the algorithm used for generating the public key is
    *            not available
    * @throws SignatureException
    *            thrown if a signature exception occurs
    * @throws CertificateException
    *            thrown if an X.509 certificate can not be decoded
    * @throws NoSuchProviderException
    *            thrown if the Bouncycastle provider has not been registered
    * @throws InvalidKeySpecException
    *            thrown if the key is invalid
    * @throws InvalidTokenException
    *            thrown if the token is not valid
    * @throws TokenRequestRejectedException
    *            thrown if the token request has been rejected
    * @throws InternalError
    *            thrown if an internal error occurs
    * @throws ServerCommunicationException
    *            thrown if a communication error with the STS occurs
    * @throws SsoException
    *            thrown if a SSO error occurs
    */
   public static SamlToken acquireTokenByToken(
         SecurityTokenServiceConfig config,
         SecurityTokenService stsClient,
         SamlToken token,
         TokenSpec spec)
         throws CertificateNotYetValidException,
         InvalidKeyException, IllegalStateException, NoSuchAlgorithmException,
         SignatureException, CertificateException, NoSuchProviderException,
         InvalidKeySpecException, InvalidTokenException,
         TokenRequestRejectedException, InternalError,
         ServerCommunicationException, SsoException {
      // The token is required here because its id is logged and it is the credential being
      // exchanged.
      if (config == null) {
         throw new IllegalArgumentException("config");
      }
      if (token == null) {
         throw new IllegalArgumentException("token");
      }
      if (spec == null) {
         throw new IllegalArgumentException("tokenSpec");
      }
      _logger.info("Exchanging token " + token.getId() + " for a new one using "
            + config.getConnectionConfig().getUrl());
      return stsClient.acquireTokenByToken(token, spec);
   }

   /**
    * Builds a SAML token from its XML representation.
    *
    * @param config
    *           the STS configuration
    * @param samlTokenXml
    *           the XML representation of the SAML token
    * @return the SAML token
    * @throws InvalidTokenException
    *            thrown if the specified XML does not contain a valid token
    */
   public static SamlToken buildToken(
         SecurityTokenServiceConfig config,
         String samlTokenXml)
         throws InvalidTokenException {
      _logger.info("Building a token from its XML representation");
      // The parsed token is validated against the trusted root certificates held in the given
      // configuration, so config must not be null.
      SamlToken parsedToken =
            DefaultTokenFactory.createToken(samlTokenXml, config
                  .getTrustedRootCertificates());
      return parsedToken;
   }

   /**
    * Obtains a GSS negotiation client from the STS.
    *
    * @param config
    *           the STS configuration
    * @param stsClient
    *           the STS client
    * @param spec
    *           the token specification
    * @return the GSS negotiation client
    * @throws CertificateNotYetValidException
    *            thrown if the certificate is not yet valid
    * @throws InvalidKeyException
    *            thrown if the key with which we are generating a signature is
    *            not valid
    * @throws IllegalStateException
    *            thrown if a state exception occurs
    * @throws NoSuchAlgorithmException
    *            thrown if the algorithm used for generating the public key is
    *            not available
    * @throws SignatureException
    *            thrown if a signature exception occurs
    * @throws CertificateException
    *            thrown if an X.509 certificate can not be decoded
    * @throws NoSuchProviderException
    *            thrown if the Bouncycastle provider has not been registered
    * @throws InvalidKeySpecException
    *            thrown if the key is invalid
    */
   public static GssNegotiationClient obtainGssNegotiationClient(
         SecurityTokenServiceConfig config,
         SecurityTokenService stsClient,
         TokenSpec spec)
         throws CertificateNotYetValidException,
         InvalidKeyException, IllegalStateException, NoSuchAlgorithmException,
         SignatureException, CertificateException, NoSuchProviderException,
         InvalidKeySpecException {

      // Only spec is checked here; config is not read.
      if (spec == null) {
         throw new IllegalArgumentException("tokenSpec");
      }

      return stsClient.obtainGssNegotiationClient(spec);
   }

   /**
    * Continues the GSS negotiation process. If the negotiation process is
    * finished, returns the SAML token that was acquired. Otherwise, the
    * <code>SSPIChallenge</code> exception thrown has the next leg of the
    * negotiation in its body so that the client can continue the process.
    *
    * @param negotiationClient
    *           the GSS negotiation client
    * @param response
    *           the response
    * @return the SAML token
    * @throws SSPIChallenge
    *            thrown if the negotiation is not finished yet
    * @throws IOException
    *            thrown if an IO error occurs
    * @throws InvalidTokenException
    *            thrown if the token is not valid
    * @throws TokenRequestRejectedException
    *            thrown if the token request has been rejected
    * @throws InternalError
    *            thrown if an internal error has occurred
    * @throws ServerCommunicationException
    *            thrown if a communication error has occurred
    * @throws CertificateValidationException
    *            thrown when certificate is not valid
    */
   public static SamlToken negotiateToken(
         GssNegotiationClient negotiationClient,
         String response) throws SSPIChallenge, IOException,
         InvalidTokenException, TokenRequestRejectedException, InternalError,
         ServerCommunicationException, CertificateValidationException {
      // The response is Base64 text from the client. It is decoded before being passed to the
      // negotiation client, and the returned leg is re-encoded the same way.
      GssNegotiationClient.GssNegotiationResult negotiationResult =
            negotiationClient.negotiateToken(Base64
                  .decodeBase64(response));
      // A null token means negotiation is not finished. The next leg reaches the caller only
      // through the thrown SSPIChallenge. The caller must send it to the peer and call again with
      // the peer's reply, using the same negotiation client.
      if (negotiationResult.getToken() != null) {
         // The negotiation process is finished
         return negotiationResult.getToken();
      } else {
         // We have the next leg
         String leg = Base64.encodeBase64String(negotiationResult.getLeg());
         throw new SSPIChallenge(leg);
      }
   }

   /**
    * Renew token
    *
    * @param config
    *           the STS configuration
    * @param stsClient
    *           the STS client
    * @param token
    *           token to renew
    * @param duration
    *           lifetime of the token
    * @throws CertificateNotYetValidException
    * @throws InvalidKeyException
    * @throws IllegalStateException
    * @throws NoSuchAlgorithmException
    * @throws SignatureException
    * @throws CertificateException
    * @throws NoSuchProviderException
    * @throws InvalidKeySpecException
    * @throws InvalidTokenException
    * @throws TokenRequestRejectedException
    * @throws InternalError
    * @throws ServerCommunicationException
    * @throws SsoException
    */
   public static SamlToken renewToken(
         SecurityTokenServiceConfig config,
         SecurityTokenService stsClient,
         SamlToken token,
         long duration)
         throws CertificateNotYetValidException,
         InvalidKeyException, IllegalStateException, NoSuchAlgorithmException,
         SignatureException, CertificateException, NoSuchProviderException,
         InvalidKeySpecException, InvalidTokenException,
         TokenRequestRejectedException, InternalError,
         ServerCommunicationException, SsoException {
      // The duration is passed to the STS client unchanged, without any range check here.
      if (config == null) {
         throw new IllegalArgumentException("config");
      }
      if (token == null) {
         throw new IllegalArgumentException("token");
      }
      _logger.info("Renewing token " + token.getId()
            + " using " + config.getConnectionConfig().getUrl());

      return stsClient.renewToken(token, duration);
   }

   /**
    * Validate token
    *
    * @param config
    *           the STS configuration
    * @param stsClient
    *           the STS client
    * @param token
    *           token
    * @return boolean
    * @throws CertificateNotYetValidException
    * @throws InvalidKeyException
    * @throws IllegalStateException
    * @throws NoSuchAlgorithmException
    * @throws SignatureException
    * @throws CertificateException
    * @throws NoSuchProviderException
    * @throws InvalidKeySpecException
    * @throws InvalidTokenException
    * @throws InternalError
    * @throws ServerCommunicationException
    * @throws SsoException
    */
   public static boolean validateToken(
         SecurityTokenServiceConfig config,
         SecurityTokenService stsClient,
         SamlToken token)
         throws CertificateNotYetValidException,
         InvalidKeyException, IllegalStateException, NoSuchAlgorithmException,
         SignatureException, CertificateException, NoSuchProviderException,
         InvalidKeySpecException, InvalidTokenException, InternalError,
         ServerCommunicationException, SsoException {
      // The boolean result comes from the STS client, and other failures arrive as the declared
      // exceptions.
      if (config == null) {
         throw new IllegalArgumentException("config");
      }
      if (token == null) {
         throw new IllegalArgumentException("token");
      }
      _logger.info("Validating token " + token.getId()
            + " using " + config.getConnectionConfig().getUrl());
      return stsClient.validateToken(token);
   }

   /**
    * Checks if the token is about to expire in the next two minutes.
    *
    * @param samlToken
    *           the SAML token
    * @return true, if the token is about to expire in the next two minutes
    * @throws InvalidTokenException
    *            thrown if the token has expired
    */
   public static boolean checkTokenLifetime(SamlToken samlToken)
         throws InvalidTokenException {
      // The parameter is named "token" in the exception message, matching the other methods.
      if (samlToken == null) {
         throw new IllegalArgumentException("token");
      }

      Date expiresAt = samlToken.getExpirationTime();
      Date now = Calendar.getInstance().getTime();

      // Milliseconds left until expiry. For example, expiry at 10:05:00 checked at 10:03:30 gives
      // 90,000, which is within the window, so the method returns true.
      long delta = expiresAt.getTime() - now.getTime();

      // Zero counts as expired: a token expiring at exactly this millisecond is rejected.
      if (delta <= 0) {
         throw new InvalidTokenException("token expired");
      }

      // The window is 2 * 60 * 1000 = 120,000 ms. A token with exactly two minutes left returns
      // true, and one with 120,001 ms left returns false.
      return delta <= 2 * 60 * 1000;
   }
}
