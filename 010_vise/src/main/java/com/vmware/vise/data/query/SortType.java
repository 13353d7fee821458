package com.vmware.vise.data.query;

/**
 * Sort direction.
 */
public enum SortType {
   ASCENDING,
   DESCENDING
}
