/*
 * Extends the Apache XML-RPC client so that each instance installs its own transport factory. That
 * factory is either a plain HTTP one or, for HTTPS, an SSL one whose socket factory and hostname
 * verifier come from a ThumbprintTrustManager. A thumbprint or keystore constructor selects HTTPS
 * and the others select HTTP, while the URL-taking constructors choose by whether that argument is
 * null. Custom headers and the last response headers pass through the installed factory, which is
 * kept in _httpTransportFactory next to the library's own transport factory setting. Changing the
 * thumbprint rebuilds the factory.
 */
package com.vmware.vise.vim.commons.xmlrpc;

import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ssl.SslThumbprintVerifier;

import java.net.URL;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Wraps the apache xmlrpc client, handles http and https, and uses
 * a certificate thumbprint based trust manager for https.
 *
 */
public class XmlRpcClient extends org.apache.xmlrpc.client.XmlRpcClient {

   // Constants
   private static final String COOKIE_KEY = "Cookie";

   private static final Log _logger = LogFactory.getLog(XmlRpcClient.class);

   /**
    * Certificate thumbprint the HTTPS trust manager checks against; used only when _keystore is
    * null.
    */
   private String _thumbprint;
   /**
    * When non-null, the trust manager is built from this keystore instead of the thumbprint; it is
    * fixed at construction.
    */
   private final KeyStore _keystore;
   private Map<String, String> _customHeaders;

   /* (non-Javadoc)
    * @see com.vmware.vise.vim.commons.xmlrpc.HeaderAwareXmlRpcHttpTransportFactory
    */
   public HeaderAwareXmlRpcHttpTransportFactory _httpTransportFactory;

   public XmlRpcClient() {
      super();
      _keystore = null;
      setupXmlRpcClientForHttp();
   }

   /**
    * Always sets up HTTPS, even when pThumbprint is null.
    */
   public XmlRpcClient(String pThumbprint) {
      super();
      _thumbprint = pThumbprint;
      _keystore = null;
      setupXmlRpcClientForHttps();
   }

   public XmlRpcClient(KeyStore pKeystore) {
      super();
      _keystore = pKeystore;
      setupXmlRpcClientForHttps();
   }

   public XmlRpcClient(Map<String, String> customHeaders) {
      super();
      _keystore = null;
      _customHeaders = customHeaders;
      setupXmlRpcClientForHttp();
   }

   public XmlRpcClient(String pThumbprint, Map<String, String> customHeaders) {
      super();
      _thumbprint = pThumbprint;
      _keystore = null;
      _customHeaders = customHeaders;
      setupXmlRpcClientForHttps();
   }

   public XmlRpcClient(KeyStore pKeystore, Map<String, String> customHeaders) {
      super();
      _keystore = pKeystore;
      _customHeaders = customHeaders;
      setupXmlRpcClientForHttps();
   }

   /**
    * Delegates with a null thumbprint, so this client uses plain HTTP.
    */
   public XmlRpcClient(URL pUrl) {
      this((String)null, pUrl, false);
   }

   public XmlRpcClient(URL pUrl, boolean isEnabledForExtensions) {
      this((String)null, pUrl, isEnabledForExtensions);
   }

   public XmlRpcClient(String pThumbprint, URL pUrl, boolean isEnabledForExtensions) {
      super();
      _thumbprint = pThumbprint;
      _keystore = null;
      XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
      config.setServerURL(pUrl);
      config.setEnabledForExtensions(isEnabledForExtensions);
      setConfig(config);
      // These constructors take no custom headers, so the factory gets a null header map and sends
      // only the library's own headers until setCustomHeaders is called.
      if (_thumbprint == null) {
         setupXmlRpcClientForHttp();
      } else {
         setupXmlRpcClientForHttps();
      }
   }
   
   public XmlRpcClient(KeyStore pKeystore, URL pUrl, boolean isEnabledForExtensions) {
      super();
      _keystore = pKeystore;
      XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
      config.setServerURL(pUrl);
      config.setEnabledForExtensions(isEnabledForExtensions);
      setConfig(config);
      if (_keystore == null) {
         setupXmlRpcClientForHttp();
      } else {
         setupXmlRpcClientForHttps();
      }
   }

   /**
    * Getter for ssl thumbprint.
    * 
    * @return ssl thumbprint.
    */
   public String getThumbprint() {
      return _thumbprint;
   }

