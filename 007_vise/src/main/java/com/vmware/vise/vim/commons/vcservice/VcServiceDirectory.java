package com.vmware.vise.vim.commons.vcservice;

import java.util.Set;

/**
 * Tells which VCs a service (e.g. an Inventory Service) serves.
 */
public interface VcServiceDirectory {

   /**
    * @param serviceGuid the guid of the service
    * @return the guids of the VCs the service serves
    */
   Set<String> findVcGuidsByServiceGuid(String serviceGuid);
}
