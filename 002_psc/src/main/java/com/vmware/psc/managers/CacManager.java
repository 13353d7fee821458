/*
 * Declares the operations for CAC settings: the authentication policy, trusted CA certificates,
 * revocation checking with CRL and OCSP settings, OID entries and the logon banner.
 */
package com.vmware.psc.managers;

import com.vmware.psc.data.AuthenticationPolicySpec;
import com.vmware.psc.data.CrlSpec;
import com.vmware.psc.data.LogonBannerSpec;
import com.vmware.psc.data.OcspSpec;
import com.vmware.psc.data.X509Spec;

public interface CacManager
{
    public void setAuthenticationStatus(AuthenticationPolicySpec inputData);

    public AuthenticationPolicySpec getAuthenticationStatus();

    /**
     * Trusted CAs are returned as X509Spec summaries rather than raw certificates.
     */
    public X509Spec[] getTrustedCasInCertificateFormat();

    public boolean getRevocationCheckStatus();

    public void setRevocationCheckStatus(boolean status);

    public CrlSpec getCrlData();

    public void setCrlData(CrlSpec crlSpec);

    public OcspSpec getOcspData();

    public void setOcspData(OcspSpec ocspSpec);

    /**
     * Takes the CA certificate(s) as a single string.
     */
    public void addTrustedCa(String certificateChain);

    public void deleteTrustedCa(String certificate);

    public String[] getOid();

    public void addOid(String oid);

    public void deleteOid(String oid);

    public LogonBannerSpec getLogonBannerData();

    public void setLogonBannerData(LogonBannerSpec logonBannerSpec);
}
