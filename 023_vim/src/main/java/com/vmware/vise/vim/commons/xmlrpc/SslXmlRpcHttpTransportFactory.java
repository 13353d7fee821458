package com.vmware.vise.vim.commons.xmlrpc;

import java.net.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;

import org.apache.xmlrpc.client.XmlRpcSun15HttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;

/**
 * SslXmlRpcHttpTransportFactory creates (and caches) a SslXmlRpcHttpTransport instance.
 *
 * It subclasses org.apache.xmlrpc.client.XmlRpcSun15HttpTransportFactory.
 *
 */
public class SslXmlRpcHttpTransportFactory extends XmlRpcSun15HttpTransportFactory implements HeaderAwareXmlRpcHttpTransportFactory {
   /**
    * Kept so that a transport created later in getTransport gets the same proxy.
    */
   private Proxy _proxy;
   private Map<String, String> _customHeaders;
   private HostnameVerifier _hostnameVerifier;
   private SslXmlRpcHttpTransport _transport;

   /**
    * Constructor
    *
    * @param pClient
    * @param customHeaders custom request headers
    */
   public SslXmlRpcHttpTransportFactory(org.apache.xmlrpc.client.XmlRpcClient pClient, Map<String, String> customHeaders) {
      super(pClient);
      _customHeaders = customHeaders;
   }

   /**
    * @see org.apache.xmlrpc.client.XmlRpcTransportFactory#getTransport
    *
    * @return
    */
   public XmlRpcTransport getTransport() {
      if (_transport == null) {
         // The new transport takes the socket factory currently set on this factory, plus the
         // stored proxy.
         _transport = new SslXmlRpcHttpTransport(getClient(), _customHeaders);
         _transport.setSSLSocketFactory(getSSLSocketFactory());
         _transport.setHostnameVerifier(_hostnameVerifier);
         _transport.setProxy(_proxy);
      }
      return _transport;
   }

   /**
    * Sets a proxy to use for the connection.
    *
    * @param proxy the proxy to be used for connection
    */
   @Override
   public void setProxy(Proxy proxy) {
      // Creates the transport if none exists yet, so the proxy is applied to it. getTransport then
      // reuses this instance as it is.
      super.setProxy(proxy);
      _proxy = proxy;
      if (_transport == null) {
         _transport = new SslXmlRpcHttpTransport(getClient(), _customHeaders);
         _transport.setSSLSocketFactory(getSSLSocketFactory());
         _transport.setHostnameVerifier(_hostnameVerifier);
      }
      _transport.setProxy(proxy);
   }

   /**
    * Sets the hostname verifier of the HTTPS connections of a transport created afterwards.
    */
   public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
      _hostnameVerifier = hostnameVerifier;
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.vim.commons.xmlrpc.HeaderAwareXmlRpcHttpTransportFactory#setCustomRequestHeaders(java.util.Map)
    */
   @Override
   public void setCustomRequestHeaders(Map<String, String> customHeaders) { 
      // Stored for a transport not yet created; pushed to the existing one otherwise.
      _customHeaders = customHeaders;
      if (_transport == null) {
         return;
      }
      _transport.setCustomRequestHeader(_customHeaders);
   }

   /*
    * @see com.vmware.vise.vim.commons.xmlrpc.HeaderAwareXmlRpcHttpTransportFactory#getLastTransactionResponseHeaders()
    */
   @Override
   public Map<String, List<String>> getLastTransactionResponseHeaders() {
      if (_transport == null) {
         return Collections.emptyMap();
      }
      return _transport.getLastTransactionResponseHeaders();
   }
}
