/*
 * Reads and changes the client-certificate part of the authentication policy, and the logon
 * banner, through the injected ConfigurationManagementService and DomainManagementService. The
 * policy setters fetch the whole AuthnPolicy, change a few fields of it or of its
 * ClientCertPolicy, and store the whole policy again, so fields they do not touch keep their
 * stored values. Trusted CAs and OIDs are string arrays; adding and deleting rebuild the array
 * from a fresh read and store the result. Each public method logs its action and turns any
 * exception inside its try into a ServiceException naming the CAC client and a cac.* message key.
 */
package com.vmware.psc.services;

import com.vmware.psc.data.AuthenticationPolicySpec;
import com.vmware.psc.data.CrlSpec;
import com.vmware.psc.data.LogonBannerSpec;
import com.vmware.psc.data.OcspSpec;
import com.vmware.psc.data.X509Spec;
import com.vmware.psc.exceptions.ServiceException;
import com.vmware.psc.util.certificate.CertificateUtil;
import com.vmware.vim.binding.sso.admin.AuthnPolicy;
import com.vmware.vim.binding.sso.admin.ClientCertPolicy;
import com.vmware.vsphere.client.sso.admin.ConfigurationManagementService;
import com.vmware.vsphere.client.sso.admin.DomainManagementService;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.util.encoders.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provide functions to manage the CAC service.
 */
@Service
@ThreadSafe
public class CacService
{
    private static final Log _logger = LogFactory.getLog(CacService.class);

    /**
     * First argument of every ServiceException thrown here, alongside the message key.
     */
    private static final String SERVICE_NAME = "CAC Client";

    /**
     * Parses the stored trusted CA strings into X509Certificate objects for
     * getTrustedCasInCertificateFormat.
     */
    @Nonnull
    private final X509CertificateService _x509CertficateService;

    /**
     * Source and sink of the AuthnPolicy used by the authentication, trusted CA, revocation, CRL,
     * OCSP and OID methods.
     */
    private ConfigurationManagementService configurationManagementService;

    /**
     * Used only by the two logon banner methods.
     */
    private DomainManagementService domainManagementService;

    /**
     * Default constructor that will be called through dependency injection.
     *
     * @param configurationManagementService The configurationManagementService service instance which will be
     * used to communicate with VC.
     * @param domainManagementService The domainManagementService service instance which will be
     * used to communicate with VC.
     * @param x509CertificateService X509 Service for parsing certificates.
     *
     */
    @Autowired
    public CacService(final ConfigurationManagementService configurationManagementService,
            final DomainManagementService domainManagementService,
            @Nonnull final X509CertificateService x509CertificateService
        )
    {
        this.configurationManagementService = configurationManagementService;
        this.domainManagementService = domainManagementService;
        _x509CertficateService = x509CertificateService;
    }

    /**
     * Set the CAC authentication status.
     *
     * @param status authentication status value
     */
    @Nonnull
    public void setAuthenticationStatus(@Nonnull final AuthenticationPolicySpec status) {
        // Both requested flags are logged before the change, so they are on record even if the
        // update fails.
        _logger.info("Setting authentication policy status");
        _logger.info("Smart card: " + status.certAuthEnabled);
        _logger.info("Password: " + status.passwordAuthnEnabled);

        try {
                AuthnPolicy authpolicy = configurationManagementService.getAuthnPolicy();
                authpolicy.setCertAuthEnabled(status.certAuthEnabled);
                authpolicy.setPasswordAuthnEnabled(status.passwordAuthnEnabled);
                // Windows authentication is set from the password flag, so turning password logon
                // on or off turns Windows logon on or off with it; the spec's windowsAuthEnabled
                // field is not read here.
                authpolicy.setWindowsAuthEnabled(status.passwordAuthnEnabled);
                configurationManagementService.setAuthnPolicy(authpolicy);
            }
            catch(final Exception e) {
                _logger.error("Error setting Authentication policy status", e);
                throw new ServiceException(SERVICE_NAME, "cac.setStatusError");
            }
    }

