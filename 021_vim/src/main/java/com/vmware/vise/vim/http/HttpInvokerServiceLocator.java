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
 * {@link HttpInvokerServiceLocator} is a helper class for locating the
 * actual HttpInvoker remoting service. It finds HTTP URL for the
 * corresponding HttpInvoker service if associated VC is using HTTP
 * network protocol. Supports caching of URLs keyed on the corresponding
 * service GUID and directory.
 *
 */
public class HttpInvokerServiceLocator {

   private static final String   VIM_WEB_SERVICES = "vimWebServices";

   private static final String   WEB_SERVICES_DIR = "/vws";

   private static final Log      _logger = LogFactory
      .getLog(HttpInvokerServiceLocator.class);

   /**
    * This map is never evicted. Only found URLs are stored, so a miss is looked up again on the
    * next call.
    */
   private Map<String, URL>      _urlMap = new HashMap<String, URL>();

   /**
    * Returns the cached service URL for the GUID, locating and caching it
    * if it is not known yet.
    *
    * @param serviceGuid The service GUID
    * @param directory   The service directory appended to the endpoint path
    * @return            The service URL, or null if none was found
    */
   public synchronized URL getServiceUrl(String serviceGuid, String directory) {
      URL locatedUrl = null;
      String key = serviceGuid + '|' + directory;
      if (_urlMap.containsKey(key)) {
         locatedUrl = _urlMap.get(key);
      } else {
         locatedUrl =  locateServiceUrl(serviceGuid, directory);
         if (locatedUrl != null) {
            _urlMap.put(key, locatedUrl);
         }
      }
      return locatedUrl;
   }

   private URL locateServiceUrl(String serviceGuid, String directory) {
      // get the service end points
      ServiceEndpointEx[] endpoints =
            VimSessionUtil.getService(serviceGuid).getServiceEndPoints();

      URL serviceUrl = null;
      // The first endpoint that matches the GUID, the protocol and the exact "/vws" path wins, and
      // the loop stops there.
      for (ServiceEndpointEx endpointEx : endpoints) {
         // The cast goes through Object so it compiles. An element that is not a ServiceEndpoint
         // throws ClassCastException at runtime.
         ServiceDirectory.ServiceEndpoint endpoint =
               (ServiceDirectory.ServiceEndpoint) (Object) endpointEx;
         // for each end point ..
         // check if the instance GUID of the end point is equal to the
         // supplied GUID and if the service endpoint uses the vim web
         // services protocol
         if (endpoint.getInstanceUuid().equals(serviceGuid)
               && endpoint.getProtocol().equals(VIM_WEB_SERVICES)) {

            try {
               // create end point URL
               URL epUrl = new URL(endpoint.getUrl());

               // check for valid service URL
               String epFile = epUrl.getFile();
               // The path must be exactly "/vws", with no trailing slash or query. The directory
               // is appended as is, so "/app" gives "/vws/app". The directory should therefore
               // start with "/".
               if (epFile.equals(WEB_SERVICES_DIR)) {

                  // create the service URL
                  String servicePath = epFile.concat(directory);
                  serviceUrl =
                        new URL(epUrl.getProtocol(),
                                epUrl.getHost(),
                                epUrl.getPort(),
                                servicePath);

                  break;
               }

            } catch (MalformedURLException e) {
               // A malformed endpoint URL is logged and skipped, and the search continues.
               _logger.error("URL parsing failed!", e);
            }
         }
      }

      // This is null when no endpoint matched.
      return serviceUrl;
   }
}
