package com.vmware.vise.mvc.datastorebrowser.model;

/**
 * Represents a file item in the datastore
 */
public class FileItem extends FolderItem {
    public long size;

    @Override
    public String getType() {
        // Overrides the inherited type so files report "file".
        return "file";
    }

}
