/*
 * Turns a java.security X509Certificate into an immutable, JSON-documented summary of it.
 * getInstance copies identity fields, serial number, validity dates, key and signature algorithm
 * names and the Base64 form into a public Builder, and derives the rest. The derived fields are a
 * colon-separated SHA thumbprint, a validity state and a pending-expiration flag. The constructor
 * then copies the builder's fields into final fields. Callers can also fill a Builder by hand and
 * pass it to the constructor, bypassing these derivations.
 */
package com.vmware.psc.data;

import com.vmware.psc.exceptions.ServiceException;
import com.vmware.psc.util.ValidationUtil;
import com.vmware.psc.util.certificate.CertificateUtil;
import com.vmware.psc.util.collection.CollectionUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsondoc.core.annotation.ApiObject;
import org.jsondoc.core.annotation.ApiObjectField;

/**
 * Standardized representation of an X509Certificate.
 */
@ApiObject(name = "Certificate",
        group = "Data Transfer Objects",
        description = "Standardized representation of a certificate.")
@Immutable
public final class X509Spec
{
    private static final Log _logger = LogFactory.getLog(X509Spec.class);

    /**
     * Lowercase nibble table indexed 0 to 15; hexify upper-cases the whole result at the end, so
     * the output uses A to F.
     */
    private static final char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8',
        '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Number of days added to the current date in getInstance; a certificate counts as pending
     * expiration if it is expired at that shifted date.
     */
    private static final int PENDING_EXPIRATION_OFFSET = 30; // Days
    public enum Validity { NOT_YET_VALID, VALID, EXPIRED }

    @ApiObjectField
    @Nullable
    public final String issuer;

    @ApiObjectField
    @Nullable
    public final String subject;

    @ApiObjectField
    @Nullable
    public final Map<String,String> issuerDnMap;

    @ApiObjectField
    @Nullable
    public final Map<String,String> subjectDnMap;

    @ApiObjectField
    @Nullable
    public final String serialNumber;

    @ApiObjectField
    @Nullable
    public final String serialNumberInHex;

    @ApiObjectField
    @Nullable
    public final int version;

    @ApiObjectField(
            description = "Date stored as a long value")
    @Nullable
    public final Long validFrom;

    @ApiObjectField(
            description = "Date stored as a long value")
    @Nullable
    public final Long validTo;

    @ApiObjectField
    @Nullable
    public final String publicKey;

    @ApiObjectField
    @Nullable
    public final String algorithm;

    @ApiObjectField
    @Nullable
    public final String thumbprint;

    @ApiObjectField(
            description = "Can be 'NOT_YET_VALID', 'VALID', or 'EXPIRED'")
    @Nullable
    public final Validity validity;

    /**
     * In getInstance this becomes true when the certificate is expired PENDING_EXPIRATION_OFFSET
     * days from now. That covers both certificates already expired and those whose notAfter falls
     * within the next 30 days.
     */
    @ApiObjectField(
            description = "Has expired or will expire within one-day.")
    @Nullable
    public final boolean isPendingExpiration;

    @ApiObjectField
    @Nullable
    public final boolean isSelfSigned;

    @ApiObjectField
    @Nullable
    public final boolean isCA;

    @ApiObjectField(
            description = "Base64 encoded representation of the original X509Certificate.")
    @Nullable
    public final String certificateAsString;

    /**
     * Constructor.
     *
     * @param builder Builder object. Cannot be <code>null</code>
     */
    public X509Spec(@Nonnull final Builder builder)
    {
        // Fields are assigned straight from the builder. Only the two DN maps go through
        // CollectionUtil.getNewUnmodifiableCopy.
        ValidationUtil.paramsNotNull(builder);
        issuer = builder.issuer;
        subject = builder.subject;
        issuerDnMap = CollectionUtil.getNewUnmodifiableCopy(builder.issuerDnMap, false);
        subjectDnMap = CollectionUtil.getNewUnmodifiableCopy(builder.subjectDnMap, false);
        serialNumber = builder.serialNumber;
        serialNumberInHex = builder.serialNumberInHex;
        version = builder.version;
        validFrom = builder.validFrom;
        validTo = builder.validTo;
        publicKey = builder.publicKey;
        algorithm = builder.algorithm;
        thumbprint = builder.thumbprint;
        validity = builder.validity;
        isPendingExpiration = builder.isPendingExpiration;
        isSelfSigned = builder.isSelfSigned;
        isCA = builder.isCA;
        certificateAsString = builder.certificateAsString;
    }

