package com.vmware.vise.vim.cm.healthstatus;

/**
 * Reports the health of a service that the web client depends on.
 */
public interface WebClientHealthStatusService {

   /** The current health, null if it could not be determined. */
   WebClientHealthStatus getStatus();
}
