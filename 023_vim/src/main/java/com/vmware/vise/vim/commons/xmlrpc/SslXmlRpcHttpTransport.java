package com.vmware.vise.vim.commons.xmlrpc;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransport;

/**
 * SslXmlRpcHttpTransport subclasses org.apache.xmlrpc.client.XmlRpcSun15HttpTransport,
 * which handles the IO of XML RPC over HTTPS, and adds custom request headers.
 *
 */
public class SslXmlRpcHttpTransport extends XmlRpcSun15HttpTransport {
   private Map<String, String> _customHeaders;
   private Map<String, List<String>> _lastTransactionResponseHeaders;
   private HostnameVerifier _hostnameVerifier;

   /**
    * Constructor.
    *
    * @param pClient
    * @param customHeaders
    */
   public SslXmlRpcHttpTransport(org.apache.xmlrpc.client.XmlRpcClient pClient, Map<String, String> customHeaders) {
      super(pClient);
      _customHeaders = customHeaders;
   }

   /**
    * Initializes the HTTP headers and adds the custom headers.
    *
    * @param pRequest
    * @throws org.apache.xmlrpc.client.XmlRpcClientException
    */
   @Override
   protected void initHttpHeaders(XmlRpcRequest pRequest) throws XmlRpcClientException {
      // Defaults go in first; same-named custom headers are applied after them.
      super.initHttpHeaders(pRequest);
      
      // With a null map, no custom headers are added.
      if (_customHeaders == null) {
         return;
      }
      // Set custom headers
      for (String headerName : _customHeaders.keySet()) {
         setRequestHeader(headerName, _customHeaders.get(headerName));
      }
   }

   /**
    * Opens the connection with this transport's hostname verifier, if one is set.
    */
   @Override
   protected URLConnection newURLConnection(URL pURL) throws IOException {
      URLConnection conn = super.newURLConnection(pURL);
      if (_hostnameVerifier != null && conn instanceof HttpsURLConnection) {
         ((HttpsURLConnection) conn).setHostnameVerifier(_hostnameVerifier);
      }
      return conn;
   }

   /**
    * Sets the hostname verifier of the HTTPS connections opened afterwards.
    */
   public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
      _hostnameVerifier = hostnameVerifier;
   }

   /**
    * Captured before super.close() releases the connection, so headers are read while it is still
    * open. Overwritten on every close.
    */
   @Override
   protected void close() throws XmlRpcClientException {
      // Get detailed headers of the response.
      _lastTransactionResponseHeaders = ((HttpURLConnection) getURLConnection()).getHeaderFields();
      super.close();
   }

   /**
    * Setter for custom request headers.
    * 
    *  @param customHeaders Custom request headers
    */
   public void setCustomRequestHeader(Map<String, String> customHeaders) {
      // Used from the next request onward, when initHttpHeaders runs again.
      _customHeaders = customHeaders;
   }
   
   /**
    * Getter for detailed response headers of the last transaction this transport made.
    * 
    * @return response headers
    */
   public Map<String, List<String>> getLastTransactionResponseHeaders() {
      return _lastTransactionResponseHeaders;
   }
}