    /**
     * Simple builder object to use when constructing X509Spec objects.
     */
    public static class Builder
    {
        public String issuer;
        public String subject;
        public Map<String,String> issuerDnMap;
        public Map<String,String> subjectDnMap;
        public String serialNumber;
        public int version;
        public Long validFrom;
        public Long validTo;
        public String publicKey;
        public String algorithm;
        public String thumbprint;
        public Validity validity;
        public boolean isPendingExpiration;
        public boolean isSelfSigned;
        public boolean isCA;
        public String certificateAsString;
        public String serialNumberInHex;
    }

    /**
     * Gets the instance of X509Spec.
     *
     * @param certificate X509Certificate used for the instance of X509Spec. Cannot be <code>null</code>
     *
     * @return instance of X509Spec
     */
    public static X509Spec getInstance(@Nonnull final X509Certificate certificate)
    {
        ValidationUtil.paramsNotNull(certificate);

        final X509Spec.Builder builder = new X509Spec.Builder();

        // X509Certificate.getVersion reports 1, 2 or 3, not the zero-based value stored in the
        // encoding.
        builder.version = certificate.getVersion();
        // X500Principal.getName() gives the RFC 2253 string. The DN maps are parsed from these
        // same strings, so both views always agree.
        builder.subject = certificate.getSubjectX500Principal().getName();
        builder.issuer = certificate.getIssuerX500Principal().getName();
        builder.subjectDnMap = CertificateUtil.getDistinguishedNameValues(builder.subject);
        builder.issuerDnMap = CertificateUtil.getDistinguishedNameValues(builder.issuer);

        // The serial number is kept twice: decimal text from BigInteger.toString here, and a hex
        // form from CertificateUtil on the next line.
        builder.serialNumber = certificate.getSerialNumber().toString();
        builder.serialNumberInHex = CertificateUtil.convertBigIntegerToHexString(certificate.getSerialNumber());

        final Date validFrom = certificate.getNotBefore();
        if (validFrom != null)
        {
            // Stored as milliseconds since the epoch; if the certificate returns no date, the
            // field stays null.
            builder.validFrom = validFrom.getTime();
        }

        final Date validTo = certificate.getNotAfter();
        if (validTo != null)
        {
            builder.validTo = validTo.getTime();
        }

        final PublicKey publicKey = certificate.getPublicKey();
        // Only the key's algorithm name (for example "RSA") is kept, not the key material.
        builder.publicKey = publicKey.getAlgorithm();
        builder.algorithm = certificate.getSigAlgName();

        // Runs before the encoding below, and unlike it, an encoding failure here throws a
        // ServiceException out of getInstance.
        builder.thumbprint = getThumbprint(certificate);

        try
        {
            builder.certificateAsString = CertificateUtil.encodeCertificate(certificate);
        }
        catch (final CertificateEncodingException certificateEncodingException)
        {
            // Failure here is not fatal: the warning is logged and certificateAsString stays null
            // while the rest of the spec is still built.
            _logger.warn("Error converting certificate to a string. - " + certificateEncodingException.getMessage());
        }

        builder.isSelfSigned = CertificateUtil.isSelfSigned(certificate);
        builder.isCA = CertificateUtil.isCA(certificate);

        // Check whether the X509Certificate is valid now and after "PENDING_EXPIRATION_OFFSET" days.
        final Calendar calendar = Calendar.getInstance();
        // Validity is evaluated against the current time from the default-zone Calendar; the same
        // Calendar is then shifted, so this call must come before the add.
        builder.validity = getValidity(certificate, calendar.getTime());

        calendar.add(Calendar.DATE, PENDING_EXPIRATION_OFFSET);
        final Validity validityForExpiration = getValidity(certificate, calendar.getTime());
        // Only EXPIRED at the shifted date sets the flag. A certificate still NOT_YET_VALID 30
        // days from now, or VALID then, gives false.
        builder.isPendingExpiration = Validity.EXPIRED.equals(validityForExpiration) ? true : false;

        return new X509Spec(builder);
    }

