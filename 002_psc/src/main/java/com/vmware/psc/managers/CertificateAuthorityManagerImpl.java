/*
 * Spring component that serves certificate-authority requests for a named host by delegating to
 * VmcaService. The read methods fetch X509Certificate lists from VmcaService and map them through
 * convertToDataObjects into X509Spec summaries. Write methods parse their string input first:
 * certificates through X509CertificateService and the private key through RSAPrivateKeyService.
 * The parsed objects are then handed to VmcaService. generateCertificate creates a key pair from
 * the request, has VmcaService issue a certificate for it, and returns both as a
 * KeyStore.PrivateKeyEntry. The three services are the class's only state, set once in the
 * constructor.
 */
package com.vmware.psc.managers;

import com.vmware.certificate.Request;
import com.vmware.psc.data.X509Spec;
import com.vmware.psc.exceptions.ServiceException;
import com.vmware.psc.services.RSAPrivateKeyService;
import com.vmware.psc.services.VmcaService;
import com.vmware.psc.services.X509CertificateService;
import com.vmware.psc.util.ValidationUtil;
import com.vmware.psc.util.collection.CollectionUtil;
import com.vmware.psc.util.concurrent.UncheckedInterruptedException;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of the Certificate Authority manager.
 */
@Component
@ThreadSafe
public final class CertificateAuthorityManagerImpl implements CertificateAuthorityManager
{
    private static final Log _logger = LogFactory.getLog(CertificateAuthorityManagerImpl.class);

    @Nonnull
    private final VmcaService _vmcaService;

    @Nonnull
    private final X509CertificateService _x509CertficateService;

    @Nonnull
    private final RSAPrivateKeyService _rsaPrivateKeyService;

    /**
     * Constructor.
     *
     * @param vmcaService VMCA service. Cannot be <code>null</code>
     * @param x509CertificateService Certificate Service. Cannot be <code>null</code>
     * @param rsaPrivateKeyService RSA Private Key Service. Cannot be <code>null</code>
     */
    @Autowired
    public CertificateAuthorityManagerImpl(@Nonnull final VmcaService vmcaService,
                                           @Nonnull final X509CertificateService x509CertificateService,
                                           @Nonnull final RSAPrivateKeyService rsaPrivateKeyService)
    {
        // All three services must be non-null; they are final and never reassigned afterwards.
        ValidationUtil.paramsNotNull(vmcaService, x509CertificateService, rsaPrivateKeyService);
        _vmcaService = vmcaService;
        _x509CertficateService = x509CertificateService;
        _rsaPrivateKeyService = rsaPrivateKeyService;
    }

    @Override
    @Nonnull
    public List<X509Spec> getRootCertificates(@Nonnull final String hostName)
    {
        ValidationUtil.paramsNotNull(hostName);

        final List<X509Certificate> rootCertificates = _vmcaService.getRootCertificates(hostName);

        // This is the only getter that checks for an empty result itself. A missing root
        // certificate is logged as an error, while the other getters return an empty list
        // silently.
        if (CollectionUtil.isNullOrEmpty(rootCertificates))
        {
            _logger.error("No Root Certificate Found for host: " + hostName);

            return Collections.emptyList();
        }

        // Any exception from X509Spec.getInstance, such as a ServiceException when a certificate
        // cannot be encoded, propagates and aborts the whole list.
        return convertToDataObjects(rootCertificates);
    }

    @Override
    @Nonnull
    public List<X509Spec> getActiveCertificates(@Nonnull final String hostName)
    {
        ValidationUtil.paramsNotNull(hostName);

        final List<X509Certificate> activeCertificates = _vmcaService.getActiveCertificates(hostName);

        return convertToDataObjects(activeCertificates);
    }

    @Override
    @Nonnull
    public List<X509Spec> getExpiredCertificates(@Nonnull final String hostName)
    {
        ValidationUtil.paramsNotNull(hostName);

        final List<X509Certificate> expiredCertificates = _vmcaService.getExpiredCertificates(hostName);

        return convertToDataObjects(expiredCertificates);
    }

    @Override
    @Nonnull
    public List<X509Spec> getRevokedCertificates(@Nonnull final String hostName)
    {
        ValidationUtil.paramsNotNull(hostName);

        final List<X509Certificate> revokedCertificates =  _vmcaService.getRevokedCertificates(hostName);

        return convertToDataObjects(revokedCertificates);
    }

