/*
 * Data object carrying the identifier of the single role a removal request targets.
 */
package com.vmware.vise.vim.security.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class RemoveRoleSpec extends DataObjectImpl {

   private static final long   serialVersionUID = 2L;

   public String roleId;
}