    /**
    * Get CAC authentication status.
    *
    * @return authentication status value.
    */
    @Nonnull
    public AuthenticationPolicySpec getAuthenticationStatus() {
        final AuthenticationPolicySpec data = new AuthenticationPolicySpec();

        _logger.info("Getting authentication policy status");

        try {
            // Each flag triggers its own getAuthnPolicy call, so the three values come from three
            // separate reads of the policy.
            data.certAuthEnabled =
                    configurationManagementService
                        .getAuthnPolicy().isCertAuthEnabled();

            data.passwordAuthnEnabled =
                    configurationManagementService
                        .getAuthnPolicy().isPasswordAuthnEnabled();

            data.windowsAuthEnabled =
                    configurationManagementService
                        .getAuthnPolicy().isWindowsAuthEnabled();
        }
        catch(final Exception e) {
                _logger.error("Error getting Authentication policy status", e);
                throw new ServiceException(SERVICE_NAME, "cac.getStatusError");
        }

        return data;
    }

    /**
     * Get the Trusted CAs in certificate format.
     *
     *
     * @return array of Trusted CA certificates
     */
    @Nonnull
    public X509Spec[] getTrustedCasInCertificateFormat() {
        final List<X509Spec> data = new ArrayList<X509Spec>();
        final List<X509Certificate> x509Certificates = new ArrayList<X509Certificate>();

        // Read before the try; failures here already surface as a ServiceException with the
        // getTrustedCasError key.
        final String[] certificates = getTrustedCas();
        _logger.info("Getting Trusted CAs in certificate format");

        // A null or empty stored list yields an empty array, not an exception.
        if(certificates == null || certificates.length == 0) {
            _logger.info("No trusted CAs exist.");
            return data.toArray(new X509Spec[data.size()]);
        }

        try {
            X509Certificate xcert = null;
            final X509Certificate[] x509CertificatesArray =
                    new X509Certificate[certificates.length];

            // Parses each stored string in order; one that fails to parse ends the whole call in a
            // ServiceException, so no partial array is returned.
            for(int i= 0; i< certificates.length; i++) {
                xcert =_x509CertficateService.getX509CertFromString(certificates[i]);
                x509CertificatesArray[i] = xcert;
            }

            // The zero-length array passed to toArray only fixes the element type; toArray
            // allocates an array of the right size for the converted specs.
            return CertificateUtil.convertToDataObjects(
                    Arrays.asList(x509CertificatesArray)).toArray(
                            new X509Spec[x509Certificates.size()]);
        }
        catch(final Exception e) {
            _logger.error("Error in getting Trusted CAs in certificate format", e);
            throw new ServiceException(SERVICE_NAME, "cac.getTrustedCasError");
        }
    }

    /**
     * Get the Trusted CAs.
     *
     * @return array of Trusted CA certificates
     */
    @Nonnull
    private String[] getTrustedCas() {
        // Returns the stored array as it is, possibly null; getTrustedCasInCertificateFormat and
        // addTrustedCa treat null as no CAs.
        String[] certificates = null;

        _logger.info("Getting Trusted CAs");

        try {
            certificates =
                    configurationManagementService
                        .getAuthnPolicy()
                        .getClientCertPolicy()
                        .getTrustedCAs();
        }
        catch(final Exception e) {
                _logger.error("Error in getting Trusted CAs", e);
                throw new ServiceException(SERVICE_NAME, "cac.getTrustedCasError");
        }
        return certificates;

    }

    /**
    * Add a certificate to the Trusted CA.
    *
    * @param certificate certificate to add
    */
    @Nonnull
    public void addTrustedCa(final String certificate) {
        String[] finalList = null;

        _logger.info("Adding Trusted CAs");
        try {
                // The new list comes from one read of the policy and is then stored into a second,
                // fresh read, where only the trusted CA array is replaced.
                final String[] currentTrustedCas = getTrustedCas();

                // No stored list yet, so the new certificate becomes a one-element array.
                if(currentTrustedCas == null) {
                    finalList = new String[1];
                    finalList[0] = certificate;
                }
                else {
                    final List<String> currentTrustedCertsAsList =
                            new ArrayList<String>(Arrays.asList(currentTrustedCas));

                    // Appended at the end with no duplicate check, so adding a certificate already
                    // present stores it twice.
                    currentTrustedCertsAsList.add(certificate);
                    finalList = new String[currentTrustedCertsAsList.size()];
                    finalList = currentTrustedCertsAsList.toArray(finalList);
                }

                final AuthnPolicy authnPolicy = configurationManagementService.getAuthnPolicy();
                final ClientCertPolicy clientCertPolicy = authnPolicy.getClientCertPolicy();
                clientCertPolicy.setTrustedCAs(finalList);
                authnPolicy.setClientCertPolicy(clientCertPolicy);
                configurationManagementService.setAuthnPolicy(authnPolicy);
        }

            catch(final Exception e) {
                    _logger.error("Error adding Trusted CA", e);
                    throw new ServiceException(SERVICE_NAME, "cac.addTrustedCaError");
            }
    }

