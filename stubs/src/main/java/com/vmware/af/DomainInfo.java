/*
 * Stand-in for the domain client's answer about the Active Directory domain a machine has joined
 * (outside code).
 */
package com.vmware.af;

public class DomainInfo {

    private final String _domainName;
    private final String _orgUnit;

    public DomainInfo(String domainName, String orgUnit) {
        _domainName = domainName;
        _orgUnit = orgUnit;
    }

    public String getDomainName() {
        return _domainName;
    }

    public String getOrgUnit() {
        return _orgUnit;
    }
}
