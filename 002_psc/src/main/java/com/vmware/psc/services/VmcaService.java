/*
 * Declares certificate-authority operations addressed by a service name: listing issued
 * certificates filtered as active, revoked, expired or all, revoking one, reading and adding root
 * certificates, and issuing a certificate for a request and key pair within an optional validity
 * window.
 */
package com.vmware.psc.services;

import com.vmware.certificate.Request;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public interface VmcaService {

    List<X509Certificate> getActiveCertificates(String serviceName);

    List<X509Certificate> getRevokedCertificates(String serviceName);

    List<X509Certificate> getExpiredCertificates(String serviceName);

    List<X509Certificate> getAllCertificates(String serviceName);

    void revokeCertificate(String serviceName, X509Certificate certificate);

    List<X509Certificate> getRootCertificates(String serviceName);

    void addRootCertificate(String serviceName, List<X509Certificate> chain, PrivateKey privateKey);

    X509Certificate generateCertificate(String serviceName, Request csr, KeyPair keypair, Date start, Date end);
}
