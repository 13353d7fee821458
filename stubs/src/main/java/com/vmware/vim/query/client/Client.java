/*
 * Stand-in for the inventory-service query client library (com.vmware.vim.query.client, outside
 * code that is not published): a connection to one inventory service.
 */
package com.vmware.vim.query.client;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.ol.client.ObjectServiceLocator;
import com.vmware.vim.binding.dataservice.ServiceInformation;
import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.dataservice.accesscontrol.internal.AuthorizationServiceInternal;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.query.client.exception.NotImplementedException;
import com.vmware.vim.query.client.exception.ServiceUnavailableException;

import java.util.Set;

public interface Client {
   QueryAuthenticationManager getAuthenticationManager();

   QueryDispatcher getQueryDispatcher();

   com.vmware.vim.vmomi.client.Client getVmomiClient();

   TagManager getTagManager();

   ServiceInformation getServiceInformation()
         throws ServiceUnavailableException, NotImplementedException;

   ObjectServiceLocator getObjectServiceLocator();

   AuthorizationService getAuthorizationService();

   AuthorizationServiceInternal getAuthorizationServiceInternal();

   AuthorizationServiceClient newAuthorizationServiceClient(boolean disableSslVerification);

   AuthorizationServiceClient newAuthorizationServiceClient(Set<String> permissionSet,
         Set<String> aceSet);

   /**
    * Closes the connection; later calls fail.
    */
   void close();
}
