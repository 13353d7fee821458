/*
 * Parses certificates from text with one X.509 CertificateFactory created when the service is
 * constructed. getCertificateChain reads every certificate in the string and returns them as an
 * unmodifiable list in the order the factory yields them, while getX509CertFromString reads a
 * single certificate, first adding PEM header and footer lines when they are missing. Parse
 * failures are logged and rethrown as ServiceException with key cert.parse.
 */
package com.vmware.psc.services;

import static com.vmware.psc.util.ValidationUtil.paramsNotNull;

import com.vmware.psc.exceptions.ServiceException;
import com.vmware.vise.util.io.StreamUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@ThreadSafe
@Service
public final class X509CertificateService {

    private static final Log _logger = LogFactory.getLog(X509CertificateService.class);

    private static final String SERVICE_NAME = "X509 Certificate Service";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @Nonnull
    private final CertificateFactory _certificateFactory;

    /**
     * Construction fails with IllegalStateException if the platform offers no X.509 certificate
     * factory, so an instance never exists without one.
     */
    public X509CertificateService() {
        try {
            _certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            _logger.error("Error creating X509 certificate factory.", e);
            throw new IllegalStateException("X.509 certificate type is not longer valid.");
        }
    }

    @Nonnull
    public List<X509Certificate> getCertificateChain(final @Nonnull String certificateChain) {
        paramsNotNull(certificateChain);

        // The string is turned into UTF-8 bytes because the factory reads from an InputStream.
        byte[] certByteArr = certificateChain.getBytes(UTF_8);
        ByteArrayInputStream certByteIs = null;

        try {
            certByteIs = new ByteArrayInputStream(certByteArr);
            Collection<? extends Certificate> certificateCollection = _certificateFactory.generateCertificates(certByteIs);

            List<X509Certificate> result = new ArrayList<X509Certificate>(certificateCollection.size());
            for (Certificate cert : certificateCollection) {
                // The cast holds because an X.509 CertificateFactory produces X509Certificate
                // instances.
                result.add((X509Certificate)cert);
            }

            return Collections.unmodifiableList(result);
        } catch (CertificateException e) {
            _logger.error("Parsing error while reading the certificate bytes", e);
            throw new ServiceException(SERVICE_NAME, "cert.parse");
        } finally {
            StreamUtil.close(certByteIs);
        }
    }

    @Nonnull
    public X509Certificate getX509CertFromString(final @Nonnull String cert) {
        paramsNotNull(cert);

        // Markers are added first, so a bare Base64 body is accepted as well as a full PEM block.
        final String certStr = appendCertificateMarkers(cert);
        byte[] certByteArr = certStr.getBytes(UTF_8);
        ByteArrayInputStream certByteIs = null;

        try {
            certByteIs = new ByteArrayInputStream(certByteArr);
            return (X509Certificate)_certificateFactory.generateCertificate(certByteIs);
        } catch (CertificateException e) {
            _logger.error("Not able to generate private key from key spec.", e);
            throw new ServiceException(SERVICE_NAME, "cert.parse");
        } finally {
            StreamUtil.close(certByteIs);
        }
    }

    @Nonnull
    private static String appendCertificateMarkers(final @Nonnull String trimmedCertificate) {
        assert trimmedCertificate != null;

        // Each marker is added only when the exact text, including its newline, is absent; the
        // match is exact, so a header without its trailing newline counts as missing. Example:
        // "ABC" becomes "-----BEGIN CERTIFICATE-----\nABC\n-----END CERTIFICATE-----\n".
        StringBuffer sb = new StringBuffer();
        if(!trimmedCertificate.startsWith("-----BEGIN CERTIFICATE-----\n")) {
            sb.append("-----BEGIN CERTIFICATE-----\n");
        }

        sb.append(trimmedCertificate);

        if(!trimmedCertificate.endsWith("\n-----END CERTIFICATE-----\n")) {
            sb.append("\n-----END CERTIFICATE-----\n");
        }

        return sb.toString();
    }
}
