package com.vmware.vise.vim.commons.xmlrpc;

import com.vmware.vise.util.ValidationUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientRequestImpl;

/**
 * XmlRpcUtil utility methods for tasks with the XML RPC protocol.
 *
 */
public class XmlRpcUtil {

   private static final Log _logger = LogFactory.getLog(XmlRpcUtil.class);

   /**
    * Execute an XML RPC for the given details.
    *
    * @param urlToConnect
    * @param methodName
    * @param thumbprint The thumbprint of the SSL certificate for the server being accessed.
    * @param parameters
    * @param customHeaders Custom headers for request, Nullable.
    * @return XML RPC response
    * @throws org.apache.xmlrpc.XmlRpcException
    * @throws java.net.MalformedURLException
    */
   public static Object executeXmlRpcRequest(String urlToConnect, String methodName, String thumbprint, Object[] parameters, Map<String, String> customHeaders)
      throws XmlRpcException, MalformedURLException {

      // Validate input parameters
      ValidationUtil.paramsNotNull(urlToConnect, methodName, thumbprint);

      Object result = null;
      // A malformed URL throws MalformedURLException before any request is made.
      URL url = new URL(urlToConnect);
      String protocol = url.getProtocol();

      // The scheme is matched ignoring case. Any other scheme returns null without sending
      // anything. The thumbprint must be non-null even for HTTP.
      if ("http".equalsIgnoreCase(protocol)) {
         result = executeHttpRequest(url, methodName, parameters, customHeaders);
      } else if ("https".equalsIgnoreCase(protocol)) {
         result = executeHttpsRequest(url, methodName, thumbprint, parameters, customHeaders);
      }

      return result;
   }

   /**
    * Always returns null.
    *
    * @return
    */
   public static XmlRpcClient getXmlRpcClient() {
      return null;
   }

   /**
    * Builds a new client per call, so no transport, headers or response state is shared between
    * calls.
    */
   private static Object executeHttpsRequest(URL url, String methodName, String thumbprint, Object[] parameters, Map<String, String> customHeaders)
      throws XmlRpcException, MalformedURLException {

      // Get XML RPC client connection:
      XmlRpcClient client = new XmlRpcClient(thumbprint, customHeaders);
      XmlRpcRequest request = getRequest(url, methodName, parameters);
      Object result = client.execute(request);

      // The whole result is written to the info log.
      _logger.info("Data came back "  + result.toString());
      
      return result;
   }

   /**
    * A new client per call, with HTTP transport and the given headers.
    */
   private static Object executeHttpRequest(URL url, String methodName, Object[] parameters, Map<String, String> customHeaders)
      throws XmlRpcException {

      // Get XML RPC client connection:
      XmlRpcClient client = new XmlRpcClient(customHeaders);

      XmlRpcRequest request = getRequest(url, methodName, parameters);
      Object result = client.execute(request);
      
      _logger.info("Data came back "  + result.toString());
      
      return result;
   }

   /**
    * The server URL travels in the request's own config, so the client needs no URL configured.
    */
   public static XmlRpcRequest getRequest(URL url, String methodName, Object[] parameters) {
      XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
      config.setServerURL(url);
      return new XmlRpcClientRequestImpl(config, methodName, parameters);
   }

   /**
    * Get single data element from a result Map.
    * If result is null, or if the Map has no elements, then this method returns null.
    *
    * @param result
    * @return
    */
   public static Object extractSingleResult(Object result) {
      Object data = null;
      
      if (result == null) {
         return data;
      }

      // The assertion runs only with assertions enabled. Otherwise a non-Map result fails at the
      // cast.
      assert (result instanceof Map);
      Map mapResults = (Map) result;
      if (!mapResults.isEmpty()) {
         // Returns the first value in the map's iteration order. With several entries, which one
         // comes back depends on the map type.
         data = mapResults.values().iterator().next();

      }
      return data;
   }

   /**
    * Get no-err int,
    *
    * @param map
    * @param key
    * @return
    */
   public static int getInt(Map<?, ?> map, String key) {
      // A missing key, a null value or a non-Number value gives 0, the same as a stored zero. A
      // Double 3.9 gives 3.
      Number value = null;
      if (map.get(key) instanceof Number) {
         value = (Number) map.get(key);
      }
      return (value == null) ? 0 : value.intValue();
   }

   /**
    * Get no-err long,
    *
    * @param map
    * @param key
    * @return
    */
   public static long getLong(Map<?, ?> map, String key) {
      // Same rules as getInt; a Double 2.5 gives 2.
      Number value = null;
      if (map.get(key) instanceof Number) {
         value = ((Number)map.get(key));
      }
      return (value == null) ? 0 : value.longValue();
   }

   /**
    * Get no-err double.
    *
    * @param map
    * @param key
    * @return
    */
   public static double getDouble(Map<?, ?> map, String key) {
      // Same rules; an Integer 7 gives 7.0.
      Number value = null;
      if (map.get(key) instanceof Number) {
         value = ((Number)map.get(key));
      }
      return (value == null) ? 0 : value.doubleValue();
   }
}