    /**
     * Gets the validity of an X509Certificate at the given date.
     *
     * @param certificate X509Certificate to check. Cannot be <code>null</code>
     * @param dateToCheck Date value to check against. Cannot be <code>null</code>
     *
     * @return Validity enum value
     */
    private static Validity getValidity(@Nonnull final X509Certificate certificate, @Nonnull final Date dateToCheck)
    {
        // These asserts only run when assertions are enabled; both callers in this class pass
        // non-null values.
        assert certificate != null;
        assert dateToCheck != null;

        try
        {
            // checkValidity throws CertificateExpiredException when the date is after notAfter and
            // CertificateNotYetValidException when it is before notBefore; no exception means the
            // date lies within both bounds.
            certificate.checkValidity(dateToCheck);
            return Validity.VALID;
        }
        catch (final CertificateExpiredException certificateExpiredException)
        {
            return Validity.EXPIRED;
        }
        catch (final CertificateNotYetValidException certificateNotYetValidException)
        {
            return Validity.NOT_YET_VALID;
        }
    }

    /**
     * Gets thumbprint for an X509Certificate.
     *
     * @param certificate X509Certificate whose thumbprint is to be computed. Cannot be <code>null</code>
     *
     * @return thumbprint message digest
     */
    private static String getThumbprint(@Nonnull final X509Certificate certificate)
    {
        assert certificate != null;

        final byte[] encoding;
        try
        {
            encoding = certificate.getEncoded();
        }
        catch (final CertificateEncodingException certificateEncodingException)
        {
            _logger.error("Error with certificate encoding: ", certificateEncodingException);
            // Encoding failures are reported as a localizable ServiceException with service name
            // "Certificate Encoding" and message key "cert.encodingError".
            throw new ServiceException("Certificate Encoding", "cert.encodingError");
        }

        final MessageDigest md;
        try
        {
            // "SHA" is the JCA alias for SHA-1, so the digest is 20 bytes. Every Java platform is
            // required to provide it, which is why a failure is treated as an illegal state.
            md = MessageDigest.getInstance("SHA");
        }
        catch (final NoSuchAlgorithmException noSuchAlgorithmException)
        {
            _logger.error("Error creating SHA message digest.", noSuchAlgorithmException);
            throw new IllegalStateException("SHA algorithm no longer valid type for messages.");
        }

        md.update(encoding);
        // The digest covers the full DER encoding. Identical certificates therefore always yield
        // the same thumbprint.
        return hexify(md.digest());
    }

    /**
     * Return a hex String representation of the byte array.
     *
     * @param b Block of bytes that are converted to a hex String. Cannot be <code>null</code>
     *
     * @return hex String representation of the byte array
     */
    @Nonnull
    private static String hexify(@Nonnull final byte[] b)
    {
        assert b != null;

        final int length = b.length;
        // Capacity covers the hex digits only; the colons add length - 1 more characters. For a
        // 20-byte SHA-1 digest that is 40 + 19 = 59 characters, so the buffer grows once.
        final StringBuffer buf = new StringBuffer(length * 2);

        for (int i = 0; i < length; i++)
        {
            // Masking with 0xf0 before the shift drops the sign bits from the byte-to-int
            // promotion, so the index stays in 0 to 15. For byte 0xFF (value -1): -1 & 0xf0 =
            // 0xf0, shifted right 4 = 15, giving 'f'.
            buf.append(HEX_DIGITS[(b[i] & 0xf0) >> 4]);
            buf.append(HEX_DIGITS[b[i] & 0x0f]);

            // Separate the pairs with a colon.
            if (i != length - 1)
            {
                buf.append(":");
            }
        }

        // Locale.ENGLISH makes the case conversion independent of the default locale. Bytes {0x0a,
        // 0xff} become "0a:ff" and then "0A:FF".
        return buf.toString().toUpperCase(Locale.ENGLISH);
    }
}
