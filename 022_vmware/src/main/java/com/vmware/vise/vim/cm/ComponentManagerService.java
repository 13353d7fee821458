package com.vmware.vise.vim.cm;

import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;

/**
 * Service class for querying the Component Manager Management Service for
 * metadata provided by the Component Manager API.
 */
public interface ComponentManagerService {
   /**
    * @return the service URL
    */
   public String getServiceUrl();

   /**
    * Search for SSO services and returns the result
    * @return array of ServiceInfo found
    * @throws ComponentManagerFault if an error occurs querying the CM
    */
   public ServiceInfo[] searchSso() throws ComponentManagerFault;

   /**
    * Search for services using the specified criteria.
    *
    * @param criteria
    *           request
    * @return array of ServiceInfo found
    * @throws ComponentManagerFault if an error occurs querying the CM
    */
   public ServiceInfo[] search(SearchCriteria criteria)
         throws ComponentManagerFault;

   /**
    * Gets the data for a certain service.
    *
    * @param serviceId
    *           ID of the service to be fetched
    * @return ServiceInfo object for the specified serviceId
    * @throws ComponentManagerFault if an error occurs querying the CM
    */
   public ServiceInfo getService(String serviceId)
         throws ComponentManagerFault;

   /**
    * Get the host id of the client
    *
    * @return hostId
    */
   public String getHostId();
}
