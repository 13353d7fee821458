package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;

/**
 * Provides access to a vCenter server (or a stub). The interface is not
 * comprehensive, it simply exposes what the underlying services are ready to
 * let the vSphere client know.
 *
 */
public interface VcService {

   /**
    * @return This is the Managed Object {@link ServiceInstance} of this
    * vCenter server.
    */
   ServiceInstance getServiceInstance();

   /**
    * @return The {@link ServiceInstanceContent} of this vCenter server.
    */
   ServiceInstanceContent getServiceInstanceContent();

   /**
    * @return An array holding all service endpoints of this vCenter server.
    * This should include at least the original vCenter service's endpoint and
    * the Inventory Service.
    */
   ServiceEndpointEx[] getServiceEndPoints();

   /**
    * @return The {@link Unmarshaller} encapsulated in the vCenter's endpoint
    * of this vCenter service.
    */
   Unmarshaller getDeserializer();

   /**
    * @return URL of this service. This might be different from the address
    * specified in the server selection UI.
    */
   String getServiceUrl();

   /**
    * @return The GUID of this service (i.e. the InstanceUuid from the
    * {@link ServiceInstanceContent#about}).
    */
   String getServiceGuid();

   /**
    * @return The version of this vCenter server.
    */
   String getServiceVersion();

   /**
    * @return The SSL thumbprint of the certificate of this service. This
    * would be null for non-SSL connections.
    */
   String getThumbprint();

   /**
    * @return Whether the vSphere client can log into this vCenter service
    * by relying on a token.
    */
   boolean supportsLoginByToken();

   /**
    * @return A {@link VcServiceConnectionInfo} object containing connection
    * information for this vCenter service. Must not be null.
    */
   VcServiceConnectionInfo getConnectionInfo();

   /**
    * Fetches the endpoints from the ServiceDirectory and returns it to the
    * caller
    *
    * @return An array containing all service endpoints returned from
    * ServiceDirectory.
    */
   ServiceDirectory.ServiceEndpoint[] fetchServiceEndpoints();

   /**
    * Gets a managed object from the vCenter Service.
    *
    * @param moref the managed object reference describing the type and id
    * of the object we want to fetch.
    *
    * @return the fetched managed object.
    */
   <T extends ManagedObject> T getManagedObject(ManagedObjectReference moref);

   /*
    * ========================================================================
    * PLEASE DO NOT ADD NEW METHODS BELOW THIS POINT.
    * ========================================================================
    */

   /**
    * @return true if connection is in a a valid state
    *
    * Use {@link VcServiceConnectionInfo#getConnectionState()} to obtain the
    * connection state.
    */
   @Deprecated
   Boolean getConnectionState();

   /**
    * @return cached error code (e.g. Login failed) attempting to connect
    *
    * Use {@link VcServiceConnectionInfo#getErrorCode()} to obtain the
    * error code.
    *
    */
   @Deprecated
   String getErrorCode();

   /**
    * @return vcservice login session cookie representing the logged-in session
    *
    * Use {@link VcServiceConnectionInfo#getSessionCookie()} to obtain the
    * session cookie representing the login session.
    */
   @Deprecated
   String getSessionCookie();

   /**
    * @return The {@link UserSession} of this vCenter server
    *
    * Use {@link VcServiceConnectionInfo#getUserSession()} to obtain the user
    * session.
    */
   @Deprecated
   UserSession getUserSession();

   /**
    * This API provides the ability to get the VMOMI Client which is
    * associated with the VcService.
    *
    * @return vmodlClient The vmodl client.
    *
    * Use {@link VcServiceConnectionInfo#getVmomiClient()} to obtain the
    * VMOMI client.
    *
    */
   @Deprecated
   Client getVmomiClient();
}
