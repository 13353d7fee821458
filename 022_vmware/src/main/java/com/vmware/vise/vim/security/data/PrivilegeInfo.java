package com.vmware.vise.vim.security.data;

import com.vmware.vise.core.model.data;

import java.util.Map;

/**
 * The privileges of a server with their localized names and descriptions.
 */
@data
public class PrivilegeInfo {

   /** The privileges. */
   public PrivilegeData[] privilegeData;

   /** Localized texts of the privileges and their groups, by localization key. */
   public Map<String, String> properties;
}
