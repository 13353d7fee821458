/*
 * Stand-in for the domain client's answer about the Active Directory domain a machine has joined
 * (outside code).
 */
package com.vmware.af;

public class DomainInfo {

    private final String _domainName;

    public DomainInfo(String domainName) {
        _domainName = domainName;
    }

    public String getDomainName() {
        return _domainName;
    }
}
