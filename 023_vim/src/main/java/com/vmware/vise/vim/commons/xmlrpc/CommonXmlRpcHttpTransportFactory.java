/*
 * Supplies the plain HTTP transport for the client, building one CommonXmlRpcHttpTransport on the
 * first getTransport call and returning that same instance afterwards. Custom request headers are
 * held in the factory until the transport exists and are then forwarded to it. Response-header
 * queries go to the cached transport.
 */
package com.vmware.vise.vim.commons.xmlrpc;

import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;

/**
 * CommonXmlRpcHttpTransportFactory creates (and caches) a CommonXmlRpcHttpTransport instance.
 *
 * It subclasses org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory.
 *
 */
public class CommonXmlRpcHttpTransportFactory extends XmlRpcSunHttpTransportFactory implements HeaderAwareXmlRpcHttpTransportFactory {
   private Map<String, String> _customHeaders;
   /**
    * Null until the first getTransport call; afterwards every call returns this instance, so all
    * requests of the client share its header map and last response headers.
    */
   private CommonXmlRpcHttpTransport _transport;
   
   /**
    * Constructor.
    *
    * @param pClient
    * @param customHeaders custom request headers
    */
   public CommonXmlRpcHttpTransportFactory(org.apache.xmlrpc.client.XmlRpcClient pClient, Map<String, String> customHeaders) {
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
         _transport = new CommonXmlRpcHttpTransport(getClient(), _customHeaders);
      }
      return _transport;
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.vim.commons.xmlrpc.HeaderAwareXmlRpcHttpTransportFactory#setCustomRequestHeaders(java.util.Map)
    */
   @Override
   public void setCustomRequestHeaders(Map<String, String> customHeaders) { 
      _customHeaders = customHeaders;
      // Before a transport exists, keeping the map is enough, because getTransport passes it to
      // the transport's constructor.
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
      // With no transport created yet no request has run, so the result is null rather than an
      // empty map.
      if (_transport == null) {
         return null;
      }
      return _transport.getLastTransactionResponseHeaders();
   }
}
