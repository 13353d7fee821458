package com.vmware.vise.vim.cloudvm.impl;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcClient;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcHttpTransportException;

/**
 * Extends the XmlRpcClient and offers login to the cloud vm xml-rpc server
 */
public class CloudVmXmlRpcClient extends XmlRpcClient {
   /**
    * The login request carries the bearer token in this query parameter. The server answers with
    * the PRE_AUTHENTICATED cookie, which later calls send instead.
    */
   private static final String SAML_QUERY_PARAM = "SAMLResponse";
   private static final String AUTH_COOKIE_NAME = "PRE_AUTHENTICATED";

   private String _authCookieValue = null;
   /**
    * Set together with a null cookie after a 401 on the login request. It makes the next call go
    * through login again.
    */
   private boolean _authenticationFailed = false;

   private static final Log _logger = LogFactory.getLog(CloudVmXmlRpcClient.class);

   private SsoService _ssoService;

   /**
    * Constructor
    * @param service used to acquire the bearer token for the login
    * @param keyStore containing the vcs certificates to trust
    * @param url to the xml-rpc server
    * @param trustAll trust all certificates
    */
   public CloudVmXmlRpcClient(SsoService service, final KeyStore keyStore, final URL url, final boolean trustAll) {
      super(keyStore, url, trustAll);
      _ssoService = service;
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.vim.commons.xmlrpc.XmlRpcClient#execute(java.lang.String, java.lang.Object[])
    */
   @Override
   public synchronized Object execute(String methodName, Object[] params) throws XmlRpcException {
      /*
       * If we have an auth cookie and authentication has not failed, attempt to
       * call the method, we may need to login if we get an exception
       */
      Object ret;
      // The method is synchronized because the cookie, the failure flag, the custom headers and
      // the shared config's server URL all change during a call. Concurrent calls would mix them
      // up.
      if (_authCookieValue == null || _authenticationFailed) {
         // We need to do a login and we don't catch and swallow the exception.
         ret = executeWithLogin(methodName, params);
      } else {
         try {
            setLoginCookie(_authCookieValue);
            ret = super.execute(methodName, params);

         } catch (XmlRpcHttpTransportException ex) {
            // Only a 401 means the cookie was refused. Other transport errors propagate without a
            // retry.
            if (ex.getStatusCode() != 401) {
               throw ex;
            }

            // The cookie was rejected, run again with the login URL.
            _authCookieValue = null;
            setLoginCookie(null);
            // The call is retried once through the login URL. A 401 there is rethrown to the
            // caller.
            ret = executeWithLogin(methodName, params);
         }
      }
      return ret;
   }

   /**
    * Executes the call through the login URL when no auth cookie is present and
    * stores the auth cookie returned by the server.
    */
   private Object executeWithLogin(String methodName, Object[] params)
         throws XmlRpcException {
            // When a cookie is held the plain server URL is used. Otherwise the login URL with the
            // token is swapped in for this one call.
            final boolean executeWithCookie = _authCookieValue != null;
            XmlRpcClientConfigImpl config = (XmlRpcClientConfigImpl) getConfig();
            URL serverURL = config.getServerURL();

            if (!executeWithCookie) {
               // If no cookie do login
               URL loginUrl = getLoginUrl(serverURL);
               if (loginUrl == null) {
                  throw new XmlRpcException("Could not acquire a bearer token for the login");
               }
               // The shared config is changed in place, so the finally block must restore the URL
               // or every later call would carry the token.
               config.setServerURL(loginUrl);
            }

            Object result = null;
            XmlRpcException toThrow = null;
            try {
               result = super.execute(methodName, params);
            } catch (XmlRpcHttpTransportException e) {
               if (e.getStatusCode() == 401) {
                  _logger.error("Authentication to the appliance manager failed", e);
                  /*
                   * Set the authCookieValue to be null, user needs to re login.
                   */
                  _authCookieValue = null;
                  setLoginCookie(null);
                  _authenticationFailed = true;
               }
               throw e;
            } catch (XmlRpcException e) {
               // Other errors are held back so the cookie from the response headers is still
               // recorded before rethrowing.
               toThrow = e;
            } finally {
               if (!executeWithCookie) {
                  // Restore the original server URL
                  config.setServerURL(serverURL);
               }
            }

            // When no cookie comes back, _authCookieValue becomes null and the next call logs in
            // again.
            String cookie = getAuthCookieValueFromHeaders(getLastTransactionResponseHeaders());
            if (cookie == null) {
               _logger.error("Authenticated to the appliance management, but no cookie returned.");
            }
            _authCookieValue = cookie;
            _authenticationFailed = false;

            if (toThrow != null) {
               throw toThrow;
            }

            return result;
   }

   /**
    * Gets a new bearer token by exchanging the SSO token of the session.
    * @return SamlToken authenticated bearer token
    */
   private SamlToken getBearerToken() {
      SamlToken ssoToken = AuthSessionUtil.getSsoToken();
      Date now = new Date();
      // This is the remaining lifetime of the session token in seconds. For example, an expiry
      // 600000 ms after now gives 600, so the bearer token asks for no more than that.
      long validity = (ssoToken.getExpirationTime().getTime() - now.getTime()) / 1000;

      TokenSpec tokenSpec = new TokenSpec.Builder(validity)
      .delegationSpec(new TokenSpec.DelegationSpec(ssoToken.isDelegable()))
      .renewable(ssoToken.isRenewable()).confirmation(TokenSpec.Confirmation.NONE)
      .audienceRestriction(ssoToken.getAudience())
      .advice(ssoToken.getAdvice()).createTokenSpec();

      SamlToken samlToken = null;
      try {
         // On an SSO error this returns null after logging. No exception reaches the caller.
         samlToken = _ssoService.acquireTokenByToken(ssoToken, tokenSpec);
      } catch (SsoServiceException ex) {
         _logger.error("Could not construct bearer token", ex);
      }

      return samlToken;
   }

   /**
    * Constructs url which can be used to login to the server
    * @param uri ULR to the remote endpoint.
    * @return URL used for login, or null if no bearer token could be acquired
    */
   private URL getLoginUrl(final URL uri) {
      String bearerToken = getAuthorizationParameter(getBearerToken());
      if (bearerToken == null) {
         return null;
      }
      String samlQueryParam = String.format("%s=%s", SAML_QUERY_PARAM, bearerToken);
      /*
       * If the uri already has query parameters, url should be constructed
       * explicitly
       */
      final String delimiter = StringUtil.isNullOrEmpty(uri.getQuery()) ? "?"
            : "&";
            String urlString = uri.toString();
            String retUrlString = String.format("%s%s%s", urlString, delimiter,
                  samlQueryParam);
            URL retUri = null;
            try {
               retUri = new URL(retUrlString);
            } catch (MalformedURLException e) {
               _logger.error("Malformed URL while trying to authenticate to applmgmt", e);
               // Falls back to the plain URL, so the call goes out without a token.
               retUri = uri;
            }
            return retUri;
   }

   /**
    * Constructs the authorization parameter needed for the authorization request towards
    * applmgmt
    * @param token SamlToken to be used for the authorization request header
    * @return String containing the authorization parameter
    */
   private static String getAuthorizationParameter(SamlToken token) {
      if (token == null) {
         return null;
      }

      // getBytes uses the platform default charset.
      String ssoTokenXml = token.toXml();
      String ssoTokenB64Encoded = new String(
            Base64.encodeBase64(ssoTokenXml.getBytes()));

      String authzParam = ssoTokenB64Encoded;
      try {
         // Encoding turns the Base64 characters '+', '/' and '=' into percent escapes so the token
         // stays intact as a query value.
         authzParam = URLEncoder.encode(ssoTokenB64Encoded, "UTF-8");
      } catch (UnsupportedEncodingException ex) {
         _logger.error("UTF-8 is not supported", ex);
      }
      return authzParam;
   }

   /**
    * Returns the PRE_AUTHENTICATED cookie value extracted from the headers
    * @param headers from the http response to the xml-rpc call
    * @return String cookie value
    */
   private String getAuthCookieValueFromHeaders(Map<String, List<String>> headers) {
      // Returns the first PRE_AUTHENTICATED value found across all Set-Cookie headers, or null if
      // there is none.
      List<String> cookies = headers.get("Set-Cookie");
      if (cookies == null) {
         return null;
      }

      for (String cookieHeader : cookies) {
         List<HttpCookie> parsedCookies = HttpCookie.parse(cookieHeader);
         for (HttpCookie cookie : parsedCookies) {
            if (AUTH_COOKIE_NAME.equals(cookie.getName())) {
               return cookie.getValue();
            }
         }
      }
      return null;
   }

   /**
    * Sets the login cookie to be used for the next call
    * @param cookie String value to be set as cookie header
    */
   private void setLoginCookie(String cookie) {
      Map<String, String> customHeaders = new HashMap<String, String>();
      if (cookie != null) {
         // The parameter only decides whether the header is sent. The value written is always
         // _authCookieValue.
         customHeaders.put("Cookie", String.format("%s=%s", AUTH_COOKIE_NAME, _authCookieValue));
      }
      // A null cookie passes an empty map, so no Cookie header is set.
      setCustomHeaders(customHeaders);
   }
}
