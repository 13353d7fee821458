package com.vmware.vise.vim.security;

import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.ResultSet;

/**
 * Gives the operations that are disabled on inventory objects (property "disabledOperations").
 */
public interface DisabledOperationsManager {

   /** The requested properties of the requested objects. */
   ResultSet getProperties(PropertyRequestSpec propertyRequestSpec);
}
