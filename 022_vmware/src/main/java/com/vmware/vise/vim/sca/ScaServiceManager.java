package com.vmware.vise.vim.sca;

/**
 * Gives the service control agent clients of the user or of the solution user.
 */
public interface ScaServiceManager {

   /** The client of the agent of the given host (a host name or URI), as the current user. */
   ScaService getService(Object key);

   /** The client of the agent of the given host, as the solution user. */
   ScaService getSolutionService(Object key);
}
