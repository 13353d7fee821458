package com.vmware.vise.vim.users.impl;

import com.vmware.vim.binding.vim.UserDirectory;
import com.vmware.vim.binding.vim.UserSearchResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.users.DomainSearchResult;
import com.vmware.vise.vim.users.UserDirectorySpec;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for property providers for UserDirectory managed object. Enabling to:
 *
 * - browse users and groups in the domains which are accessible through the UserDirectory service
 *
 */
public class UserDirectoryPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(UserDirectoryPropertyProvider.class);

   private DataService _dataService = null;

   public UserDirectoryPropertyProvider(DataService dataService) {
       _dataService = dataService;
   }

   /**
    * Property provider for "vsphere:domainList" property indicating the domains that a user could specify
    * @param userDirectory The reference to UserDirectory managed object on which the property is requested
    * @return List of domains known to the UserDirectory
    * @throws Exception
    */
   @ModelMetadata(type = "UserDirectory", property = "vsphere:domainList")
   public DomainSearchResult[] getDomainList(ManagedObjectReference userDirectory) throws java.lang.Exception {
      String[] domains = (String[])QueryUtil.getProperty(_dataService, userDirectory, "domainList");

      ArrayList<DomainSearchResult> result  = new ArrayList<DomainSearchResult>();

      // With no domains, a single entry with an empty domain and the display name "LOCALHOST" is
      // returned. An empty array adds nothing in the loop below.
      if (domains == null || domains.length == 0) {
         result.add(new DomainSearchResult("", "LOCALHOST"));
      }

      for (String domain : ArrayUtil.toSafe(domains, String.class)) {

         if (!StringUtil.isNullOrEmpty(domain)) {
            result.add(new DomainSearchResult(domain));
         } else {
            // an empty domain stands for the VC itself - show the VC name instead
            String vcName = VcServiceUtil.getServiceName(userDirectory.getServerGuid());
            // The empty domain value is kept as the key, so only the shown name changes.
            result.add(new DomainSearchResult(domain, vcName));
         }
      }

      return ArrayUtil.toArray(result, DomainSearchResult.class);
   }

   /**
    * Property provider for "vsphere:userGroups" property providing user/group search.<br/>
    *
    * @param userDirectoryMor The reference to User Directory Managed Object
    * @param spec Specification containing search query parameters - domain, search string, etc.<br/>
    * @return All the groups and users matching the search query
    * @throws Exception
    */
   @ModelMetadata(type="UserDirectory", property = "vsphere:userGroups")
   public UserSearchResult[] getUserGroups(ManagedObjectReference userDirectoryMor, UserDirectorySpec spec) throws java.lang.Exception {

      if (_logger.isDebugEnabled()) {
         _logger.debug("getUserGroups property was requested for object: " + userDirectoryMor + ", with spec:" + spec);
      }
      UserDirectory userDirectory = (UserDirectory)ManagedObjectUtil.getManagedObject(userDirectoryMor);

      // The local copy is what gets searched; spec.searchString is only touched in the exact-match
      // branch.
      String searchString = spec.searchString;

      if (searchString==null) {
         // treat a missing search string as empty
         searchString="";
      }

      // For an exact match the domain must be part of the name, e.g. domain "CORP" and "jdoe" give
      // "CORP\jdoe". The caller's spec is also modified in place.
      if (spec.exactMatch && spec.domain!=null) {

         // let's fix the received search string to be according to the requested domain
         spec.searchString = spec.domain + "\\" + spec.searchString;
         searchString = spec.domain + "\\" + searchString;

      }

       UserSearchResult[] searchResult = userDirectory.retrieveUserGroups(
               spec.domain,
               searchString,
               spec.belongsToGroup,
               spec.belongsToUser,
               spec.exactMatch,
               spec.findUsers,
               spec.findGroups);

       searchResult = ArrayUtil.toSafe(searchResult, UserSearchResult.class);
       _logger.debug("Found " + searchResult.length + " users or groups");

       return searchResult;

   }

}
