package com.vmware.vise.vim;

/**
 * Thrown when a service is not responding.
 */
public class ServiceNotResponding extends Exception {

   private static final long serialVersionUID = 1L;

   public ServiceNotResponding(String serviceName) {
      // The service name fills the placeholder of the localized "serviceNotResponding" message.
      super(VimServicesUtil.getLocalizedString("serviceNotResponding", serviceName));
   }
}
