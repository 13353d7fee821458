package com.vmware.vise.vim.commons.xmlrpc;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

/**
 * CommonXmlRpcHttpTransport subclasses org.apache.xmlrpc.client.XmlRpcSunHttpTransport,
 * which handles the IO of XML RPC over HTTP, and adds custom request headers.
 *
 */
public class CommonXmlRpcHttpTransport extends XmlRpcSunHttpTransport {
   private Map<String, String> _customHeaders;
   private Map<String, List<String>> _lastTransactionResponseHeaders;
   
   /**
    * Constructor.
    *
    * @param pClient
    * @param customHeaders
    */
   public CommonXmlRpcHttpTransport(org.apache.xmlrpc.client.XmlRpcClient pClient, Map<String, String> customHeaders) {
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
      // The library's default headers are set first, so a custom header with the same name is
      // applied after them.
      super.initHttpHeaders(pRequest);
      
      // A null map means only the default headers are sent.
      if (_customHeaders == null) {
         return;
      }
      // Set custom headers
      for (String headerName : _customHeaders.keySet()) {
         setRequestHeader(headerName, _customHeaders.get(headerName));
      }
   }

   /**
    * Response headers are read before super.close() releases the connection. Each close replaces
    * the map, so it holds only the last exchange. The cast assumes an HTTP connection.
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
      // Takes effect on the next request, because headers are applied in initHttpHeaders.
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
