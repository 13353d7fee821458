// Stand-in for the lookup service's registration data types (a server that can't be had here).
// Holds only the builders and setters that this project calls, and the getters the storage
// stand-in reads a registration with.
package com.vmware.vim.lookup;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The values that make up a service registration.
 */
public final class ServiceRegistrationTypes {

   private ServiceRegistrationTypes() {
   }

   /**
    * A service registration to create: its owner, node, product, type, version and endpoints.
    */
   public static final class CreateSpec {
      private final String _nodeId;
      private final String _serviceVersion;
      private final List<Endpoint> _serviceEndpoints;
      private final String _ownerId;
      private final String _serviceProduct;
      private final String _serviceType;

      private CreateSpec(Builder b) {
         _nodeId = b._nodeId;
         _serviceVersion = b._serviceVersion;
         _serviceEndpoints = new ArrayList<Endpoint>(b._serviceEndpoints);
         _ownerId = b._ownerId;
         _serviceProduct = b._serviceProduct;
         _serviceType = b._serviceType;
      }

      public String getServiceVersion() {
         return _serviceVersion;
      }

      public List<Endpoint> getServiceEndpoints() {
         return _serviceEndpoints;
      }

      public String getServiceProduct() {
         return _serviceProduct;
      }

      public String getServiceType() {
         return _serviceType;
      }

      public static final class Builder {
         private String _nodeId;
         private String _serviceVersion;
         private List<Endpoint> _serviceEndpoints = new ArrayList<Endpoint>();
         private String _ownerId;
         private String _serviceProduct;
         private String _serviceType;

         public void setNodeId(String nodeId) {
            _nodeId = nodeId;
         }

         public void setServiceVersion(String serviceVersion) {
            _serviceVersion = serviceVersion;
         }

         public void setServiceEndpoints(List<Endpoint> serviceEndpoints) {
            _serviceEndpoints = serviceEndpoints;
         }

         public void setOwnerId(String ownerId) {
            _ownerId = ownerId;
         }

         public void setServiceProduct(String serviceProduct) {
            _serviceProduct = serviceProduct;
         }

         public void setServiceType(String serviceType) {
            _serviceType = serviceType;
         }

         /**
          * Returns a registration spec holding the values set so far.
          */
         public CreateSpec create() {
            return new CreateSpec(this);
         }
      }
   }

   /**
    * One endpoint of a registration: its URL, type, protocol and trusted certificates (Base64
    * DER).
    */
   public static final class Endpoint {
      private final URI _url;
      private final String _type;
      private final String _protocol;
      private final List<String> _sslTrust;

      private Endpoint(Builder b) {
         _url = b._url;
         _type = b._type;
         _protocol = b._protocol;
         _sslTrust = new ArrayList<String>(b._sslTrust);
      }

      public URI getUrl() {
         return _url;
      }

      public List<String> getSslTrust() {
         return _sslTrust;
      }

      public static final class Builder {
         private URI _url;
         private String _type;
         private String _protocol;
         private List<String> _sslTrust = new ArrayList<String>();

         public void setUrl(URI url) {
            _url = url;
         }

         public void setType(String type) {
            _type = type;
         }

         public void setProtocol(String protocol) {
            _protocol = protocol;
         }

         public void setSslTrust(List<String> sslTrust) {
            _sslTrust = sslTrust;
         }

         /**
          * Returns an endpoint holding the values set so far.
          */
         public Endpoint create() {
            return new Endpoint(this);
         }
      }
   }
}
