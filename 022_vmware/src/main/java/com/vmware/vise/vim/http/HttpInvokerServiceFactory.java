package com.vmware.vise.vim.http;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vise.util.security.SimpleSSLSocketFactory;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.vcservice.impl.SslThumbprintVerifier;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.remoting.httpinvoker.CommonsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * A spring service factory that allows consumers to set the remote service interface and
 * to obtain proxies of that interface using a service GUID.
 */
public class HttpInvokerServiceFactory implements BeanClassLoaderAware {

   private static final Log _logger = LogFactory.getLog(HttpInvokerServiceFactory.class);
   /**
    * 30 * 1000 = 30,000 ms, so a remote call that receives no data for 30 seconds fails. It is
    * applied only as the executor's read timeout.
    */
   private static final int SOCKET_TIMEOUT_MILLIS = 30 * 1000;
   
   private ClassLoader _classLoader;
   private Class<?> _serviceInterface;
   private String _serviceDirectory = null;
   
   /**
    * Proxies are cached by service GUID and are guarded by the synchronized getServiceInstance.
    * Entries are only ever added, so a proxy keeps the address and thumbprint it was built with
    * for the life of this factory.
    */
   private final Map<String, Object> _serviceMap = new HashMap<String, Object>();
   private final HttpInvokerServiceLocator _serviceLocator = new HttpInvokerServiceLocator();

   
   @Override
   public void setBeanClassLoader(ClassLoader classLoader) {
      _classLoader = classLoader;
   }

   
   /**
    * Returns the service Java interface.
    * 
    * @return Class<?>  Java interface for the invoked service
    */
   public Class<?> getServiceInterface() {
      return _serviceInterface;
   }
   
   
   /**
    * Sets the service Java interface.
    * 
    * @param serviceInterface  Java interface to be invoked by consumers
    */
   public void setServiceInterface(Class<?> serviceInterface) {
      _serviceInterface = serviceInterface;
   }
   
   
   /**
    * Returns the service directory.
    * 
    * @return String  GUID of the service directory
    */
   public String getServiceDirectory() {
      return _serviceDirectory;
   }
   
   
   /**
    * Sets the service directory.
    * 
    * @param serviceDirectory  GUID of the service directory
    */
   public void setServiceDirectory(String serviceDirectory) {
      _serviceDirectory = serviceDirectory;
   }
   
   
   /**
    * Returns a proxy of the service interface associated with the input service GUID.
    * 
    * @param serviceGuid
    *    The GUID which uniquely identifies an available service.
    * 
    * @return Object Proxy of the service Java interface
    * 
    * @throws HttpServiceAddressLookupException if address of the specified service could
    *    not be found
    */
   public synchronized Object getServiceInstance(String serviceGuid) throws HttpServiceAddressLookupException {
      
      // Configuration is checked before the argument, so a factory that is not fully set up fails
      // the same way for every GUID.
      if (_serviceInterface == null) {
         throw new RuntimeException("Invalid service interface!");
      }
      
      if (_serviceDirectory == null) {
         throw new RuntimeException("The service directory is not set!");
      }
      
      if (serviceGuid == null) {
         throw new IllegalArgumentException("Invalid service GUID!");
      }
      
      // Try to lookup service instance from the existing services. Reuse if service exists in
      // the map.
      if (_serviceMap.containsKey(serviceGuid)) {
         // A cached proxy is returned without consulting the service directory again.
         return _serviceMap.get(serviceGuid);
      }
      
      // Try to gather service address information from the service directory.
      final URL serviceUrl = _serviceLocator.getServiceUrl(serviceGuid, _serviceDirectory);
      // Nothing is cached on a failed lookup, so a later call for the same GUID tries the
      // directory again.
      if (serviceUrl == null) {
         throw new HttpServiceAddressLookupException("The address of the HTTP " +
                  "service could not be found!");
      }
      
      // Create service end point information to set up security context
      final ServiceDirectory.ServiceEndpoint serviceEndpoint = 
                        VcServiceUtil.getServiceEndpoint(serviceGuid);
      
      // create a factory for providing proxy object of requested interface
      final HttpInvokerProxyFactoryBean factory = getProxyFactory(_serviceInterface, serviceUrl,
               serviceEndpoint);
      
      // get the HTTP invoker proxy for remote service access
      final Object obj = factory.getObject();
      
      // Cache the service instance for later use
      _serviceMap.put(serviceGuid, obj);
      
      return obj;
   }
   
