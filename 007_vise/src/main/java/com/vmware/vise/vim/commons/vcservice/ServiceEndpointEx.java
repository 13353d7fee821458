package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceProtocol;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an extension of the {@link ServiceEndpoint} class, containing
 * additional vSphere client data like connection and compatibility information.
 */
public class ServiceEndpointEx extends ServiceEndpoint {

   private static final Log _logger =
         LogFactory.getLog(ServiceEndpointEx.class);

   private static final long serialVersionUID = 1L;

   public static final ServiceEndpointEx[] EMPTY_SERVICE_ENDPOINT_EX_ARRAY =
         new ServiceEndpointEx[0];

   /**
    * The GUID of the linked director used to discover this service endpoint.
    */
   private final String _lduGuid;

   /**
    * Never null, because the constructor rejects null. equals compares it and hashCode uses its
    * ordinal.
    */
   private final ServiceEndpointType _endpointType;

   private final String _hostId;

   /**
    * The host part of the URL of this service endpoint, computed once at
    * creation time.
    */
   private final String _host;

   /**
    * The service version; may be null.
    */
   private final String _version;

   /**
    * Zero means not computed yet; a real hash of 0 is simply recomputed on each call. setKey
    * clears it because the key is one of the four hashed fields.
    */
   private volatile int _cachedHashCode;

   /**
    * The VC UUID is null by default; it is only computed if requested.
    */
   volatile private String _cachedVcGuid;

   public ServiceEndpointEx(String lduGuid, ServiceEndpointType endpointType) {
      // All other fields are null. The null URL fails to parse, so the host is null and a warning
      // is logged.
      this(lduGuid, endpointType, null, null, null, null, null, null, null,
            null, null, null);
   }

   /**
    * Creates a new instance of {@link ServiceEndpointEx} without a host ID
    * or service version.
    */
   public ServiceEndpointEx(String lduGuid, ServiceEndpointType endpointType,
         String key, String instanceUuid, String instanceName,
         Integer vcInstanceId, String protocol, String url,
         String sslThumbprint, String certificate) {

      // The host ID and version are left null.
      this(lduGuid, endpointType, null, key, instanceUuid, instanceName,
            vcInstanceId, protocol, url, null, sslThumbprint, certificate);
   }

   /**
    * Creates a new instance of {@link ServiceEndpointEx}.
    *
    */
   public ServiceEndpointEx(String lduGuid, ServiceEndpointType endpointType,
         String hostId, String key, String instanceUuid, String instanceName,
         Integer vcInstanceId, String protocol, String url, String version,
         String sslThumbprint, String certificate) {

      super(key,
            instanceUuid,
            instanceName,
            vcInstanceId,
            protocol,
            url,
            sslThumbprint,
            certificate);

      // Checked after the base constructor has run, so a null type fails only once the standard
      // fields are set.
      if (endpointType == null) {
         throw new IllegalArgumentException(
               "The endpointType should not be null");
      }

      _lduGuid = lduGuid;
      _endpointType = endpointType;
      _hostId = hostId;

      // create immediately so it can be cached for later reuse
      String host;
      try {
         host = URI.create(url).getHost();
      } catch (Exception ex) {
         _logger.warn("Failed to extract the host from url " + url, ex);
         host = null;
      }
      _host = host;

      _version = version;
   }
   /**
    * Creates a new service endpoint for a VC/PSC Service.
    *
    * The endpoint {@link #getKey()} property will be built by combining the
    * VC instance UUID and the "VIMAPI" suffix. It might not be
    * accurate (but we just need to go with it).
    *
    * The {@link #getInstanceName()} property will be set to the VC Service Id.
    *
    */
   public static ServiceEndpointEx buildVcServiceEndpoint(String lduGuid,
         String vcInstanceUuid, String vcServiceId, String sdkUrl,
         String certificate) {

      return buildVcServiceEndpoint(lduGuid, null, vcInstanceUuid, vcServiceId,
            sdkUrl, null, certificate);
   }

   /**
    * Creates a new service endpoint for a VC/PSC Service.
    *
    * The endpoint {@link #getKey()} property will be built by combining the
    * VC instance UUID and the "VIMAPI" suffix. It might not be
    * accurate (but we just need to go with it).
    *
    * The {@link #getInstanceName()} property will be set to the VC Service Id.
    *
    */
   public static ServiceEndpointEx buildVcServiceEndpoint(String lduGuid,
         String hostId, String vcInstanceUuid, String vcServiceId,
         String sdkUrl, String version, String certificate) {

      // Example: UUID "u1" gives the key "u1/VIMAPI", which matches the <id>/<type> pattern that
      // getKeySuffix expects. A null UUID gives "null/VIMAPI".
      String key = vcInstanceUuid + "/" + "VIMAPI";
      String protocol = ServiceProtocol.vimApi.name();
      // Null when the certificate is missing or cannot be read.
      String sslThumbprint = tryGetCertThumbprint(certificate);

      // The service ID goes into instanceName, and vcInstanceId stays null.
      return new ServiceEndpointEx(lduGuid, ServiceEndpointType.VC, hostId, key,
            vcInstanceUuid, vcServiceId, null, protocol, sdkUrl,
            version, sslThumbprint, certificate);
   }