   /**
    * Setter for ssl thumbprint.
    */
   public void setThumbprint(String pThumbprint) {
      // If the thumbprint is unchanged, then
      // we don't need to redo the entire setup.
      if ( (pThumbprint != null && pThumbprint.equals(_thumbprint)) ||
            pThumbprint == null && _thumbprint == null ) {
         return;
      }

      // Null and null count as unchanged, but "" versus null does not. Example: with no keystore,
      // changing from "ab" to "" or null switches to plain HTTP. With a keystore, any change
      // rebuilds HTTPS, where the keystore decides trust and the thumbprint is ignored.
      _thumbprint = pThumbprint;
      if (_keystore == null && StringUtil.isNullOrEmpty(_thumbprint)) {
         setupXmlRpcClientForHttp();
      } else {
         setupXmlRpcClientForHttps();
      }
   }

   /**
    * Getter for custom request headers.
    * 
    * @return custom request headers.
    */
   public Map<String, String> getCustomHeaders() {
      return _customHeaders;
   }

   /**
    * Setter for custom request headers.
    * 
    * @param customHeaders Custom request headers.
    */
   public void setCustomHeaders(Map<String, String> customHeaders) {
      _customHeaders = customHeaders;
      // The map is kept here so a later factory rebuild picks it up, and it is forwarded so an
      // already created transport uses it on its next request.
      _httpTransportFactory.setCustomRequestHeaders(_customHeaders);
   }
   
   /**
    * Getter for detailed response headers of the last transaction this client made.
    * 
    * @return response headers
    */
   public Map<String, List<String>> getLastTransactionResponseHeaders() {
      // Reads from whichever factory is installed now, so after a rebuild by setThumbprint the
      // earlier factory's headers are no longer returned. The HTTP factory gives null before any
      // request.
      return _httpTransportFactory.getLastTransactionResponseHeaders();
   }

   private void setupXmlRpcClientForHttps() {

      try {
         SSLContext sslContext = SSLContext.getInstance("SSL");
         SslThumbprintVerifier sslVerifier = null;
         ThumbprintTrustManager thumbprintTrustManager = null;
         // A keystore takes precedence: the trust manager gets either the keystore and no
         // verifier, or a verifier holding _thumbprint and no keystore.
         if (_keystore != null) {
            thumbprintTrustManager =  new ThumbprintTrustManager(_keystore, null);
         } else {
            sslVerifier = new SslThumbprintVerifier();
            sslVerifier.setThumbprint(_thumbprint);
            thumbprintTrustManager =  new ThumbprintTrustManager(null, sslVerifier);
         }

         sslContext.init(
               null,       // KeyManagers
               new TrustManager[] { thumbprintTrustManager }, // Trust manager based on certificate thumbprint, if set.
               null);      // SecureRandom int generator to use

         // Verifies the hostname being connected to.
         ThumbprintTrustManager.HostnameVerifier hv = thumbprintTrustManager.new HostnameVerifier();

         // Socket factory using the thumbprint based trust manager:
         SSLSocketFactory factory = sslContext.getSocketFactory();

         // The socket factory and hostname verifier are given to the factory before its transport
         // exists; it copies them into the transport when getTransport or setProxy first creates
         // it.
         SslXmlRpcHttpTransportFactory httpTransportFactory = new SslXmlRpcHttpTransportFactory(this, _customHeaders);
         httpTransportFactory.setSSLSocketFactory(factory);
         httpTransportFactory.setHostnameVerifier(hv);
         // Both are set because the library sends requests through its transport factory, while
         // header access goes through the field typed by the header-aware interface.
         this.setTransportFactory(httpTransportFactory);
         this._httpTransportFactory = httpTransportFactory;

      } catch (Exception e) {
         // The exception is logged and not rethrown, so the client's factory fields stay as they
         // were before this call.
         _logger.error("Error when initializing XML RPC Client", e);
      }

   }
   /**
    * Installs a new plain HTTP factory built with the current custom headers; its transport is
    * created on first use.
    */
   private void setupXmlRpcClientForHttp() {
      CommonXmlRpcHttpTransportFactory httpTransportFactory = new CommonXmlRpcHttpTransportFactory(this, _customHeaders);
      this.setTransportFactory(httpTransportFactory);
      this._httpTransportFactory = httpTransportFactory;
   }
   
}
