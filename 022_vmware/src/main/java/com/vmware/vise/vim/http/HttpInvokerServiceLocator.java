package com.vmware.vise.vim.http;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Responsible for locating the http addresses of services by their uuid,
 * using the service end points of the service.
 * </p>
 * 
 */
public class HttpInvokerServiceLocator {

   private static final String VIM_WEB_SERVICES = "vimWebServices";
   private static final String WEB_SERVICES_DIR = "/vws";

   private static final Log 
      _logger = LogFactory.getLog(HttpInvokerServiceLocator.class);

   /**
    * Keyed by service uuid together with the path suffix, so each suffix requested for a service
    * is cached as its own URL.
    */
   private Map<String, URL> _urlMap;

   public HttpInvokerServiceLocator() {
      _urlMap = new HashMap<String, URL>();
   }

   /**
    * <p>
    * Given a service uuid, returns the url for the service if found. First
    * looks for the uuid in the cache and if it does not find it there, looks it
    * up in the service end points and then stores it in the cache for quicker
    * access next time.
    * </p>
    * @param serviceUuid The uuid of the service to be located.
    * @param pathSuffix The path within the HTTP service to be appended to the
    *    generic url provided by the lookup.
    * @return The url for the service if found or null if not.
    */
   public synchronized URL getServiceUrl(String serviceUuid, 
      String pathSuffix) {
      URL url = null;
      // Lookups that return null are not cached, so an unknown uuid repeats the endpoint search on
      // every call.
      String key = serviceUuid + '|' + pathSuffix;
      if (_urlMap.containsKey(key)) {
         url = _urlMap.get(key);
      } else {
         url = locateServiceUrl(serviceUuid, pathSuffix);
         if (url != null) {
            _urlMap.put(key, url);
         }
      }
      return url;
   }

   /**
    * <p>
    * Looks through the service end points of the given service for a vim
    * web services end point with the given uuid.
    * </p>
    * 
    * @param serviceUuid The uuid of the service to be located.
    * @param pathSuffix The path within the HTTP service to be appended to the
    *             generic url provided by the lookup.
    * @return The url for the service if found or null if not.
    */
   private URL locateServiceUrl(String serviceUuid, String pathSuffix) {

      URL url = null;
      ServiceEndpointEx[] serviceEndPoints = VimSessionUtil.getService(serviceUuid).getServiceEndPoints();

      // Looks through the service end point list to get
      // the vws service protocol
      int len = serviceEndPoints.length;
      
      for (int i = 0; i < len; i++) {
         ServiceDirectory.ServiceEndpoint endPoint =
               (ServiceDirectory.ServiceEndpoint) serviceEndPoints[i];

         // An endpoint must match both the uuid and the vim web services protocol.
         if (endPoint.getInstanceUuid().equals(serviceUuid)
                  && endPoint.getProtocol().equals(VIM_WEB_SERVICES)) {
            try {
               URL orgUrl = new URL(endPoint.getUrl());
     
               String orgUrlPath = orgUrl.getFile();
               // Only end points whose path is the web services directory
               // are used; the suffix is appended to that path.
               if (orgUrlPath.equals(WEB_SERVICES_DIR)) {
                  String path = orgUrlPath.concat(pathSuffix);
                  // Rebuilt from protocol, host and port, with the suffix appended to the path. An
                  // endpoint URL with a query does not equal the directory path and is skipped.
                  return new URL(orgUrl.getProtocol(), orgUrl.getHost(),
                           orgUrl.getPort(), path);
               }
            } catch (MalformedURLException ex) {
           // A malformed endpoint is logged and skipped, and the search continues with the next
           // endpoint.
           _logger.error("URL parsing failed!", ex);
        }
      }
     }
      // Reached only when no endpoint matched, so this returns null.
      return url;
   }


}
