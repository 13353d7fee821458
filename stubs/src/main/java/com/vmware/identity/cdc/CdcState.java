/*
 * Stand-in for the client domain controller (CDC) library of the machine's identity services
 * (outside code): the state of the machine's domain-controller affinity.
 */
package com.vmware.identity.cdc;

public enum CdcState {
    CDC_STATE_DISABLED, CDC_STATE_NO_DC_LIST, CDC_STATE_SITE_AFFINITIZED, CDC_STATE_OFFSITE,
    CDC_STATE_NO_DC_ALIVE, CDC_STATE_LEGACY_MODE
}
