package com.vmware.vise.vim.http;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * {@link HttpInvokerServiceFactory} is a factory for Spring HttpInvoker proxy
 * objects implementing a remoting service. {@link HttpInvokerServiceFactory} accepts
 * three input parameters: the remoting service interface, the service GUID
 * and the service directory. GUID and directory is needed for finding URL for the
 * remoting-over-HTTP service.
 *
 */
public class HttpInvokerServiceFactory implements BeanClassLoaderAware {

   private static final Log _logger =
         LogFactory.getLog(HttpInvokerServiceFactory.class);

   /**
    * This is the read timeout for each remote call, 30 seconds.
    */
   private static final int SOCKET_TIMEOUT_MILLIS = 30000;

   /**
    * Proxies are cached per GUID for the life of the factory and are never evicted. The HashMap is
    * guarded only by the synchronized getServiceInstance.
    */
   private final Map<String, Object> _serviceMap =
         new HashMap<String, Object>();

   /**
    * The locator keeps its own URL cache, also keyed by GUID.
    */
   private final HttpInvokerServiceLocator _serviceLocator =
         new HttpInvokerServiceLocator();

   private ClassLoader _classLoader;

   private Class<?> _serviceInterface;

   /**
    * This must be set before getServiceInstance, which throws RuntimeException while it is null.
    */
   private String _serviceDirectory = null;

   private final KeystoreService _ksService;

   private final SSLConfigurationProvider _sslConfigurationProvider;

   public HttpInvokerServiceFactory(KeystoreService ksService,
         SSLConfigurationProvider sslConfigurationProvider) {

      _ksService = ksService;
      _sslConfigurationProvider = sslConfigurationProvider;
   }

   /**
    * @deprecated As this constructor does not accept an
    *                    {@link SSLConfigurationProvider}, SSL configurations
    *                    like HTTP client and HTTPS server hostname verification
    *                    cannot be overriden by the implementator of
    *                    {@link SSLConfigurationProvider}
    */
   @Deprecated
   public HttpInvokerServiceFactory(KeystoreService ksService) {

      _ksService = ksService;
      // A null provider leaves SSLBuilder at its default settings.
      _sslConfigurationProvider = null;
   }

   /**
    * @deprecated As this constructor does not accept a
    *                    {@link KeystoreService} instance, it is not possible to
    *                    check that 6.0 vCenter service is registered with a
    *                    valid, CA-signed SSL certificate.
    */
   @Deprecated
   public HttpInvokerServiceFactory() {

      // With no keystore, getSecurityContext always trusts the endpoint thumbprint.
      _ksService = null;
      _sslConfigurationProvider = null;
   }

   /**
    * Sets the bean class loader
    *
    * @param classLoader The class loader
    */
   public void setBeanClassLoader(ClassLoader classLoader) {
      _classLoader = classLoader;
   }

   /**
    * Gets remote interface
    *
    * @return The service interface
    */
   public Class<?> getServiceInterface() {
      return _serviceInterface;
   }

   /**
    * Defines the remote interface that needs to be implemented
    * to be bounded by the proxy.
    *
    * @param serviceInterface The service interface
    */
   public void setServiceInterface(Class<?> serviceInterface) {
      _serviceInterface = serviceInterface;
   }

   /**
    * Gets the service directory
    *
    * @return The service directory
    */
   public String getServiceDirectory() {
      return _serviceDirectory;
   }

   /**
    * Sets the service directory
    *
    * @param serviceDirectory The service directory
    */
   public void setServiceDirectory(String serviceDirectory) {
      _serviceDirectory = serviceDirectory;
   }

