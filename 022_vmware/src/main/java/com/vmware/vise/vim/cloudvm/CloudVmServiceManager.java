package com.vmware.vise.vim.cloudvm;

import java.net.URL;

/**
 * Gives the appliance management client of an appliance.
 */
public interface CloudVmServiceManager {

   /** The client of the appliance at the given URL. */
   CloudVmService getService(URL url);
}
