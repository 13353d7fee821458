package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceProtocol;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class augments {@link ServiceEndpoint} by adding fields that link the endpoint to the
 * specific endpoint type and indicate which {@code LinkedDeploymentUnit} the endpoint belongs to.
 */
public class ServiceEndpointEx extends ServiceEndpoint
{
   private static final Log _logger = LogFactory.getLog(ServiceEndpointEx.class);

   private static final long serialVersionUID = 1L;

   /** The GUID of the {@code LinkedDeploymentUnit} to which this endpoint belongs */
   private final String _lduGuid;

   /** The type of endpoint */
   private final ServiceEndpointType _endpointType;

   /** Cached endpoint hash code */
   private volatile int _cachedHashCode;

   /** Endpoint's cached VC GUID */
   private volatile String _cachedVcGuid;

   /**
    * Construct a {@code ServiceEndpointEx} object with only the LDU GUID and endpoint type set.
    *
    * @param lduGuid The GUID of the LinkedDeploymentUnit that the endpoint belongs to.
    * @param serviceEndpointType The type of service endpoint.
    */
   public ServiceEndpointEx(String lduGuid, ServiceEndpointType serviceEndpointType)
   {
      // All ServiceEndpoint fields stay null. On an IS endpoint built this way, getVcGuid throws
      // until instanceName is set, and getKeySuffix throws until a key is set.
      this(lduGuid, serviceEndpointType, null, null, null, null, null, null, null, null);
   }

   /**
    * Construct a {@code ServiceEndpointEx} object from all its constituent fields.
    *
    * @param lduGuid The GUID of the LinkedDeploymentUnit that the endpoint belongs to.
    * @param serviceEndpointType The type of service endpoint.
    * @param key Service endpoint key.
    * @param instanceUuid Instance UUID of the registered service.
    * @param instanceName Instance name of the registered service.
    * @param vcInstanceId The VC instance ID.
    * @param protocol Protocol of the endpoint.
    * @param url URL for the service endpoint.
    * @param sslThumbprint Thumbprint of the SSL certificate used in validating the connection to the endpoint.
    * @param sslTrustAnchor X509 certificate of the service endpoint.
    */
   public ServiceEndpointEx(String lduGuid,
                            ServiceEndpointType serviceEndpointType,
                            String key,
                            String instanceUuid,
                            String instanceName,
                            Integer vcInstanceId,
                            String protocol,
                            String url,
                            String sslThumbprint,
                            String sslTrustAnchor)
   {
      super(key, instanceUuid, instanceName, vcInstanceId, protocol, url, sslThumbprint, sslTrustAnchor);

      // The type must be present because hashCode calls ordinal() on it. lduGuid and the other
      // fields may be null.
      if (serviceEndpointType == null) {
         throw new IllegalArgumentException("The endpointType should not be null");
      }

      _lduGuid = lduGuid;
      _endpointType = serviceEndpointType;
   }

   /**
    * Create a {@code ServiceEndpointEx} object for the VC service with a given {@code
    * vcGuid} from LDU with {@code lduGuid}.
    *
    * @param lduGuid LDU GUID to put into the resulting endpoint
    * @param vcGuid instanceUuid of the new endpoint, i.e. the VC GUID of the VC registered by the LDU
    * @param instanceName the instance name of the new endpoint
    * @param url the URL for the service endpoint
    * @param sslTrustAnchor X509 certificate of service endpoint
    * @return The newly created ServiceEndpointEx object.
    */
   public static ServiceEndpointEx buildVcServiceEndpoint(
         String lduGuid, String vcGuid, String instanceName, String url, String sslTrustAnchor)
   {
      // The key follows VCGUID/ENDPOINTTYPE. For example, vcGuid "abc" gives "abc/VIMAPI", and
      // getKeySuffix then yields "VIMAPI". A null vcGuid becomes "null/VIMAPI".
      String key = new StringBuilder()
            .append(vcGuid)
            .append("/").append("VIMAPI")
            .toString();

      String protocol = ServiceProtocol.vimApi.name();
      String sslThumbprint = null;

      // A failure to compute the thumbprint is only logged. The endpoint is still built with a
      // null thumbprint, and the trust anchor is kept.
      try {
         sslThumbprint = CertificateUtil.getThumbprint(sslTrustAnchor);
      } catch (Exception e) {
         _logger.error("Error when computing vc thumbprint from certificate", e);
      }

      ServiceEndpointEx endpoint = new ServiceEndpointEx(
            lduGuid, ServiceEndpointType.VC, key, vcGuid, instanceName, null, protocol, url, sslThumbprint, sslTrustAnchor);
      return endpoint;
   }