   /**
    * Gets proxy bounded to the corresponding
    * remoting service interface. The proxy is supplied
    * by registry that is registered to the corresponding
    * service GUID. If the registry is not found an attempt
    * of locating the actual remoting service is performed.
    *
    * @param serviceGuid  The service GUID
    * @return             Remoting service proxy
    */
   public synchronized Object getServiceInstance(String serviceGuid)
         throws HttpServiceAddressLookupException {
      if (_serviceInterface == null) {
         throw new RuntimeException("Invalid service interface!");
      }

      if (_serviceDirectory == null) {
         throw new RuntimeException("The service directory is not set!");
      }

      if (serviceGuid == null) {
         throw new IllegalArgumentException("Invalid service GUID!");
      }

      // check if it is already cached
      if (_serviceMap.containsKey(serviceGuid)) {
         // The cache key is the GUID alone. Changing the interface or directory later does not
         // affect proxies that are already cached.
         return _serviceMap.get(serviceGuid);
      }

      // determine the service URL to bind to
      URL serviceUrl =
            _serviceLocator.getServiceUrl(serviceGuid, _serviceDirectory);
      // A failed lookup caches nothing, so a later call tries again.
      if (serviceUrl == null) {
         throw new HttpServiceAddressLookupException(
               "The address of the HTTP service could not be found!");
      }

      // obtain the service end point
      ServiceDirectory.ServiceEndpoint serviceEndpoint = VcServiceUtil.getServiceEndpoint(serviceGuid);

      // cache and return the proxy
      Object serviceProxy =
            getProxyFactory(_serviceInterface, serviceUrl, serviceEndpoint)
                  .getObject();
      _serviceMap.put(serviceGuid, serviceProxy);
      return serviceProxy;
   }

   /**
    * Gets configured proxy factory bean object based
    * on the supplied service interface and service URL
    * of the corresponding remoting service.
    *
    * @param serviceInterface The service interface
    * @param serviceUrl       The service URL
    * @param endpoint         The corresponding end point of the vCenter service
    * @return                 Proxy factory bean
    */
   private HttpInvokerProxyFactoryBean getProxyFactory(
         Class<?> serviceInterface,
         URL serviceUrl,
         ServiceDirectory.ServiceEndpoint endpoint) {

      HttpComponentsHttpInvokerRequestExecutor requestExecutor =
            getRequestExecutor(serviceUrl, endpoint);

      HttpInvokerProxyFactoryBean proxyFactory =
            new HttpInvokerProxyFactoryBean();
      proxyFactory.setHttpInvokerRequestExecutor(requestExecutor);
      proxyFactory.setServiceInterface(serviceInterface);
      proxyFactory.setServiceUrl(serviceUrl.toString());
      // This must run before getObject, because it creates the proxy.
      proxyFactory.afterPropertiesSet();
      return proxyFactory;
   }

   /**
    * Get configured requests executor for the supplied service
    * end point.
    *
    * @param serviceUrl The URL to locate the service
    * @param endpoint   The corresponding end point of the vCenter service
    * @return           Request executor
    */
   private HttpComponentsHttpInvokerRequestExecutor getRequestExecutor(
         URL serviceUrl,
         ServiceDirectory.ServiceEndpoint endpoint) {

      // The client trusts the endpoint through the SSL context of its certificate details.
      HttpComponentsHttpInvokerRequestExecutor requestExecutor =
            new HttpComponentsHttpInvokerRequestExecutor(HttpClients.custom()
                  .setSSLSocketFactory(
                        new SSLConnectionSocketFactory(getSecurityContext(endpoint)))
                  .build());
      // The proxy uses this loader for remote results. It is null if setBeanClassLoader was never
      // called.
      requestExecutor.setBeanClassLoader(_classLoader);

      // Timeout in miliseconds
      requestExecutor.setReadTimeout(SOCKET_TIMEOUT_MILLIS);

      return requestExecutor;
   }

   /**
    * Gets {@link SSLContext} based on ssl certificate of the supplied service
    * end point.
    *
    * @param endpoint  The corresponding service end point
    * @return          Security context
    */
   private SSLContext getSecurityContext(ServiceDirectory.ServiceEndpoint endpoint) {
      try {
         SSLBuilder builder = new SSLBuilder();
         if (_sslConfigurationProvider != null) {
            builder.sslConfigurationProvider(_sslConfigurationProvider);
         }
         // A 6.0 or later vCenter with a keystore is trusted through the truststore. In every
         // other case the certificate is pinned to the endpoint's thumbprint.
         if (_ksService != null && VcServiceUtil.is2014VcOrLater(endpoint.getInstanceUuid())) {
            // vCenter service instance of version 6.0 and later
            // SSL certs should be CA-signed and will be present in client truststore
            builder.addTrustStore(_ksService.getKeyStore());
         } else {
            // trust the SSL thumbprint stored in the endpoint
            builder.thumbprint(endpoint.getSslThumbprint());
         }
         return builder.buildSSLContext();

      } catch (Exception e) {
         // Any failure becomes an unchecked IllegalStateException carrying only the message. The
         // cause appears only in the log, and no proxy is cached.
         _logger.error("Failure in initializing SecurityContext.", e);
         throw new IllegalStateException(e.getMessage());
      }
   }
}
