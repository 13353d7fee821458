/*
 * Stand-in for the certificate store client library (VECS): how much of an entry a query returns.
 */
package com.vmware.identity.vecs;

public enum VecsEntryInfoLevel {
   /** Alias, entry type and creation date. */
   INFO_LEVEL_1,
   /** As level 1, plus the certificate chain. */
   INFO_LEVEL_2
}
