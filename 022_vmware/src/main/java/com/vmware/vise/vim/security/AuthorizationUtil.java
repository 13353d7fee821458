package com.vmware.vise.vim.security;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains helper methods for providing additional information and validations
 * related to Roles and Privileges.
 */
public class AuthorizationUtil {

   // Privilege/Role LocalizableObjectID Format: privilege/role.<id>.<property>
   private static final String ROLE_LABEL_KEY         = "role.%s.label";
   private static final String PRIVILEGE_LABEL_KEY    = "privilege.%s.label";
   private static final String PRIVILEGE_SUMMARY_KEY  = "privilege.%s.summary";

   public static final String  GRANTED_PRIVILEGES     = "grantedPrivileges";

   /**
    * Returns true only if every required privilege appears in the granted list, by exact
    * case-sensitive match. A null or empty required list always passes. A null granted list fails
    * whenever something is required.
    */
   public static boolean isPrivilegeGranted(String[] requiredPrivileges, String[] grantedPrivileges)
   {
      if (requiredPrivileges == null || requiredPrivileges.length == 0) {
         return true;
      }
      if (grantedPrivileges == null) {
         return false;
      }

      for (String requiredPrivilege : requiredPrivileges)
      {
         Boolean found = false;
         for (String grantedPrivilege : grantedPrivileges)
         {
            // A null entry in requiredPrivileges throws here, while null granted entries simply
            // never match.
            if (requiredPrivilege.equals(grantedPrivilege)) {
               found = true;
               break;
            }
         }

         if (!found) {
            return false;
         }
      }

      return true;
   }


   /**
    * Same rule as isPrivilegeGranted, applied to operations: every one must appear in
    * allowedOperations.
    */
   public static boolean isOperationAllowed(String[] operations, String[] allowedOperations)
   {
      if (operations == null || operations.length == 0) {
         return true;
      }
      if (allowedOperations == null) {
         return false;
      }

      for (String operation : operations)
      {
         Boolean found = false;
         for (String allowedOperation : allowedOperations)
         {
            if (operation.equals(allowedOperation))
            {
               found = true;
               break;
            }
         }

         if (!found)
         {
            return false;
         }
      }

      return true;
   }


   /**
    * Adds the required keys for accessing privilege/role localizable info 
    *
    * @param privilegeOrGroup - Privilege/Role ID or Priv Group label
    * @param keys - list receiving the keys
    */
   public static void addPrivilegeLocalizationKeys(String privilegeOrGroup,
                                                    List<String> keys)
   {
      String lblKey = String.format(PRIVILEGE_LABEL_KEY, privilegeOrGroup);
      String summaryKey = String.format(PRIVILEGE_SUMMARY_KEY, privilegeOrGroup);
      keys.add(lblKey);
      keys.add(summaryKey);
   }


   /**
    * Adds the required keys to access group (labels),
    * treating as nested groups if needed.
    *
    * Ex: 'VirtualMachine.Interact" will be returned as:
    *     - Group1: VirtualMachine
    *     - Group2: VirtualMachine.Interact
    * @param path - string from which the nesting path of the group
    *               will be built
    * @param keys - list holding required localizable keys
    */
   public static void addGroupLocalizationKeys(String path, List<String> keys)
   {
      if (path.contains("."))
      {
         // Example: "VirtualMachine.Interact" adds label and summary keys for "VirtualMachine" and
         // then for "VirtualMachine.Interact", four keys in order.
         String[] nestedGroups = path.split("\\.");
         String group = "";

         for (String subGroup : nestedGroups)
         {
            // The dot goes only between segments, so the first segment gets no leading dot.
            if (!"".equals(group))
            {
               group += ".";
            }
            group += subGroup;
            addPrivilegeLocalizationKeys(group, keys);
         }
      }
      else
      {
         addPrivilegeLocalizationKeys(path, keys);
      }
   }


   /**
    * Returns localized Role label
    * Returns localized string if found in the l10n db, or the argument
    * otherwise.
    *
    * @param roleId
    */
   public static String getRoleLocalizedName(String roleId) {
      // Null or empty ids are returned unchanged without a lookup.
      if (StringUtil.isNullOrEmpty(roleId)) {
         return roleId;
      }

      final String key = String.format(ROLE_LABEL_KEY, roleId);
      final String localizedMessage = LocalizationUtil.getLocalizedMessage(key, null);
      // A result equal to the key counts as no translation, so the raw role id is returned
      // instead.
      return key.equals(localizedMessage) ? roleId : localizedMessage;
   }



}
