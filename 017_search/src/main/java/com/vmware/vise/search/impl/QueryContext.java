/*
 * Holds the VcService a query execution should target, or null when no server GUID is given.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * Class to keep track specific information for an execution
 */
public class QueryContext {
   private final VcService _targetSpecificVcService;
   
   public QueryContext(String targetServerGuid) {
      if (targetServerGuid == null) {
         _targetSpecificVcService = null;
      } else {
         // A GUID that resolves to no service fails construction with IllegalArgumentException. A
         // null service is kept only when the GUID itself is null.
         VcService targetVcService = VimSessionUtil.getService(targetServerGuid);
         if(targetVcService == null) {
            throw new IllegalArgumentException("Cannot locate the " + VcService.class.getSimpleName() 
                  + " with serverGuid=" + targetServerGuid);
         }
         _targetSpecificVcService = targetVcService;
      }
   }
   
   public QueryContext(VcService vcService) {
      _targetSpecificVcService = vcService;
   }
   
   public VcService getTargetSpecificVcService() {
      return _targetSpecificVcService;
   }
}
