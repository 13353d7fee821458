package com.vmware.vise.vim.sca;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Makes the service control agent clients of hosts.
 */
public interface ScaServiceProvider {

   /** The client of the agent on the given host, as the current user. */
   ScaService getService(String scaHost) throws URISyntaxException;

   /** The client of the agent at the given URI, as the current user. */
   ScaService getService(URI serviceUri);

   /** The client of the agent on the given host, as the solution user. */
   ScaService getSolutionService(String scaHost) throws URISyntaxException;

   /** The client of the agent at the given URI, as the solution user. */
   ScaService getSolutionService(URI serviceUri);
}
