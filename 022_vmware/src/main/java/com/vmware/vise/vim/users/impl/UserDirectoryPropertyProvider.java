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
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides support for the UserDirectory type.
 */
public class UserDirectoryPropertyProvider implements PropertyProviderBean {
   private static final Log _logger = LogFactory.getLog(UserDirectoryPropertyProvider.class);

   private DataService _dataService = null;

   /**
    * Constructor
    * @param dataService
    */
   public UserDirectoryPropertyProvider(DataService dataService) {
      super();
      _dataService = dataService;
   }

   /**
    * Provides support for the vsphere:domainList property
    * @param entity
    * @return All the domains to which the server is connected and current used
    * @throws Exception 
    */
   @ModelMetadata(type = "UserDirectory", property = "vsphere:domainList")
   public DomainSearchResult[] getDomainList(ManagedObjectReference entity) throws Exception {
      // The raw server property is a string array. An empty entry in it stands for the server's
      // local domain.
      String[] domains = (String[]) QueryUtil.getProperty(_dataService, entity, "domainList");
      List<DomainSearchResult> result = new ArrayList<DomainSearchResult>();
      if (ArrayUtil.isNullOrEmpty(domains)) {
         // When the server reports no domains, a single placeholder entry is returned instead of
         // an empty list.
         result.add(new DomainSearchResult("", "LOCALHOST"));
      }

      // toSafe lets a null domains array iterate as empty, so the placeholder above is the only
      // entry.
      for (String domain : ArrayUtil.toSafe(domains, String.class)) {
         if (!StringUtil.isNullOrEmpty(domain)) {
            result.add(new DomainSearchResult(domain));
         } else { // Replace "" with the server name
            // An empty domain is displayed under the server's name, while its value stays empty.
            String serverName = VcServiceUtil.getServiceName(entity.getServerGuid());
            result.add(new DomainSearchResult(domain, serverName));
         }
      }

      return ArrayUtil.toArray(result, DomainSearchResult.class);
   }

   /**
    * Provides support for {@link UserDirectory#retrieveUserGroups(String, String, String, String, boolean, boolean, boolean)}
    * @param entity
    * @param spec
    * @return An array of {@link UserSearchResult} objects that match the search criteria
    * @throws Exception 
    */
   @ModelMetadata(type = "UserDirectory", property = "vsphere:userGroups")
   public UserSearchResult[] getUserGroups(ManagedObjectReference entity, UserDirectorySpec spec) throws Exception {
      if (_logger.isDebugEnabled()) {
         _logger.debug("getUserGroups property was requested for object: "
               + entity + ", with spec:" + spec);
      }
      UserDirectory ud = (UserDirectory) ManagedObjectUtil.getManagedObject(entity);
      
      // A null search string is sent to the server as an empty one.
      String searchStr = spec.searchString;
      if (searchStr == null) {
         searchStr = "";
      }
      if (spec.exactMatch && spec.domain != null) {
         // backend fails to recognize that search string contains the domain name in front
         // so explicitely assure that search string has the domain name
         spec.searchString = spec.domain + "\\" + spec.searchString;
         
         // The local copy is what goes to the server. The spec field is also changed, so the
         // caller's spec keeps the prefixed string.
         searchStr = spec.domain + "\\" + searchStr;
      }
      
      // toSafe turns a null server reply into an empty array, so the count logged below never
      // dereferences null.
      UserSearchResult[] results = (UserSearchResult[]) ArrayUtil.toSafe(ud.retrieveUserGroups(spec.domain, 
            searchStr, spec.belongsToGroup, spec.belongsToUser, spec.exactMatch, 
            spec.findUsers, spec.findGroups), UserSearchResult.class);
      
      _logger.debug("Found " + results.length + " users or groups");
      return results;
   }
   
}
