package com.vmware.vise.mvc.datastorebrowser.model;

import java.util.Calendar;

/**
 * A folder of a datastore in the datastore browser tree.
 */
public class FolderItem extends DatastoreBrowserItem {
    /**
     * The file type (FileManager.FileType) of a file item; null for folders.
     */
    public String fileType;

    public Calendar lastModified;

    @Override
    public String getType() {
        return "folder";
    }
}
