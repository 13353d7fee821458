package com.vmware.vise.vim.commons;

/**
 * The kind of service behind a service endpoint: a VC, an Inventory Service, or not known.
 */
public enum ServiceEndpointType {
   VC, IS, UNKNOWN
}
