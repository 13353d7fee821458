/*
 * Obtains an MKS ticket for one virtual machine from the service at serviceUrl, using a
 * short-lived session. retrieveTicket logs in through getVcService, looks the VM up by its id and
 * requires it to be powered on and connected. It then acquires the ticket with retries and logs
 * out in a finally block. Failures surface as IllegalStateException, most with a localized
 * message, and a failed login shows up as a null service.
 */
package com.vmware.vise.vim.commons.mks.util;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.I18nUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TicketRetriever  {
    private static final Log _logger = LogFactory.getLog(TicketRetriever.class);
    
    /**
     * This method retrieves the MKS ticket for given vm
     * 
     * @param serviceUrl
     * @param vmId
     * @param sessionKey
     * @param cloneSessionTicket
     * @param thumbprint
     * 
     * @return MKS Ticket for given vm
     * @throws IllegalStateException
     */
    public VirtualMachine.Ticket retrieveTicket(String serviceUrl, String vmId, 
            String sessionKey, String cloneSessionTicket, String thumbprint) 
                    throws IllegalStateException {
        VirtualMachine.Ticket ticket = null;
        VcServiceImpl service = getVcService(serviceUrl, sessionKey, 
                cloneSessionTicket, thumbprint);

        // getVcService returns null on any login failure instead of throwing.
        if (service == null) {
            throw new IllegalStateException("Unable to create or login to VC");
        }
        
        // The try starts after login, so the finally block logs out on every path that has a
        // service, including the state and ticket errors below.
        try {
            VirtualMachine vm = getVirtualMachine(vmId, service);
            if (vm == null) {
                throw new IllegalStateException("Unable to obtain VM.");
            }
            
            // Get vm power and connection state
            VirtualMachine.PowerState vmPowerState = vm.getRuntime().getPowerState();
            VirtualMachine.ConnectionState connectionState = vm.getRuntime().getConnectionState();

            // Any other power state or connection state fails here, before any ticket request is
            // made.
            if (!VirtualMachine.PowerState.poweredOn.equals(vmPowerState) 
                    || !VirtualMachine.ConnectionState.connected.equals(connectionState)) {
              _logger.warn("Trying to initiate a webmks session to VM "
                      + vm.getName() + " in power state: " + vmPowerState 
                      + " and connection state: " + connectionState);
              throw new IllegalStateException(I18nUtil.getLocalizedString(
                      "wmks.console.vm.disconnected"));
            }

            try {
                // A retry count of 3 means up to four acquireTicket calls, with a one-second wait
                // between them.
                ticket = retrieveMksTicket(vm, 3);
            } catch (NoPermission e) {
                _logger.error("The MKS ticket for " + vm.getName() 
                        + " could not be retrieved - no permissons", e);
                throw new IllegalStateException(I18nUtil.getLocalizedString(
                        "wmks.console.permissionDenied"));
            } catch (Exception e) {
                // Any other failure is reported as the connection limit being reached, with the
                // VM's configured maximum put into the localized message. That value is null if
                // the config could not be read.
                Integer maxConnections = retreiveMaxMksConnections(vm);
                _logger.error(
                        "Unable to retrieve the MKS ticket for " + vm.getName(),
                        e);
                throw new IllegalStateException(String.format(I18nUtil
                        .getLocalizedString("wmks.console.limit.reached"), 
                        maxConnections));
            }

        } finally {
            service.logout();
        }

        return ticket;
    }


   /**
    * Retry MKS ticket retrieval for given amount of times
    *
    * @param vm
    * @param retry
    * @return
    * @throws Exception
    */
    private VirtualMachine.Ticket retrieveMksTicket(VirtualMachine vm, int retry)
            throws Exception {
        // Recursive retry: retry counts the attempts left after this one, so the call depth is at
        // most retry + 1, and the last attempt's exception is the one thrown.
        try {
            return vm.acquireTicket(VirtualMachine.TicketType.mks.toString());
        } catch (Exception e) {
            if (retry != 0) {
                // Wait a little bit
                Thread.sleep(1000);
                return retrieveMksTicket(vm, retry - 1);
            }
            throw e;
        }
    }

    /**
     * Determines max number of mks connections for given vm
     *
     * @param vm
     * @return
     */
    private Integer retreiveMaxMksConnections(VirtualMachine vm) {
        // Returns null instead of throwing, since it only supplies a number for an error message.
        // Any failure, including a missing config, is logged at debug level.
        Integer maxConnections = null;
        try {
            maxConnections = vm.getConfig().getMaxMksConnections();
        } catch (Exception e) {
            _logger.debug("There was an error obtaining configuration for vm.");
        }
        return maxConnections;
    }
    
    /**
     * Retrieves VirtualMachine object by id 
     * @param vmId
     * @param vcService
     * @return VirtualMachine
     */
    private VirtualMachine getVirtualMachine(String vmId, 
            VcServiceImpl vcService) {
        VirtualMachine vm = null;
        
        // The reference type is the simple class name "VirtualMachine", and the value is vmId as
        // given.
        ManagedObjectReference vmRef = 
                new ManagedObjectReference(
                        VirtualMachine.class.getSimpleName(), vmId);
        vm = vcService.<VirtualMachine> getManagedObject(vmRef);

        return vm;
    }

    /**
     * This method logs the user in the VC to which this vm belongs
     * 
     * @param serviceUrl
     * @param sessionKey
     * @param cloneSessionTicket
     * @param thumbprint
     * @return
     */
    private VcServiceImpl getVcService(String serviceUrl, String sessionKey, 
            String cloneSessionTicket, String thumbprint) {
        VcServiceImpl vcService = null;

        // The spec carries the clone ticket and thumbprint but no endpoints; sessionKey is used
        // only on the fallback path below.
        LoginSpec loginSpec = new LoginSpec();
        loginSpec.serviceUrl = serviceUrl;
        loginSpec.cloneSessionTicket = cloneSessionTicket;
        loginSpec.thumbprint = thumbprint;
        loginSpec.endpoints = new ServiceEndpointEx[] {};

        try {
            vcService = new VcServiceImpl(loginSpec);
            vcService.login();
        } catch (Exception ex) {
            // Only a failure whose message names vim.fault.InvalidTicket is retried. A null
            // message or any other failure returns null.
            boolean isExpectedException = ex.getMessage() != null
                    && ex.getMessage().contains("vim.fault.InvalidTicket");
            if (isExpectedException) {
                try {
                    // The given clone ticket is invalid, acquire a fresh one
                    // through the existing session
                    SessionManager sessionManager = 
                            ManagedObjectUtil
                                    .getManagedObject(VimSessionUtil.getService(sessionKey)
                                            .getServiceInstanceContent().sessionManager);
                    // The existing session found by sessionKey issues a new clone ticket, and the
                    // login is tried once more with the same spec.
                    loginSpec.cloneSessionTicket = sessionManager
                            .acquireCloneTicket();
                     
                    vcService = new VcServiceImpl(loginSpec);
                    vcService.login();
                } catch (Exception innerEx) {
                    _logger.error("Error enabling remote console", innerEx);
                    // A second failure also yields null, which retrieveTicket turns into an
                    // IllegalStateException.
                    vcService = null;
                }
            } else {
                _logger.error("Error enabling remote console", ex);
                vcService = null;
            }
        }

        return vcService;
    }
}
