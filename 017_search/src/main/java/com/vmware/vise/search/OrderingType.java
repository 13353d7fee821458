package com.vmware.vise.search;

/**
 * The kind of an {@link OrderingCriteria}; no search sets one yet.
 */
public enum OrderingType {
}