    /**
     * Delete a certificate from the Trusted CA.
     *
     * @param certificate certificate to delete
     */
    @Nonnull
    public void deleteTrustedCa(final String certificate) {
        _logger.info("Deleting Trusted CA");

        try {
                //Get all trusted certificates
                final String[] certificates = getTrustedCas();
                //Create list so we can remove the certificate from it.
                final List<String> certificatesAsList = new ArrayList<String>(Arrays.asList(certificates));

                //The certificate received is base64 encoded.  The certs also in the certificates array are plain text,
                //so base64 decode and compare with the certs in certificates array.
                byte[] decodedBytes = Base64.decode(certificate);
                // Decodes the Base64 payload with the platform default charset and strips the PEM
                // header line and the footer with its trailing newline, leaving the encoded body;
                // these replacements match only \n line endings. A null stored list makes
                // Arrays.asList above throw, ending in the deleteTrustedCaError ServiceException.
                final String decodedCertificate =
                    new String(decodedBytes).replace("-----BEGIN CERTIFICATE-----\n", "")
                                            .replace("\n-----END CERTIFICATE-----\n", "");

                // Stays null if no stored entry matches.
                String certInList = null;

                //Get that string that matches the deletion object string received from
                //the UI.
                for(final String s : certificatesAsList) {
                    //VC is (at the very least) returning the trusted certificates replacing \n with \r\n,
                    //so line breaks are stripped from both sides before comparing.
                    final String listCert= s.trim().replace("\r\n", "");
                    // Example: a stored "ABC\r\nDEF\r\n" and a decoded body "ABC\nDEF" both become
                    // "ABCDEF" and match; the stored original string, not the normalized one, is
                    // what gets removed.
                    final String decCert = decodedCertificate.trim().replace("\n", "");

                    if(listCert.equals(decCert)) {
                        certInList = s;
                        break;
                    }
                }

                //Remove the string from the list
                certificatesAsList.remove(certInList);
                // With no match, remove(null) takes out nothing unless the list holds a null
                // entry, and the unchanged list is still written back.
                final String[] finalList = certificatesAsList.toArray(new String[certificatesAsList.size()]);

                final AuthnPolicy authnPolicy = configurationManagementService.getAuthnPolicy();
                final ClientCertPolicy clientCertPolicy = authnPolicy.getClientCertPolicy();
                clientCertPolicy.setTrustedCAs(finalList);
                authnPolicy.setClientCertPolicy(clientCertPolicy);
                configurationManagementService.setAuthnPolicy(authnPolicy);
            }

        catch(final Exception e) {
                _logger.error("Error deleting Trusted CA", e);
                throw new ServiceException(SERVICE_NAME, "cac.deleteTrustedCaError");
        }
    }

    /**
     * Get revocation check status.
     *
     * @return revocation check status as true/false
     */
    @Nonnull
    public boolean getRevocationCheckStatus() {
        _logger.info("Getting revocation check status");

        try {
            // Returns the ClientCertPolicy enabled flag, the same flag setRevocationCheckStatus
            // writes.
            return
                    configurationManagementService
                        .getAuthnPolicy()
                        .getClientCertPolicy()
                        .isEnabled();
        }

        catch(final Exception e) {
                _logger.error("Error getting revocation check status", e);
                throw new ServiceException(SERVICE_NAME, "cac.getRevocationCheckStatusError");
        }
    }

    /**
     * Set revocation check status.
     *
     * @param status revocation check status to set
     */
    @Nonnull
    public void setRevocationCheckStatus(final boolean status) {
        if(status) {
            _logger.info("Enabling revocation check");
        }
        else {
            _logger.info("Disabling revocation check");
        }

        try {
            final AuthnPolicy authnPolicy =
                    configurationManagementService.getAuthnPolicy();

            final ClientCertPolicy clientCertPolicy = authnPolicy
                    .getClientCertPolicy();

            // Only the enabled flag changes; the CRL and OCSP settings in the same
            // ClientCertPolicy keep their values.
            clientCertPolicy.setEnabled(status);
            authnPolicy.setClientCertPolicy(clientCertPolicy);
            configurationManagementService.setAuthnPolicy(authnPolicy);
        }

        catch(final Exception e) {
                _logger.error("Error enabling/disabling revocation check", e);
                throw new ServiceException(SERVICE_NAME, "cac.setRevocationCheckStatusError");
        }
    }