    @Override
    @Nonnull
    public List<X509Spec> getAllCertificates(@Nonnull final String hostName)
    {
        ValidationUtil.paramsNotNull(hostName);

        final List<X509Certificate> allCertificates = _vmcaService.getAllCertificates(hostName);

        return convertToDataObjects(allCertificates);
    }

    @Override
    public void revokeCertificate(@Nonnull final String hostName, @Nonnull final String certificate)
    {
        ValidationUtil.paramsNotNull(hostName, certificate);

        // The string is parsed into a certificate before VmcaService is called; parsing errors
        // surface from X509CertificateService before anything is revoked.
        final X509Certificate x509Certificate = _x509CertficateService.getX509CertFromString(certificate);

        _vmcaService.revokeCertificate(hostName, x509Certificate);
    }

    @Override
    public void addRootCertificate(@Nonnull final String hostName,
                                   @Nonnull final String certificate,
                                   @Nonnull final String privateKey)
    {
        ValidationUtil.paramsNotNull(hostName, certificate, privateKey);

        // The certificate string may hold a chain; it is parsed into a list, and the whole list is
        // passed on together with the parsed key.
        final List<X509Certificate> certificateChain = _x509CertficateService.getCertificateChain(certificate);

        final PrivateKey rsaPrivateKey = _rsaPrivateKeyService.getPrivateKey(privateKey);

        _vmcaService.addRootCertificate(hostName, certificateChain, rsaPrivateKey);
    }

    @Override
    @Nonnull
    public KeyStore.PrivateKeyEntry generateCertificate(@Nonnull final String hostName,
                                                        @Nonnull final Request certificateRequest,
                                                        final int privateKeySize,
                                                        @Nullable final Date privateKeyNotBefore,
                                                        @Nullable final Date privateKeyNotAfter)
    {
        ValidationUtil.paramsNotNull(hostName, certificateRequest);

        final KeyPair keyPair ;
        try
        {
            // The key pair is created locally from the request with the requested size, before
            // VmcaService is involved; VmcaService receives the pair together with the request and
            // the validity dates.
            keyPair = certificateRequest.createKeyPair(privateKeySize);
        }
        catch (final InterruptedException ex)
        {
            // Interruption is rethrown unchecked rather than wrapped in a ServiceException, so
            // callers can still tell it apart from a failure.
            throw new UncheckedInterruptedException(ex);
        }
        catch (final Exception exception)
        {
            // Any other failure is logged with its cause and reported as a localizable error. The
            // key size goes in as the message parameter, for example 1024, so the text can name
            // the size that failed.
            _logger.error("Not able to create private key with size: " + privateKeySize, exception);
            throw new ServiceException("Certificate Request Object",
                                       "psc.requestFailsToCreatePrivateKeyError",
                                       new Object[] { privateKeySize },
                                       "psc.requestFailsToCreatePrivateKeyResolution",
                                       null);
        }

        // The notBefore and notAfter dates may be null and are forwarded unchanged; how nulls are
        // handled is decided by VmcaService.
        final X509Certificate x509Certificate =
                _vmcaService.generateCertificate(hostName,
                                                 certificateRequest,
                                                 keyPair,
                                                 privateKeyNotBefore,
                                                 privateKeyNotAfter);

        // The returned chain holds just the newly issued certificate, paired with the locally
        // generated private key.
        return new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[] { x509Certificate });
    }

    /**
     * Converts the certificate list to data objects.
     *
     * @param certificates List of certificates. Can be <code>null</code>
     *
     * @return List of data objects
     */
    @Nonnull
    private static List<X509Spec> convertToDataObjects(@Nullable final List<X509Certificate> certificates)
    {
        // A null or empty input both yield an immutable empty list, so the public getters never
        // return null.
        if (CollectionUtil.isNullOrEmpty(certificates))
        {
            return Collections.emptyList();
        }

        // Sized for the input, but null entries are skipped. For example, [cert, null, cert] logs
        // one warning and returns two specs.
        final List<X509Spec> certificateList = new ArrayList<>(certificates.size());

        for (final X509Certificate certificate : certificates)
        {
            if (certificate == null)
            {
                _logger.warn("Null certificate encountered");
                continue;
            }

            certificateList.add(X509Spec.getInstance(certificate));
        }

        return certificateList;
    }
}
