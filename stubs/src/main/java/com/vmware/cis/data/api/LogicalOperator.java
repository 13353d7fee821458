/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls.
 */
package com.vmware.cis.data.api;

/**
 * How the predicates of a {@link Filter} are joined.
 */
public enum LogicalOperator {
   AND,
   OR
}
