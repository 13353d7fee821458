// Stands in for the lookup service (LS) behind the client binding: a plain in-process server at the
// address of the system property lookup.service.url (default https://localhost/lookupservice/sdk)
// that finds services in the registrations file of the lookup storage stand-in, and presents this
// machine's certificate (the certificate-store stand-in's MACHINE_SSL_CERT) to the client's trust
// settings.
package com.vmware.vim.vmomi.client.impl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import com.vmware.identity.vecs.VMwareEndpointCertificateStore;
import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryInfoLevel;
import com.vmware.identity.vecs.VecsStoreFactory;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.lookup.impl.ServerConfiguration;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;

/**
 * The lookup service. A registration line is "&lt;service id&gt;=&lt;service type&gt;
 * [&lt;endpoint URL&gt; [&lt;trust anchor&gt; [&lt;product id&gt; [&lt;version&gt;]]]]" (the service's name is
 * its id); the trust anchor ("-" for none) is a Base64 DER certificate, or
 * "vecs:&lt;store&gt;" for the certificate of a store of this machine.
 */
public final class InMemoryLookupService implements LocalServers.Server {

   /** System property naming the address the lookup service answers at. */
   public static final String URL_PROPERTY = "lookup.service.url";

   /** Finds the lookup service at its address (host and path; any port). */
   static final LocalServers.Locator LOCATOR = new LocalServers.Locator() {
      @Override
      public LocalServers.Server find(URI uri) {
         URI own = URI.create(System.getProperty(URL_PROPERTY, "https://localhost/lookupservice/sdk"));
         return own.getHost().equalsIgnoreCase(String.valueOf(uri.getHost()))
               && own.getPath().equals(uri.getPath()) ? new InMemoryLookupService() : null;
      }
   };

   private static final String MACHINE_STORE = "MACHINE_SSL_CERT";

   @Override
   public Object call(LocalClient client, ManagedObjectReference mor, Method method, Object[] args,
         RequestContext context) throws Exception {
      checkTrusted(client);
      switch (method.getName()) {
         case "retrieveServiceContent":
            return retrieveServiceContent();
         case "find":
            return find((SearchCriteria) args[0]);
         default:
            throw new NotSupported(mor.getType() + "." + method.getName()
                  + " is not offered by this server");
      }
   }

   /** The check of the TLS handshake: the client's trust store, then its thumbprint verifier. */
   private static void checkTrusted(LocalClient client) throws Exception {
      HttpConfiguration http = client.getConfiguration() instanceof HttpClientConfiguration
            ? ((HttpClientConfiguration) client.getConfiguration()).getHttpConfiguration() : null;
      X509Certificate[] chain = certificateChain(MACHINE_STORE);
      try {
         new ThumbprintTrustManager(http == null ? null : http.getTrustStore(),
               http == null ? null : http.getThumbprintVerifier()).checkServerTrusted(chain, "RSA");
      } catch (CertificateException e) {
         String thumbprint = ThumbprintTrustManager.thumbprint(chain[0], "SHA-1");
         throw new SslException(e.getMessage(),
               new CertificateValidationException(e.getMessage(), thumbprint, e));
      }
   }

   private static ServiceContent retrieveServiceContent() {
      ServiceContent content = new ServiceContent();
      content.lookupService = new ManagedObjectReference("LookupService", "lookupService");
      content.serviceRegistration = new ManagedObjectReference("ServiceRegistration", "ServiceRegistration");
      return content;
   }

   /** The registrations of the criteria's service type (all without one). */
   private static Service[] find(SearchCriteria criteria) throws Exception {
      Properties registrations = new Properties();
      try (InputStream in = new FileInputStream(ServerConfiguration.getInstance().getRegistrationsFile())) {
         registrations.load(in);
      }
      List<String> ids = new ArrayList<String>(registrations.stringPropertyNames());
      Collections.sort(ids);
      List<Service> services = new ArrayList<Service>();
      for (String id : ids) {
         String[] parts = registrations.getProperty(id).trim().split("\\s+");
         if (criteria != null && criteria.serviceType != null
               && !criteria.serviceType.toString().equals(parts[0])) {
            continue;
         }
         Service service = new Service();
         service.serviceId = id;
         service.serviceName = id;
         service.type = parts[0];
         service.productId = parts.length > 3 ? parts[3] : null;
         service.version = parts.length > 4 ? parts[4] : null;
         service.endpoints = new ServiceEndpoint[parts.length > 1 ? 1 : 0];
         if (parts.length > 1) {
            ServiceEndpoint endpoint = new ServiceEndpoint();
            endpoint.url = URI.create(parts[1]);
            endpoint.sslTrustAnchor = parts.length > 2 && !"-".equals(parts[2]) ? trustAnchor(parts[2]) : null;
            service.endpoints[0] = endpoint;
         }
         services.add(service);
      }
      return services.toArray(new Service[services.size()]);
   }

   private static String trustAnchor(String anchor) throws Exception {
      return anchor.startsWith("vecs:") ? Base64.getEncoder().encodeToString(
            certificateChain(anchor.substring("vecs:".length()))[0].getEncoded()) : anchor;
   }

   /** The chain of the first entry of a store of this machine. */
   static X509Certificate[] certificateChain(String storeName) throws Exception {
      VMwareEndpointCertificateStore store =
            VecsStoreFactory.getVecsStoreFactoryViaIPC().getVecsStore(storeName);
      store.openStore();
      try {
         for (VecsEntry entry : Collections.list(store.enumerateEntries(VecsEntryInfoLevel.INFO_LEVEL_2))) {
            if (entry.getCertificateChain() != null && entry.getCertificateChain().length > 0) {
               return entry.getCertificateChain();
            }
         }
      } finally {
         store.closeStore();
      }
      throw new IllegalStateException("The store " + storeName + " holds no certificate");
   }
}