   /**
    * Creates a new service endpoint for an Inventory Service.
    *
    * The endpoint {@link #getKey()} property will be built by combining the
    * VC instance UUID and the "VIMWEBSVC" suffix. It might not be
    * accurate (but we just need to go with it).
    *
    * The {@link #getInstanceName()} property will be built by combining the
    * "VSPHERE-INVENTORY-SERVICE" constant (as a service name) and the
    * Inventory Service Id. It might not be accurate (but we just need to go
    * with it)
    *
    */
   public static ServiceEndpointEx buildInventoryServiceEndpoint(
         String lduGuid, String vcServiceId, String vcInstanceUuid,
         String serviceUrl, String certificate) {

      return buildInventoryServiceEndpoint(lduGuid, null, vcServiceId,
            vcInstanceUuid, serviceUrl, null, certificate);
   }

   /**
    * Creates a new service endpoint for an Inventory Service.
    *
    * The endpoint {@link #getKey()} property will be built by combining the
    * VC instance UUID and the "VIMWEBSVC" suffix. It might not be
    * accurate (but we just need to go with it).
    *
    * The {@link #getInstanceName()} property will be built by combining the
    * "VSPHERE-INVENTORY-SERVICE" constant (as a service name) and the
    * Inventory Service Id. It might not be accurate (but we just need to go
    * with it)
    *
    */
   public static ServiceEndpointEx buildInventoryServiceEndpoint(
         String lduGuid, String hostId, String vcServiceId,
         String vcInstanceUuid, String serviceUrl, String version,
         String certificate) {

      // Example: UUID "u1" gives the key "u1/VIMWEBSVC".
      String key =
            vcInstanceUuid + "/" + "VIMWEBSVC";

      // determineServiceEndpointType recognizes an Inventory Service by this prefix.
      // vcInstanceUuid is cached below so that getVcGuid returns it, not vcServiceId.
      String serviceName =
            "VSPHERE-INVENTORY-SERVICE" + "/" + vcServiceId;

      String protocol = ServiceProtocol.vimWebServices.name();
      String sslThumbprint = tryGetCertThumbprint(certificate);

      ServiceEndpointEx endpoint = new ServiceEndpointEx(lduGuid,
            ServiceEndpointType.IS, hostId, key, vcInstanceUuid, serviceName,
            null, protocol, serviceUrl, version, sslThumbprint, certificate);
      endpoint._cachedVcGuid = vcInstanceUuid;
      return endpoint;
   }

   public String getLduGuid() {
      return _lduGuid;
   }

   public String getHostId() {
      return _hostId;
   }

   /**
    * Gets the host part of the service URL. This value is not part of the
    * standard service endpoint but the vSphere client uses it in multiple
    * places.
    * This value is pre-computed and cached at creation time.
    *
    * @return The host part of the service URL.
    */
   public String getHost() {
      return _host;
   }

   /**
    * Gets the version of the service provided by this service endpoint.
    *
    * @return The version of the service associated with this endpoint, or
    * null if it was not set.
    */
   public String getVersion() {
      return _version;
   }

   public ServiceEndpointType getServiceEndpointType() {
      return _endpointType;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint#setKey(java
    * .lang.String)
    */
   @Override
   public void setKey(String key) {
      super.setKey(key);
      // The key is part of hashCode, so the cached hash is cleared. Inherited setters for other
      // fields need no reset because those fields are not hashed.
      _cachedHashCode = 0;
   }

   /**
    * Returns the key suffix of the "key" property of the specified service
    * endpoint.
    *
    * This code relies heavily on the structure of the key value for various
    * service endpoints.
    *
    * WARNING: The current implementation assumes that the slash is found as
    * the last separator char in the string.
    *
    * @param serviceEndpoint
    *           the service endpoint.
    * @return the key suffix; not null.
    */
   public static String getKeySuffix(ServiceEndpoint serviceEndpoint) {
      if (serviceEndpoint == null) {
         throw new IllegalArgumentException(
               "The serviceEndpoint should not be null");
      }

      // The endpoint key pattern is: <someUniqueId>/<endpointType>

      String key = serviceEndpoint.getKey();
      if (key == null) {
         throw new IllegalStateException(
               "The 'key' property in the service endpoint is null: "
                     + serviceEndpoint.toString());
      }

      // The last slash is used, so "a/b/c" yields "c".
      int sepIndex = key.lastIndexOf('/');
      if (sepIndex < 0) {
         throw new IllegalStateException(
               "Missing slash in service endpoint key: " + key);
      }
      // A key ending in a slash, such as "a/", is rejected.
      if (sepIndex >= key.length() - 1) {
         throw new IllegalStateException(
               "Empty suffix in service endpoint key: " + key);
      }

      return key.substring(sepIndex + 1);
   }

