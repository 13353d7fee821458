// Stand-in for the lookup service's endpoint protocol enumeration (a server that can't be had
// here). Holds only the constant that this project names.
package com.vmware.vim.lookup;

/**
 * The protocol a registered service endpoint speaks.
 */
public enum EndpointProtocol {
   http
}
