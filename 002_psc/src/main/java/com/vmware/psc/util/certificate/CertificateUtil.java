package com.vmware.psc.util.certificate;

import com.vmware.psc.data.X509Spec;
import com.vmware.psc.util.PscConstants;
import com.vmware.psc.util.ValidationUtil;
import com.vmware.psc.util.collection.CollectionUtil;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;

/**
 * Utility functions for cryptographic objects, such as certificates, keys etc
 * 
 */
public class CertificateUtil {

    public static final String PEM_PRIVATEKEY_PREFIX = "-----BEGIN[A-Z ]*KEY-----(\n)?";

    public static final String PEM_PRIVATEKEY_SUFFIX = "(\n)?-----END[A-Z ]*KEY-----(\n)*";

    public static final Pattern PEM_PRIVATEKEY_PREFIX_PATTERN = Pattern.compile(PEM_PRIVATEKEY_PREFIX);
    public static final Pattern PEM_PRIVATEKEY_SUFFIX_PATTERN = Pattern.compile(PEM_PRIVATEKEY_SUFFIX);

    /**
     * Encode a given certificate into a wrapped base 64 encoded string matching the
     * one used by most of the toolings.
     * 
     * @param certificate to encode. Not allowed to be {@code null}.
     * @return encoded certificate, never {@code null}
     * @throws CertificateEncodingException if the certificate cannot be encoded
     * @throws IllegalArgumentException if {@code certificate} is {@code null}
     */
    @Nonnull
    public static String encodeCertificate(@Nonnull X509Certificate certificate) throws CertificateEncodingException {
        ValidationUtil.paramsNotNull(certificate);
        // getEncoded gives DER bytes, so the body is Base64 of DER.
        byte[] encodedBytes = Base64.encode(certificate.getEncoded());
        String encodedString = new String(encodedBytes);
        int len = 64;
        StringBuffer buff = new StringBuffer();

        for (int i = 0; i < encodedString.length(); i++) {
            // Puts a newline before every 64th character, so lines are at most 64 characters. For
            // example, 130 characters become lines of 64, 64 and 2, with no trailing newline.
            if ((i > 0) && (i % len == 0)) {
                buff.append("\n");
                buff.append(encodedString.charAt(i));
            } else {
                buff.append(encodedString.charAt(i));
            }
        }

        return PscConstants.BEGIN_CERT_MARKER + buff.toString() + PscConstants.END_CERT_MARKER;
    }

    /**
     * Returns the distinguished name (DN) name-value distinguished name parts.
     * 
     * @param distinguishedName can be {@code null}
     * @return a map holding the name - value pairs for the DN, never {@code null}
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static Map<String, String> getDistinguishedNameValues(@Nullable String distinguishedName) {
        if (distinguishedName == null) {
            return Collections.emptyMap();
        }

        Map<String, String> ret = new LinkedHashMap<String, String>();
        // The DN is parsed into OID and value lists of equal length, in the order they appear.
        X509Name x509DN = new X509Name(distinguishedName);

        // We are using Vector just because .getOids and .getValues sadly return Vector-s.
        Vector<?> oids = x509DN.getOIDs();
        Vector<?> values = x509DN.getValues();

        for (int i = 0; i < oids.size(); i++) {
            // Attributes whose OID has no short name in DefaultSymbols are left out of the result.
            Object name = X509Name.DefaultSymbols.get(oids.elementAt(i));

            if (name != null) {
                // A repeated name, such as two OU parts, keeps the last value. It stays in the
                // position where it first appeared.
                ret.put((String) name, (String) values.get(i));
            }
        }
        return ret;
    }

    /**
     * Checks if a given certificate is a self signed certificate by comparing its subject and issuer. Please note,
     * that the comparison is textual, so it is case sensitive (i.e. if spaces around '=' sign are different the certs
     * are not considered equal.
     * 
     * @param certificate to verify. Not allowed to be {@code null}.
     * @return {@code true} if the certificate is self signed, {@code false} otherwise.
     * @throws IllegalArgumentException if {@code certificate} is {@code null}
     */
    public static boolean isSelfSigned(@Nonnull X509Certificate certificate) {
        ValidationUtil.paramsNotNull(certificate);

        // Compares the RFC 2253 string forms. Subject and issuer that are equal but encoded
        // differently count as not self-signed.
        return certificate.getSubjectX500Principal().getName().equals(certificate.getIssuerX500Principal().getName());
    }