   /**
    * Create a {@code ServiceEndpointEx} object for the Inventory Service registered for a
    * VC with a given {@code vcGuid} registered from an LDU with GUID {@code lduGuid}.
    *
    * @param lduGuid   LDU GUID to put into the resulting endpoint
    * @param serviceGuid Service GUID
    * @param vcGuid    instanceUuid of the new endpoint, i.e. the VC GUID of the VC registered by the LDU
    * @param url       the URL for the service endpoint
    * @param sslTrustAnchor X509 certificate of service endpoint
    * @return The newly created ServiceEndpointEx object.
    */
   public static ServiceEndpointEx buildInventoryServiceEndpoint(String lduGuid, String serviceGuid, String vcGuid, String url,
         String sslTrustAnchor)
   {
      String keyStr = new StringBuilder()
            .append(vcGuid)
            .append("/").append("VIMWEBSVC")
            .toString();

      // The prefix must match the one determineServiceEndpointType checks. vcGuid goes into key
      // and instanceUuid, and is cached below so that getVcGuid returns it.
      String instanceName = "VSPHERE-INVENTORY-SERVICE" + "/" + serviceGuid;
      String protocolStr = ServiceProtocol.vimWebServices.name();
      String sslThumbprint = null;

      try {
         sslThumbprint = CertificateUtil.getThumbprint(sslTrustAnchor);
      } catch (Exception e) {
         _logger.error("Error when computing vc thumbprint from certificate", e);
      }

      ServiceEndpointEx endpoint = new ServiceEndpointEx(
            lduGuid, ServiceEndpointType.IS, keyStr, vcGuid, instanceName, null, protocolStr, url, sslThumbprint, sslTrustAnchor);
      endpoint._cachedVcGuid = vcGuid;
      return endpoint;
   }

   /**
    * @return the GUID of the LDU to which this endpoint belongs.
    */
   public String getLduGuid() {
      return _lduGuid;
   }

   /**
    * @return the type of endpoint
    */
   public ServiceEndpointType getServiceEndpointType() {
      return _endpointType;
   }

   @Override
   public void setKey(String key)
   {
      super.setKey(key);

      // The key is part of hashCode, so the cached hash is reset, and 0 means not yet computed.
      // Other setters need no reset because the hash uses only lduGuid, type and key.
      _cachedHashCode = 0;
   }

   /**
    * Retrieves the key suffix from the {@code serviceEndpoint}, that is the substring after the last slash
    * ('/') character in the {@code serviceEndpoint.key}.
    *
    * @param serviceEndpoint the serviceEndpoint from which to get the key suffix
    * @return the key suffix
    */
   public static String getKeySuffix(ServiceEndpoint serviceEndpoint)
   {
      if (serviceEndpoint == null) {
         throw new IllegalArgumentException("The serviceEndpoint should not be null");
      }

      // service endpoint keys have format VCGUID/ENDPOINTTYPE per convention, example:
      // "9c1f3310-80c3-4f08-8351-4dc1e8fa59e9/VIMAPI",
      // "9c1f3310-80c3-4f08-8351-4dc1e8fa59e9/VIMWEBSVC",
      // "4bbe4e88-a253-4667-9d48-e5f64394a7c3/VIMWEBSVC"
      String endpointKey = serviceEndpoint.getKey();
      if (endpointKey == null) {
         throw new IllegalStateException("The 'key' property in the service endpoint is null: "
               + serviceEndpoint.toString());
      }

      // The last slash is used, so "a/b/VIMAPI" yields "VIMAPI".
      int slashPos = endpointKey.lastIndexOf('/');
      if (slashPos < 0) {
         throw new IllegalStateException("Missing slash in service endpoint key: " + endpointKey);
      }

      // Rejects a key ending in a slash, such as "abc/", which has nothing after it.
      if (slashPos >= endpointKey.length() - 1) {
         throw new IllegalStateException("Empty suffix in service endpoint key: " + endpointKey);
      }

      return endpointKey.substring(slashPos + 1);
   }

   /**
    * Returns null when instanceName has no slash, as in "VIMAPI", rather than throwing.
    */
   private static String getInstanceNamePrefix(ServiceEndpoint serviceEndpoint)
   {
      if (serviceEndpoint == null) {
         throw new IllegalArgumentException("The serviceEndpoint should not be null");
      }

      // service endpoint instanceNames have format ENDPOINTTYPE/ANYTHING per convention, example:
      // "VIMAPI",
      // "VCW-CORE-SERVICE/23979A72-A6D3-4144-BBD1-2C0D29543C67"
      String instanceName = serviceEndpoint.getInstanceName();
      if (instanceName == null) {
         throw new IllegalStateException("The 'instanceName' property in the service endpoint is null: "
               + serviceEndpoint.toString());
      }

      int slashPos = instanceName.lastIndexOf('/');
      if (slashPos < 0) {
         return null;
      }

      // An instanceName whose last slash is its first character has an empty prefix and throws.
      if (slashPos == 0) {
         throw new IllegalStateException("Empty prefix in service endpoint key: " + instanceName);
      }

      return instanceName.substring(0, slashPos);
   }

