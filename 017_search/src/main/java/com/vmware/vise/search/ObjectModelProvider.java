package com.vmware.vise.search;

/**
 * The type hierarchy of one object model namespace, as the search sees it; the same contract as
 * {@link com.vmware.vise.metadata.ObjectModelProvider}.
 */
public interface ObjectModelProvider extends com.vmware.vise.metadata.ObjectModelProvider {
}
