package com.vmware.vise.core.model.monitor;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Used to set or change the state of a client task.
 */
@data
public class TaskStateSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * Boxed, so it can be null as well as true or false.
    */
   public Boolean cancel;

}
