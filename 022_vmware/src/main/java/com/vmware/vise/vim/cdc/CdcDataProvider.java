package com.vmware.vise.vim.cdc;

/**
 * Gives the domain-controller affinity of this machine.
 */
public interface CdcDataProvider {

   /** The current state and the domain controller this machine is affinitized to. */
   CdcData getCdcData();
}
