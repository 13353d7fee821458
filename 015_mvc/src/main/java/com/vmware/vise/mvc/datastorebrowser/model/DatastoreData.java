package com.vmware.vise.mvc.datastorebrowser.model;

import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;

/**
 * The properties of a datastore that the datastore browser shows, read through the data service.
 */
public class DatastoreData extends DataModel {
    @Property(name = "name")
    public String name;

    @Property(name = "primaryIconId")
    public String primaryIconId;

    /**
     * The capacity in bytes.
     */
    @Property(name = "summary.capacity")
    public Long totalCapacity;

    /**
     * The free space in bytes.
     */
    @Property(name = "summary.freeSpace")
    public Long availableCapacity;
}
