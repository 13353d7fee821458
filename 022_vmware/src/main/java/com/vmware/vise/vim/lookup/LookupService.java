package com.vmware.vise.vim.lookup;

import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistrationForm;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.lookup.fault.ServiceFault;
import com.vmware.vim.binding.lookup.fault.UnsupportedSiteFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vise.vim.ServiceNotResponding;

/**
 * Implementors of this interface provide methods for SSO lookup service
 * operations.
 */
public interface LookupService {
   /**
    * @return the lookup service url
    */
   String getServiceUrl();

   /**
    * @see com.vmware.vim.binding.lookup.LookupService#register(
    *    ServiceRegistrationForm, SecurityContext)
    */
   void register(ServiceRegistrationForm registrationForm, SignInfo signInfo)
         throws UnsupportedSiteFault, ServiceFault, InvalidArgument,
         SecurityError;

   /**
    * @see com.vmware.vim.binding.lookup.LookupService#unregister(String,
    *    SecurityContext)
    */
   void unregister(String registrationId, SignInfo signInfo)
         throws UnsupportedSiteFault,
         EntryNotFoundFault, ServiceFault, InvalidArgument, SecurityError;

   /**
    * @see com.vmware.vim.binding.lookup.LookupService#find(SearchCriteria)
    */
   Service[] find(SearchCriteria searchCriteria) throws ServiceFault,
         InvalidArgument, SecurityError, ServiceNotResponding;

   /**
    * @see com.vmware.vim.binding.lookup.LookupService#findService(
    *    String)
    */
   Service findService(String serviceId) throws ServiceFault,
         InvalidArgument, SecurityError, ServiceNotResponding;

   /**
    * Retrieves the registered services at the currently active site. 
    * This method only returns service registrations at the currently 
    * active site. There is no federation of this method over multiple sites.
    * 
    * @param filter
    *           contains information which services to be returned.
    * @return the registered services at the currently active site matching the
    *         provided filter
    */
   com.vmware.vim.binding.lookup.ServiceRegistration.Info[] getServiceRegistrationInfos(
         com.vmware.vim.binding.lookup.ServiceRegistration.Filter filter);
}