   /**
    * Return the GUID of the VC corresponding to this endpoint. For {@link ServiceEndpointType#VC} we know the GUID
    * is returned by {@link ServiceEndpoint#getInstanceUuid()} and hence the {@code instanceUuid} field must be filled
    * in by some previous code. For {@link ServiceEndpointType#IS} the GUID is assumed to be the suffix after the last
    * slash ('/') character in field {@code instanceName}, hence that field must be properly set in this endpoint.
    *
    * @return the VC GUID associated with the service endpoint.
    *
    * @throws UnsupportedOperationException if {@code this.getServiceEndpointType()}
    *                                       is neither {@link ServiceEndpointType#VC} nor
    *                                       {@link ServiceEndpointType#IS}.
    */
   public String getVcGuid() {
      String temp = _cachedVcGuid;   // read volatile variable into temp
      if (temp != null) {   // and use it in all operations below
         return temp;
      }

      // VC endpoints are not cached: instanceUuid is read on every call and may be null.
      if (_endpointType == ServiceEndpointType.VC) {
         return getInstanceUuid();
      }

      if (_endpointType != ServiceEndpointType.IS) {
         throw new UnsupportedOperationException(
               "VC GUID cannot be determined for endpoints of type " + _endpointType);
      }

      String instanceName = getInstanceName();
      if (instanceName == null) {
         throw new IllegalStateException("The 'instanceName' property in the service endpoint is null: "
               + this.toString());
      }

      int slashPos = instanceName.lastIndexOf('/');
      if (slashPos < 0) {
         throw new IllegalStateException("Missing slash in service endpoint instanceName: " + instanceName);
      }

      if (slashPos >= instanceName.length() - 1) {
         throw new IllegalStateException("Empty suffix in service endpoint instanceName: " + instanceName);
      }

      // For example, "VSPHERE-INVENTORY-SERVICE/s1" yields "s1". The cache is never cleared, so
      // changing instanceName after the first call has no effect. Concurrent first calls may each
      // compute and store the same string.
      temp = instanceName.substring(slashPos + 1);
      _cachedVcGuid = temp;   // cache result

      return temp;
   }

   /**
    * @return the type of service endpoint based on the VMODL-based ServiceEndpoint object
    */
   public static ServiceEndpointType determineServiceEndpointType(ServiceEndpoint serviceEndpoint)
   {
      // getInstanceNamePrefix runs before the protocol checks, so a null instanceName or a
      // trailing slash throws even for vimApi endpoints. A null argument fails at getProtocol.
      String protocolStr = serviceEndpoint.getProtocol();
      String instanceNamePrefix = getInstanceNamePrefix(serviceEndpoint);

      // The protocol string is compared with the enum constant name, for example "vimApi".
      if (ServiceProtocol.vimApi.name().equals(protocolStr)) {
         return ServiceEndpointType.VC;
      }
      else if (ServiceProtocol.vimWebServices.name().equals(protocolStr)
            && "VSPHERE-INVENTORY-SERVICE".equals(instanceNamePrefix)) {
         return ServiceEndpointType.IS;
      }

      return ServiceEndpointType.UNKNOWN;
   }

   @Override
   public boolean equals(Object other)
   {
      if (other == this) {
         return true;
      }

      if (other instanceof ServiceEndpointEx) {
         ServiceEndpointEx o = (ServiceEndpointEx) other;
         String key1 = this.getKey();
         String key2 = o.getKey();
         // Only lduGuid, type and key decide equality, the same fields hashCode uses. URL,
         // thumbprint and the other base fields are ignored, and any object that is not a
         // ServiceEndpointEx is unequal.
         return ObjectUtil.objectsEqual(_lduGuid, o._lduGuid)
               && (_endpointType == o._endpointType)
               && ObjectUtil.objectsEqual(key1, key2);
      }

      return false;
   }

   @Override
   public int hashCode()
   {
      int hash = _cachedHashCode;   // read volatile variable into local var

      // A computed hash that is itself 0 is recomputed on every call but stays correct. Concurrent
      // callers repeat the same computation and store the same value.
      if (hash == 0) {
         String key = this.getKey();
         hash = 17;
         hash = 31 * hash + ((_lduGuid != null) ? _lduGuid.hashCode() : 0);
         // _endpointType is never null because the constructor checks it, so ordinal() can always
         // be called.
         hash = 31 * hash + _endpointType.ordinal();
         hash = 31 * hash + ((key != null) ? key.hashCode() : 0);
         _cachedHashCode = hash;   // cache result
      }

      return hash;
   }

   @Override
   public String toString()
   {
      // Prints one field per line and leaves out sslTrustAnchor.
      StringBuilder buf = new StringBuilder(2000);
      buf.append(this.getClass().getSimpleName())
         .append("\n   ").append("lduGuid: ").append(_lduGuid)
         .append("\n   ").append("serviceEndpointType: ").append(_endpointType)
         .append("\n   ").append("key: ").append(this.getKey())
         .append("\n   ").append("instanceUuid: ").append(this.getInstanceUuid())
         .append("\n   ").append("instanceName: ").append(this.getInstanceName())
         .append("\n   ").append("vcInstanceId: ").append(this.getVcInstanceId())
         .append("\n   ").append("protocol: ").append(this.getProtocol())
         .append("\n   ").append("url: ").append(this.getUrl())
         .append("\n   ").append("sslThumbprint: ").append(this.getSslThumbprint());

      return buf.toString();
   }
}
