package com.vmware.vise.vim.cm;

import com.vmware.vim.binding.cis.cm.ComponentManager;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;

/**
 * Logs a component manager client in, again when its session was lost.
 */
public interface LoginCallback {

   /** Logs in to the given component manager. */
   void login(ComponentManager cm) throws ComponentManagerFault;
}