   /**
    * Return dynamic proxy object for service interface.
    * 
    * @param serviceInterface  Service interface
    * @param url               HTTP URL of the service endpoint
    * @param serviceEndpoint   Information about the VC endpoint that provides the service
    * 
    * @return HttpInvokerProxyFactoryBean  dynamic proxy object
    */
   private HttpInvokerProxyFactoryBean getProxyFactory(Class<?> serviceInterface, URL url,
                  ServiceDirectory.ServiceEndpoint serviceEndpoint) {
      
      // Create a custom request executor required for setting thumbprint based
      // secure channels
      final CommonsHttpInvokerRequestExecutor httpInvokerRequestExecutor =
                        getRequestExecutor(url, serviceEndpoint);
      
      // create a factory for providing proxy object of requested interface
      final HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
      // Every property must be set before afterPropertiesSet() below, which builds the proxy from
      // them.
      factory.setHttpInvokerRequestExecutor(httpInvokerRequestExecutor);
      factory.setServiceInterface(serviceInterface);
      // Only the path and query of the URL are passed here. Host, port and the TLS socket factory
      // come from the host configuration set on the executor's HttpClient.
      factory.setServiceUrl(url.getFile());
      
      // We need to trigger afterPropertiesSet() as we directly 
      // create and configure the spring bean.
      factory.afterPropertiesSet();
      
      return factory;
   }
   
   /**
    * Creates Apache commons http invoker request executor. 
    * 
    * @param url               HTTP URL of the service endpoint
    * @param serviceEndpoint   Information about the VC endpoint that provides the service
    * 
    * @return CommonsHttpInvokerRequestExecutor request executor
    */
   private CommonsHttpInvokerRequestExecutor getRequestExecutor(URL url, 
         ServiceDirectory.ServiceEndpoint serviceEndpoint) {

      final CommonsHttpInvokerRequestExecutor executor = new CommonsHttpInvokerRequestExecutor();
      // This is the loader given by Spring through setBeanClassLoader. It stays null if that
      // callback never ran.
      executor.setBeanClassLoader(_classLoader);
      
      // Preparing HostConfiguration (for executing an HTTP method)
      final String host = url.getHost();
      // getPort() yields -1 when the URL names no port. The same value is also used as the
      // Protocol's default port, so the service URL is expected to carry an explicit port.
      final int port = url.getPort();
      // A new socket factory and SSLContext are built for every proxy, pinned to that endpoint's
      // thumbprint. The Protocol is attached to this client's host configuration only and is never
      // registered globally, so other HttpClient users keep their own socket factories.
      final Protocol protocol = getProtocol(url, getSocketFactory(serviceEndpoint));
      executor.getHttpClient().getHostConfiguration().setHost(host, port, protocol);
      
      executor.setReadTimeout(SOCKET_TIMEOUT_MILLIS);
      
      return executor;
   }
   
   /**
    * Returns socket factory for specified service endpoint.
    * 
    * @param serviceEndpoint Information about the VC endpoint that provides the service
    * 
    * @return ProtocolSocketFactory protocol socket factory
    */
   private ProtocolSocketFactory getSocketFactory(ServiceDirectory.ServiceEndpoint serviceEndpoint) {
      final SSLContext securityContext = getSecurityContext(serviceEndpoint);
      return new SimpleSSLSocketFactory(securityContext);
   }
   
   /**
    * Returns protocol for http communication
    * 
    * @param url Service URL
    * @param socketFactory TLS socket factory
    * 
    * @return Protocol  protocol object
    */
   private Protocol getProtocol(URL url, ProtocolSocketFactory socketFactory) {
      // The scheme text comes from the URL, but the socket factory is always the TLS one, whatever
      // that scheme is.
      return new Protocol(url.getProtocol(), socketFactory, url.getPort());
   }
   
   /**
    * Creates and initializes the security context
    * 
    * @param serviceEndpoint
    *       Information about the service that provides endpoint
    * 
    * @return SSLContext security context
    */
   private SSLContext getSecurityContext(ServiceDirectory.ServiceEndpoint serviceEndpoint) {
      
      try {
         // The protocol is fixed to TLSv1.2. If it is unavailable, getInstance throws
         // NoSuchAlgorithmException, a GeneralSecurityException handled below.
         final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
         
         // create thumbprint verifier and set the expected thumbprint to it
         final SslThumbprintVerifier sslVerifier = new SslThumbprintVerifier();
         // Server trust rests entirely on this thumbprint from the service endpoint. No key
         // managers or CA trust store are involved.
         sslVerifier.setThumbprint(serviceEndpoint.getSslThumbprint());
         
         // create thumbprint based trust manager
         TrustManager trustManager = new ThumbprintTrustManager(null, sslVerifier);
         
         // initialize the security context with thumbprint based trust managers
         sslContext.init(null, new TrustManager[]{trustManager}, null);
         
         return sslContext;
      } catch (GeneralSecurityException e) {
         // The full exception is logged here because only its message travels on in the
         // IllegalStateException.
         _logger.error("Failure in initializing SecurityContext.", e);
         // We throw an illegal state exception here as we cannot do much beyond
         // this point.
         throw new IllegalStateException(e.getMessage());
      }
   }
}
