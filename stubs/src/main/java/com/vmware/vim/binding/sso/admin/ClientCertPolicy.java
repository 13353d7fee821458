/*
 * Stand-in for the sign-in server's client certificate (smart card) policy data object (outside
 * code): trusted CAs, revocation checking (CRL, OCSP) and accepted certificate policy OIDs.
 */
package com.vmware.vim.binding.sso.admin;

public class ClientCertPolicy {

    private boolean _enabled;
    private boolean _useInCertCRL;
    private String _crlUrl;
    private boolean _ocspEnabled;
    private boolean _useCRLAsFailOver;
    private String _ocspUrl;
    private String[] _trustedCAs;
    private String[] _oids;

    /** Whether certificates are checked for revocation. */
    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isUseInCertCRL() {
        return _useInCertCRL;
    }

    public void setUseInCertCRL(boolean useInCertCRL) {
        _useInCertCRL = useInCertCRL;
    }

    public String getCrlUrl() {
        return _crlUrl;
    }

    public void setCrlUrl(String crlUrl) {
        _crlUrl = crlUrl;
    }

    public boolean isOcspEnabled() {
        return _ocspEnabled;
    }

    public void setOcspEnabled(boolean ocspEnabled) {
        _ocspEnabled = ocspEnabled;
    }

    public boolean isUseCRLAsFailOver() {
        return _useCRLAsFailOver;
    }

    public void setUseCRLAsFailOver(boolean useCRLAsFailOver) {
        _useCRLAsFailOver = useCRLAsFailOver;
    }

    public String getOcspUrl() {
        return _ocspUrl;
    }

    public void setOcspUrl(String ocspUrl) {
        _ocspUrl = ocspUrl;
    }

    public String[] getTrustedCAs() {
        return _trustedCAs;
    }

    public void setTrustedCAs(String[] trustedCAs) {
        _trustedCAs = trustedCAs;
    }

    public String[] getOids() {
        return _oids;
    }

    public void setOids(String[] oids) {
        _oids = oids;
    }
}