    /**
     * Get data with in-crl status and url of the crl.
     *
     * @return revocation check data
     */
    @Nonnull
    public CrlSpec getCrlData() {
        final CrlSpec data = new CrlSpec();

        _logger.info("Getting CRL data");

        try {
            final ClientCertPolicy clientCertPolicy = configurationManagementService
                    .getAuthnPolicy()
                    .getClientCertPolicy();

            // Both CRL fields come from one read of the policy; setCrlData writes the same two
            // fields.
            data.useInCertCRL = clientCertPolicy.isUseInCertCRL();
            data.crlUrl = clientCertPolicy.getCrlUrl();
        }
        catch(final Exception e) {
            _logger.error("Error getting CRL data", e);
            throw new ServiceException(SERVICE_NAME, "cac.getCrlDataError");
        }

        return data;
    }

    /**
     * Set CRL data.
     *
     * @param data data to set.
     */
    @Nonnull
    public void setCrlData(final CrlSpec data) {
        _logger.info("Setting CRL data");

        try {
            final AuthnPolicy authnPolicy =
                    configurationManagementService.getAuthnPolicy();

            final ClientCertPolicy clientCertPolicy = authnPolicy
                    .getClientCertPolicy();

            // Values are copied as given, so a null crlUrl in the spec is passed on unchanged; a
            // null spec throws here and becomes the setCrlDataError ServiceException.
            clientCertPolicy.setUseInCertCRL(data.useInCertCRL);
            clientCertPolicy.setCrlUrl(data.crlUrl);

            authnPolicy.setClientCertPolicy(clientCertPolicy);
            configurationManagementService.setAuthnPolicy(authnPolicy);
        }
        catch(final Exception e) {
            _logger.error("Error setting CRL data", e);
            throw new ServiceException(SERVICE_NAME, "cac.setCrlDataError");
        }
    }

    /**
     * Get data with status and url of the OCSP.
     *
     * @return OCSP data
     */
    @Nonnull
    public OcspSpec getOcspData() {
        final OcspSpec data = new OcspSpec();
        _logger.info("Getting OCSP data");
        try {

            final ClientCertPolicy clientCertPolicy = configurationManagementService
                    .getAuthnPolicy()
                    .getClientCertPolicy();

            // All three OCSP fields come from one read of ClientCertPolicy, matching the three
            // fields setOcspData writes.
            data.ocspEnabled = clientCertPolicy.isOcspEnabled();
            data.useCRLAsFailOver = clientCertPolicy.isUseCRLAsFailOver();
            data.ocspUrl = clientCertPolicy.getOcspUrl();
        }
        catch(final Exception e) {
            _logger.error("Error getting OCSP data", e);
            throw new ServiceException(SERVICE_NAME, "cac.getOcspDataError");
        }

        return data;
    }

    /**
     * Set OCSP data.
     *
     * @param data data to set.
     */
    @Nonnull
    public void setOcspData(final OcspSpec data) {
        _logger.info("Setting OCSP data");

        try {
            final AuthnPolicy authnPolicy = configurationManagementService.getAuthnPolicy();

            final ClientCertPolicy clientCertPolicy = authnPolicy
                    .getClientCertPolicy();

            // Sets the same three fields that getOcspData reads; the CRL fields and the revocation
            // flag are not touched.
            clientCertPolicy.setOcspEnabled(data.ocspEnabled);
            clientCertPolicy.setUseCRLAsFailOver(data.useCRLAsFailOver);
            clientCertPolicy.setOcspUrl(data.ocspUrl);

            configurationManagementService.setAuthnPolicy(authnPolicy);
        }
        catch(final Exception e) {
            _logger.error("Error setting OCSP data", e);
            throw new ServiceException(SERVICE_NAME, "cac.setOcspDataError");
        }
    }

    /**
     * Get the OIDs.
     *
     * @return array of OIDS
     */
    public String[] getOid() {
        // Returns whatever the policy holds, possibly null; addOid treats null as an empty list,
        // while in deleteOid it ends in the deleteOidError ServiceException.
        String[] oids = null;

        _logger.info("Getting OIDs");

        try {
            oids =
                configurationManagementService
                    .getAuthnPolicy()
                    .getClientCertPolicy()
                    .getOids();
        }

        catch(final Exception e) {
            _logger.error("Error in getting OIDs", e);
            throw new ServiceException(SERVICE_NAME, "cac.getOidError");
        }
        return oids;

    }

