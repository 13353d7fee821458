package com.vmware.vsphere.client.common.storage;

import com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchSpec;

/**
 * The parameter of a datastore's file property: where to search and what for.
 */
public class FileSpec {
   /**
    * The folder to search, e.g. "[datastore1] vm".
    */
   public String datastorePath;

   /**
    * The files to find.
    */
   public SearchSpec searchSpec;

   /**
    * Whether the sub-folders are searched too.
    */
   public boolean subFolders;
}
