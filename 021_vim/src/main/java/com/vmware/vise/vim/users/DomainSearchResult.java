package com.vmware.vise.vim.users;

import com.vmware.vise.core.model.data;

/**
 * A domain in which users and groups can be searched, with the name it is shown by.
 */
@data
public class DomainSearchResult {

   /** The domain. */
   public String domain;

   /** The name shown for the domain. */
   public String displayName;

   public DomainSearchResult(String domain) {
      this(domain, domain);
   }

   public DomainSearchResult(String domain, String displayName) {
      this.domain = domain;
      this.displayName = displayName;
   }
}
