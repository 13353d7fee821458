// Stands in for the management server's change feed client (outside code): one change it reports.
package com.vmware.cdc.vcenter;

/**
 * A change the management server reports on its change feed (no feed runs here).
 */
public class AlarmChange {
}