   /**
    * Returns the key prefix of the "instanceName" property of the specified
    * service endpoint.
    *
    * This code relies heavily on the structure of the instanceName value for
    * various service endpoints.
    *
    * WARNING: The current implementation assumes that the slash is found as
    * the last separator char in the string.
    *
    * @param serviceEndpoint
    *           the service endpoint.
    * @return the key prefix; null if the instanceName doesn't follow a
    *         well-known pattern.
    */
   private static String getInstanceNamePrefix(ServiceEndpoint serviceEndpoint) {
      if (serviceEndpoint == null) {
         throw new IllegalArgumentException(
               "The serviceEndpoint should not be null");
      }

      // The endpoint instanceName pattern is: <serviceType>/<serviceId>

      String instanceName = serviceEndpoint.getInstanceName();
      if (instanceName == null) {
         throw new IllegalStateException(
               "The 'instanceName' property in the service endpoint is null:"
                     + " " + serviceEndpoint.toString());
      }

      // "VSPHERE-INVENTORY-SERVICE/x" yields "VSPHERE-INVENTORY-SERVICE". With no slash at all the
      // result is null.
      int sepIndex = instanceName.lastIndexOf('/');
      if (sepIndex < 0) {
         // Unrecognized pattern
         return null;
      }
      // An instanceName whose last slash is its first character throws instead of returning null.
      if (sepIndex == 0) {
         throw new IllegalStateException(
               "Empty prefix in service endpoint key: " + instanceName);
      }

      return instanceName.substring(0, sepIndex);
   }

   /**
    * Returns the VC GUID, *if* the service endpoint type is a VC or
    * Inventory Service, and the VC GUID can be extracted from this instance.
    * Throws various exceptions in other cases.
    *
    * @return the VC GUID associated with this endpoint; the return value
    *         *could* be cached if it already exists.
    */
   public String getVcGuid() {
      // For VC endpoints the GUID is the instance UUID, read on every call and never cached.
      if (_endpointType == ServiceEndpointType.VC) {
         return getInstanceUuid();
      } else if (_endpointType == ServiceEndpointType.IS) {
         // Check if the value is cached
         if (_cachedVcGuid != null) {
            return _cachedVcGuid;
         }

         // Extract it from a known pattern
         String instanceName = getInstanceName();
         if (instanceName == null) {
            throw new IllegalStateException(
                  "The 'instanceName' property in the service endpoint is null:"
                        + " " + toString());
         }

         // Example: "VSPHERE-INVENTORY-SERVICE/abc" yields "abc".
         int sepIndex = instanceName.lastIndexOf('/');
         if (sepIndex < 0) {
            throw new IllegalStateException(
                  "Missing slash in service endpoint instanceName: "
                        + instanceName);
         }
         if (sepIndex >= instanceName.length() - 1) {
            throw new IllegalStateException(
                  "Empty suffix in service endpoint instanceName: "
                        + instanceName);
         }

         String suffix = instanceName.substring(sepIndex + 1);

         // Cache it for possible later calls
         _cachedVcGuid = suffix;

         return suffix;
      } else {
         // UNKNOWN and any other type always end up here.
         throw new UnsupportedOperationException(
               "VC GUID cannot be determined for endpoints of type "
                     + _endpointType);
      }
   }

   /**
    * Determines the service endpoint type (VC, IS, UNKNOWN, etc).
    *
    * Because there are significant differences in the conventions used by
    * various service endpoints, the current implementation uses a combination
    * of the 'protocol' and 'instanceName' properties of the service endpoint
    * for the determination.
    */
   public static ServiceEndpointType determineServiceEndpointType(
         ServiceEndpoint serviceEndpoint) {
      // A null endpoint fails here with NullPointerException.
      final String protocol = serviceEndpoint.getProtocol();

      // The prefix of the instance name is actually the service name
      // (e.g. 'VSPHERE-INVENTORY-SERVICE')
      final String instanceNamePrefix =
            getInstanceNamePrefix(serviceEndpoint);

      // The vimApi protocol alone means VC. An Inventory Service needs both the protocol and the
      // instance name prefix.
      if (ServiceProtocol.vimApi.name().equals(protocol)) {
         return ServiceEndpointType.VC;
      } else if (ServiceProtocol.vimWebServices.name().equals(protocol)
            && "VSPHERE-INVENTORY-SERVICE".equals(instanceNamePrefix)) {
         return ServiceEndpointType.IS;
      } else {
         return ServiceEndpointType.UNKNOWN;
      }
   }