    /**
     * Checks if a given X.509 certificate has a CA bit set, by looking at Basic Constraints.
     * 
     * @param certificate to check. Not allowed to be {@code null}.
     * @return {@code true} if the certificate is CA, {@code false} otherwise.
     * @throws IllegalArgumentException if {@code certificate} is {@code null}
     */
    public static boolean isCA(@Nonnull X509Certificate certificate) {
        ValidationUtil.paramsNotNull(certificate);

        // getBasicConstraints returns -1 when the CA flag is absent. Otherwise it returns the path
        // length limit, which may be 0.
        return certificate.getBasicConstraints() > -1 ? true : false;
    }

    /**
     * Converts {@link X509Certificate} to {@link X509Spec}.
     * 
     * @param certificates to convert.
     * @return The data object holder or empty list if the {@code certificates} is {@code null} or empty.
     */
    public static List<X509Spec> convertToDataObjects(@Nullable List<X509Certificate> certificates) {
        // The empty result cannot be modified. A non-empty result is a new list that can be
        // modified.
        if (CollectionUtil.isNullOrEmpty(certificates)) {
            return Collections.emptyList();
        }
        List<X509Spec> result = new ArrayList<X509Spec>(certificates.size());

        for (X509Certificate certificate : certificates) {
            // Null elements are skipped, so the result can be shorter than the input.
            if (certificate == null) {
                continue;
            }

            result.add(X509Spec.getInstance(certificate));
        }

        return result;
    }

    /**
     * Formats as upper-case hex pairs separated by spaces. For example, 0xABCDE gives "0A BC DE":
     * an odd length is padded with one leading zero. A null integer throws NullPointerException.
     */
    public static String convertBigIntegerToHexString(BigInteger integer) {

        String retValStr = null;

        retValStr = integer.toString(16);
        // Whole bytes: an odd-length value gets a leading zero.
        if (retValStr.length() % 2 == 1) {
            retValStr = "0" + retValStr;
        }
        // Add space after each 2 characters
        retValStr = retValStr.replaceAll("(.{2})(?!$)", "$1 ").toUpperCase();

        return retValStr;
    }

    /**
     * Method to create a java private key from pem format private key file
     * @param privatekey the PEM encoded private key, can be {@code null}
     * @return the private key, or {@code null} if {@code privatekey} is {@code null}
     * @throws NoSuchAlgorithmException if RSA is not supported
     * @throws UnrecoverableKeyException if the key cannot be decoded or generated
     */
    public static PrivateKey getPrivateKey(String privatekey) throws NoSuchAlgorithmException,
            UnrecoverableKeyException{

        if(privatekey == null ) {
            return null;
        }

        // First remove the prefix and suffix part of key
        String tmpStr = PEM_PRIVATEKEY_PREFIX_PATTERN.matcher(privatekey).replaceFirst(PscConstants.EMPTY_STRING);
        // Only the first header and the first footer are removed. Newlines inside the body stay in
        // keyStr.
        String keyStr = PEM_PRIVATEKEY_SUFFIX_PATTERN.matcher(tmpStr).replaceFirst(PscConstants.EMPTY_STRING);

        byte[] encodedKey;
        try {
            encodedKey = Base64.decode(keyStr.getBytes());
        }catch(Exception ex) {
            UnrecoverableKeyException unrecoverableKeyException =
                    new UnrecoverableKeyException("Not able to do decode private key");
            // UnrecoverableKeyException has no constructor that takes a cause, so the cause is
            // attached here.
            unrecoverableKeyException.initCause(ex);
            throw unrecoverableKeyException;
        }

        // The decoded bytes must be a PKCS#8 RSA key, whatever the PEM label says.
        KeyFactory kf = KeyFactory.getInstance("RSA");
        try {
            return kf.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
        }catch(InvalidKeySpecException ex) {
            UnrecoverableKeyException unrecoverableKeyException =
                    new UnrecoverableKeyException("Not able to generate private key from key spec.");
            unrecoverableKeyException.initCause(ex);
            throw unrecoverableKeyException;
        }
    }
}