    /**
    * Add an OID.
    *
    * @param newOid OID to add.
    */
    public void addOid(final String newOid) {
        String[] finalList = null;

        _logger.info("Adding Oid");

        try {
                final String[] currentOids = getOid();

                if(currentOids == null) {
                    finalList = new String[1];
                    finalList[0] = newOid;
                }
                else {
                    final List<String> currentOidList = new ArrayList<String>(Arrays.asList(currentOids));
                    // Appended without a duplicate or format check.
                    currentOidList.add(newOid);
                    finalList = new String[currentOidList.size()];
                    finalList = currentOidList.toArray(finalList);
                }

                final AuthnPolicy authnPolicy = configurationManagementService.getAuthnPolicy();
                final ClientCertPolicy clientCertPolicy = authnPolicy.getClientCertPolicy();
                clientCertPolicy.setOids(finalList);
                authnPolicy.setClientCertPolicy(clientCertPolicy);
                configurationManagementService.setAuthnPolicy(authnPolicy);
        }

            catch(final Exception e) {
                    _logger.error("Error adding OID", e);
                    throw new ServiceException(SERVICE_NAME, "cac.addOidError");
            }
    }

    /**
    * Delete an OID.
    *
    * @param oid OID to delete.
    */
    public void deleteOid(final String oid) {
        _logger.info("Deleting OID");

        try {
            final String[] currentOids = getOid();

            final List<String> currentOidList = new ArrayList<String>(Arrays.asList(currentOids));
            // Only the input is trimmed, and only the first equal entry is removed; an OID that is
            // not found leaves the list unchanged, and that list is still written back.
            currentOidList.remove(oid.trim());
            final String[] finalList = currentOidList.toArray(new String[currentOidList.size()]);

            final AuthnPolicy authnPolicy = configurationManagementService.getAuthnPolicy();
            final ClientCertPolicy clientCertPolicy = authnPolicy.getClientCertPolicy();
            clientCertPolicy.setOids(finalList);
            authnPolicy.setClientCertPolicy(clientCertPolicy);
            configurationManagementService.setAuthnPolicy(authnPolicy);
        }

        catch(final Exception e) {
                _logger.error("Error deleting OID", e);
                throw new ServiceException(SERVICE_NAME, "cac.deleteOidError");
        }
    }

    /**
     * Get Logon banner data.
     *
     * @return <code>LogonBannerSpec</code>
     */
    @Nonnull
    public LogonBannerSpec getLogonBannerData() {
        final LogonBannerSpec logonBanner = new LogonBannerSpec();

        _logger.info("Getting logon banner content");

        try {
            // Four separate remote reads fill the spec; a failure in any of them discards the
            // partly filled spec.
            logonBanner.status = domainManagementService.getLogonBannerStatus();
            logonBanner.checkBoxFlag = domainManagementService.getLogonBannerCheckboxFlag();
            logonBanner.title = domainManagementService.getLogonBannerTitle();
            logonBanner.content = domainManagementService.getLogonBannerContent();
        }
        catch(final Exception e) {
            _logger.error("Error getting logon banner data", e);
            throw new ServiceException(SERVICE_NAME, "cac.logonbanner.getContentError");
        }

        return logonBanner;
    }

    /**
     * Set the Logon banner data.
     *
     * @param logonBanner <code>LogonBannerSpec</code>
     */
    @Nonnull
    public void setLogonBannerData(final LogonBannerSpec logonBanner) {
        _logger.info("Setting logon banner data");

        try {

            // When the status is off, only disableLogonBanner is called and the checkbox flag,
            // title and content in the spec are not sent; when it is on, those three are written
            // and no separate enable call is made here.
            if(!logonBanner.status) {
                domainManagementService.disableLogonBanner();
            }
            else {
                domainManagementService.setLogonBannerCheckboxFlag(logonBanner.checkBoxFlag);
                domainManagementService.setLogonBannerTitle(logonBanner.title);
                domainManagementService.setLogonBannerContent(logonBanner.content);
            }
        }

        catch(final Exception e) {
            _logger.error("Error setting logon banner data", e);
            throw new ServiceException(SERVICE_NAME, "cac.logonbanner.setContentError");
        }
    }
}