   /**
    * Converts a service endpoint to its extended counterpart.
    *
    * Warning: the lduGuid and hostId are not set.
    *
    * @param serviceEndpoint the service endpoint to convert.
    * @return the extended service endpoint; never null.
    */
   public static ServiceEndpointEx toServiceEndpointEx(
         ServiceEndpoint serviceEndpoint) {
      // The type is inferred from the protocol and instance name. lduGuid is null, and since
      // equals compares it, the result never equals an endpoint that has an lduGuid.
      ServiceEndpointType endpointType =
            determineServiceEndpointType(serviceEndpoint);

      return new ServiceEndpointEx(
            null, //lduGuid
            endpointType,
            serviceEndpoint.key,
            serviceEndpoint.instanceUuid,
            serviceEndpoint.instanceName,
            serviceEndpoint.vcInstanceId, //optional property
            serviceEndpoint.protocol,
            serviceEndpoint.url,
            serviceEndpoint.sslThumbprint,
            serviceEndpoint.certificate);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint#equals(
    * java.lang.Object)
    */
   @Override
   public boolean equals(Object obj) {
      // Only lduGuid, type, hostId and key are compared, the same fields hashCode uses. URL,
      // certificate and the other fields are ignored.
      if (obj == this) {
         return true;
      }

      if (!(obj instanceof ServiceEndpointEx)) {
         return false;
      }

      ServiceEndpointEx other = (ServiceEndpointEx) obj;
      String key1 = getKey();
      String key2 = other.getKey();

      // Only consider the lduGuid + endpoint type + hostId + key
      // In theory, the key is enough to identify a service endpoint,
      // but to decrease the probability of eventual problems we add
      // the values above.
      return (ObjectUtil.objectsEqual(_lduGuid, other._lduGuid)
            && _endpointType == other._endpointType
            && ObjectUtil.objectsEqual(_hostId, other._hostId)
            && ObjectUtil.objectsEqual(key1, key2));
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint#hashCode(
    * )
    */
   @Override
   public int hashCode() {
      // The volatile field is read once into a local, so a concurrent reset by setKey cannot make
      // this method return 0.
      int result = _cachedHashCode;
      if (result != 0) {
         return result;
      }

      String key = getKey();
      // Combines the same four fields as equals with the usual 17/31 scheme.
      result = 17;
      result =
            31 * result + (_lduGuid != null ? _lduGuid.hashCode() : 0);
      result = 31 * result + _endpointType.ordinal();
      result =
            31 * result + (_hostId != null ? _hostId.hashCode() : 0);
      result = 31 * result + (key != null ? key.hashCode() : 0);

      // Threads that race here compute the same value, so the unsynchronized write only repeats
      // work.
      _cachedHashCode = result;

      return result;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint#toString(
    * )
    */
   @Override
   public String toString() {
      // The certificate and version are not included. This text also appears in the exception
      // messages above.
      StringBuilder builder = new StringBuilder(2000);
      builder.append(getClass().getSimpleName());
      builder.append("\n   ");

      builder.append("lduGuid: ");
      builder.append(_lduGuid);
      builder.append("\n   ");

      builder.append("serviceEndpointType: ");
      builder.append(_endpointType);
      builder.append("\n   ");

      builder.append("hostId: ");
      builder.append(_hostId);
      builder.append("\n   ");

      builder.append("key: ");
      builder.append(getKey());
      builder.append("\n   ");

      builder.append("instanceUuid: ");
      builder.append(getInstanceUuid());
      builder.append("\n   ");

      builder.append("instanceName: ");
      builder.append(getInstanceName());
      builder.append("\n   ");

      builder.append("vcInstanceId: ");
      builder.append(getVcInstanceId());
      builder.append("\n   ");

      builder.append("protocol: ");
      builder.append(getProtocol());
      builder.append("\n   ");

      builder.append("url: ");
      builder.append(getUrl());
      builder.append("\n   ");

      builder.append("sslThumbprint: ");
      builder.append(getSslThumbprint());

      return builder.toString();
   }

   /**
    * Returns the thumbprint from the returned certificate,
    * if certificate is null, returns null;
    * */
   private static String tryGetCertThumbprint(String certificate) {
      String sslThumbprint = null;

      try {
         sslThumbprint =
               (certificate == null) ? null : CertificateUtil
                     .getThumbprint(certificate);
      } catch (Exception e) {
         // we shouldn't fail our operations(adding VCs/Logins) if we can't
         // extract
         // thumbprint from the certificate.
         _logger.error("Error when computing vc thumbprint from certificate", e);
      }
      return sslThumbprint;
   }
}
