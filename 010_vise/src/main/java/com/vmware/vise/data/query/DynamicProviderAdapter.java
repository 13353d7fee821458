package com.vmware.vise.data.query;

/**
 * A data adapter that decides per query whether it can answer it, whatever the type. Its
 * Response holds DynamicProviderResultSet[].
 */
public interface DynamicProviderAdapter extends DataProviderAdapter {
}
