package com.vmware.vise.mvc.datastorebrowser.model;

/**
 * A datastore, a root of the datastore browser tree.
 */
public class DatastoreItem extends DatastoreBrowserItem {
    /**
     * The formatted capacity, e.g. "1.5 GB".
     */
    public String totalCapacity;

    /**
     * The formatted free space.
     */
    public String availableCapacity;

    @Override
    public String getType() {
        return "datastore";
    }
}
