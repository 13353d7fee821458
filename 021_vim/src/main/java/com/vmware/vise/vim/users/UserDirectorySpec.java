package com.vmware.vise.vim.users;

import com.vmware.vise.core.model.data;

/**
 * A search of users and groups in a domain.
 */
@data
public class UserDirectorySpec {

   /** Domain to search; null for all. */
   public String domain;

   /** Text the names contain, or the name itself with exactMatch. */
   public String searchString;

   /** Only members of this group. */
   public String belongsToGroup;

   /** Only groups of which this user is a member. */
   public String belongsToUser;

   /** Whether searchString is the whole name. */
   public boolean exactMatch;

   /** Whether users are found. */
   public boolean findUsers;

   /** Whether groups are found. */
   public boolean findGroups;
}
