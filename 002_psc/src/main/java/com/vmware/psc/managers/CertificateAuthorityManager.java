package com.vmware.psc.managers;

import com.vmware.certificate.Request;
import com.vmware.psc.data.X509Spec;

import java.security.KeyStore;
import java.util.Date;
import java.util.List;

/**
 * Holds business logic for CA related interfaces.
 */
public interface CertificateAuthorityManager
{
    /**
     * Gets the list of root certificate for the given PSC.
     *
     * @param hostName Host Name
     *
     * @return the list of root certificate for the given PSC.
     */
    public List<X509Spec> getRootCertificates(final String hostName);

    /**
     * Gets the list of active certificates for the given PSC.
     *
     * @param hostName Host Name
     *
     * @return the list of active certificates for the given PSC.
     */
    public List<X509Spec> getActiveCertificates(final String hostName);

    /**
     * Gets the list of expired certificates for the given PSC.
     *
     * @param hostName Host Name
     *
     * @return the list of expired certificates for the given PSC.
     */
    public List<X509Spec> getExpiredCertificates(final String hostName);

    /**
     * Gets the list of revoked certificates for the given PSC.
     *
     * @param hostName Host Name
     *
     * @return the list of revoked certificates for the given PSC.
     */
    public List<X509Spec> getRevokedCertificates(final String hostName);

    /**
     * Gets the list of all certificates for the given PSC.
     *
     * @param hostName Host Name
     *
     * @return the list of all certificates for the given PSC.
     */
    public List<X509Spec> getAllCertificates(final String hostName);

    /**
     * Adds the given certificate as root certificate to PSC
     *
     * @param hostName Host name
     *
     * @param certificate Certificate chain
     *
     * @param privateKey private key
     */
    public void addRootCertificate(final String hostName, final String certificate, final String privateKey);

    /**
     * Revokes the given certificate for the given PSC.
     *
     * @param hostName Host name
     *
     * @param certificate certificate
     */
    public void revokeCertificate(final String hostName, final String certificate);

    /**
     * Generates the certificate for the given PSC.
     *
     * @param hostName Host name
     *
     * @param certificateRequest Certificate request
     *
     * @param privateKeySize private key size
     *
     * @param privateKeyNotBefore private key NotBefore
     *
     * @param privateKeyNotAfter private key NotAfter
     *
     * @return the generated certificate and privatekey
     */
    public KeyStore.PrivateKeyEntry generateCertificate(final String hostName,
                                                        final Request certificateRequest,
                                                        final int privateKeySize,
                                                        final Date privateKeyNotBefore,
                                                        final Date privateKeyNotAfter);
}
