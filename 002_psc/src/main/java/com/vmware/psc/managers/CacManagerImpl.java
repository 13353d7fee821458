/*
 * Spring component that forwards each CacManager call to one backing service. Logon banner calls
 * go to LogonBannerService, and all other calls go to CacService. Every method that takes an
 * argument first passes it to ValidationUtil.paramsNotNull before delegating, while getters
 * delegate with no checks. The class holds no state besides the two services, which are set once
 * in the constructor.
 */
package com.vmware.psc.managers;

import com.vmware.psc.data.AuthenticationPolicySpec;
import com.vmware.psc.data.CrlSpec;
import com.vmware.psc.data.LogonBannerSpec;
import com.vmware.psc.data.OcspSpec;
import com.vmware.psc.data.X509Spec;
import com.vmware.psc.services.CacService;
import com.vmware.psc.services.LogonBannerService;
import com.vmware.psc.util.ValidationUtil;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ThreadSafe
public class CacManagerImpl implements CacManager
{
    @Nonnull
    private final CacService _cacService;
    private final LogonBannerService _logonBannerService;

    /**
     * Both services are injected by Spring and checked for null before being stored. A null in
     * either stops construction before any call can reach a service.
     */
    @Autowired
    public CacManagerImpl(@Nonnull final CacService cacService, @Nonnull final LogonBannerService logonBannerService)
    {
        ValidationUtil.paramsNotNull(cacService);
        _cacService = cacService;
        ValidationUtil.paramsNotNull(logonBannerService);
        _logonBannerService = logonBannerService;
    }

    @Override
    public void setAuthenticationStatus(@Nonnull final AuthenticationPolicySpec inputData)
    {
        ValidationUtil.paramsNotNull(inputData);

        // The policy spec is handed over as is; applying it is left to CacService.
        _cacService.setAuthenticationStatus(inputData);
    }

    @Override
    public AuthenticationPolicySpec getAuthenticationStatus()
    {
        return _cacService.getAuthenticationStatus();
    }

    @Override
    public X509Spec[] getTrustedCasInCertificateFormat()
    {
        // Returns the service's array directly, with no copying or filtering here.
        return _cacService.getTrustedCasInCertificateFormat();
    }

    @Override
    public void addTrustedCa(final String certificate)
    {
        ValidationUtil.paramsNotNull(certificate);

        _cacService.addTrustedCa(certificate);
    }

    @Override
    public void deleteTrustedCa(final String certificate)
    {
        ValidationUtil.paramsNotNull(certificate);
        _cacService.deleteTrustedCa(certificate);
    }

    @Override
    public boolean getRevocationCheckStatus()
    {
        return _cacService.getRevocationCheckStatus();
    }

    @Override
    public void setRevocationCheckStatus(final boolean status)
    {
        // The boolean is boxed to pass it to the varargs check.
        ValidationUtil.paramsNotNull(status);

        _cacService.setRevocationCheckStatus(status);
    }

    @Override
    public CrlSpec getCrlData()
    {
        return _cacService.getCrlData();
    }

    @Override
    public void setCrlData(final CrlSpec crlSpec)
    {
        ValidationUtil.paramsNotNull(crlSpec);

        _cacService.setCrlData(crlSpec);
    }

    @Override
    public OcspSpec getOcspData()
    {
        return _cacService.getOcspData();
    }

    @Override
    public void setOcspData(final OcspSpec ocspSpec)
    {
        ValidationUtil.paramsNotNull(ocspSpec);

        _cacService.setOcspData(ocspSpec);
    }

    @Override
    public String[] getOid()
    {
        return _cacService.getOid();
    }

    @Override
    public void addOid(final String oid)
    {
        ValidationUtil.paramsNotNull(oid);

        _cacService.addOid(oid);
    }

    @Override
    public void deleteOid(final String oid)
    {
        ValidationUtil.paramsNotNull(oid);

        _cacService.deleteOid(oid);
    }

    @Override
    public LogonBannerSpec getLogonBannerData()
    {
        // Banner data goes through LogonBannerService instead of CacService, so banner calls are
        // unaffected by CAC service state.
        return _logonBannerService.getLogonBannerData();
    }

    @Override
    public void setLogonBannerData(final LogonBannerSpec logonBannerSpec)
    {
        ValidationUtil.paramsNotNull(logonBannerSpec);

        _logonBannerService.setLogonBannerData(logonBannerSpec);
    }
}
