/*
 * Base bean for datastore browser entries whose public fields callers fill directly; subclasses
 * supply getType.
 */
package com.vmware.vise.mvc.datastorebrowser.model;

/**
 * Abstract bean representing a browsable item
 */
public abstract class DatastoreBrowserItem {
    public String name;
    public int nameSortOrder;

    /**
     * Starts as true, so an item is expandable unless told otherwise.
     */
    public boolean hasChildren = true;

    public String localizedType;

    public String[] diskExtents;

    public String spriteCssClass;

    public String path;

    public abstract String getType();
}
