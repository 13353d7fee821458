package com.vmware.vise.util.security;

import com.vmware.vise.util.ArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Class holding utility methods for dealing with certificates.
 */
public class CertificateUtil {

   /**
    * Renders each byte as two hex digits, with a colon between bytes, then upper-cases the result.
    * {0x0A, 0xFF} becomes "0A:FF", and an empty array becomes "".
    */
   private static String hexify(byte[] bytes) {
      char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f' };
      StringBuffer buf = new StringBuffer(bytes.length * 2);

      for (int i = 0; i < bytes.length; ++i) {
         // Masking before the shift keeps the index in 0..15 even though byte is signed. For
         // example, (byte) 0xFF gives 15 here, whereas a plain shift would give -1.
         buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
         buf.append(hexDigits[bytes[i] & 0x0f]);
         if (i != (bytes.length - 1)) {
            buf.append(":");
         }
      }
      return buf.toString().toUpperCase();
   }

   private static CertificateFactory _certFactory;

   // Only initialize CertificateFactory once
   static {
      try {
         _certFactory = CertificateFactory.getInstance("X.509");
      } catch (CertificateException e) {
         // not expected: X.509 is always available
      }
   }

   /**
    * The newlines are part of the markers. Trimming therefore also removes the line breaks next to
    * the body, and appending puts the body on its own lines. A marker followed by "\r\n" does not
    * match.
    */
   private static final String BEGIN_CERT_MARKER = "-----BEGIN CERTIFICATE-----\n";
   private static final String ENG_CERT_MARKER = "\n-----END CERTIFICATE-----\n";

   private static final Log _logger = LogFactory.getLog(CertificateUtil.class);

   /**
    * Removes BEGIN/END certificate markers around certificate
    *
    * @param certificate
    * @return cleaned certificate
    */
   public static String trimCertificateMarkers(String certificate) {
      // replaceAll takes a regex, but these markers hold only literal characters and hyphens, so
      // they match as plain text. Every occurrence is removed, not only the ones at the ends.
      return certificate.replaceAll(BEGIN_CERT_MARKER, "").replaceAll(
            ENG_CERT_MARKER, "");
   }

   /**
    * Adds BEGIN/END certificate markers around certificate
    *
    * @param certificate
    * @return markered certificate
    */
   public static String appendCertificateMarkers(String certificate) {
      StringBuffer sb = new StringBuffer();
      // Each marker is added only if it is absent, so text that is already wrapped comes back
      // unchanged.
      if (!certificate.startsWith(BEGIN_CERT_MARKER)) {
         sb.append(BEGIN_CERT_MARKER);
      }
      sb.append(certificate);
      if (!certificate.endsWith(ENG_CERT_MARKER)) {
         sb.append(ENG_CERT_MARKER);
      }
      return sb.toString();
   }

   /**
    * Generates certificate from PEM-encoded data
    *
    * @param data
    * @return
    * @throws UnsupportedEncodingException
    * @throws CertificateException
    */
   public static Certificate generateCertificate(String data)
         throws UnsupportedEncodingException, CertificateException {
      InputStream is = null;

      try {
         // Append certificate markers if missing
         String cert = appendCertificateMarkers(data);

         is = new ByteArrayInputStream(cert.getBytes("UTF-8"));
         // Only the first certificate in the stream is parsed, using the factory shared by the
         // class.
         return _certFactory.generateCertificate(is);
      } finally {
         if (is != null) {
            try {
               is.close();
            } catch (Exception e) {
            }
            is = null;
         }
      }
   }

   /**
    * Generates and returns an X509 certificate from a base64 encoded string of
    * the certificate in DER (bitwise binary) format.
    * @param base64EncodedDer
    * @return
    * @throws UnsupportedEncodingException if UTF-8 encoding could not be retrieved
    */
   public static X509Certificate decodeCertificate(String base64EncodedDer)
         throws UnsupportedEncodingException {
      // A null string fails with NullPointerException on getBytes before any decoding happens.
      return decodeCertificate(Base64.decodeBase64(base64EncodedDer.getBytes("UTF-8")));
   }

   /**
    * Generates and returns an X509 certificate from DER (bitwise binary)
    * representation of the certificate.
    * @param certificateDer
    * @return
    */
   public static X509Certificate decodeCertificate(byte[] certificateDer) {
      if (certificateDer == null) {
         throw new IllegalArgumentException("Argument certificateDer cannot be null");
      }
      InputStream in = new ByteArrayInputStream(certificateDer);

      CertificateFactory certFactory = null;
      try {
         // A fresh factory is obtained on each call instead of the shared field, and failure to
         // get one surfaces as an unchecked IllegalStateException.
         certFactory = CertificateFactory.getInstance("X.509");
      } catch (CertificateException e) {
         throw new IllegalStateException(
               "Internal error: X.509 Certificate Factory is not available (uncompliant JRE?)", e);
      }

      X509Certificate x509Cert = null;
      try {
         // Parse errors become IllegalArgumentException, so callers do not have to declare
         // CertificateException.
         x509Cert = (X509Certificate) certFactory.generateCertificate(in);
      } catch (CertificateException e) {
         // This can happen if the certificate is not X509!
         throw new IllegalArgumentException("Invalid certificate bytes", e);
      }
      return x509Cert;
   }

   /**
    * Generates certificates from PEM-encoded data in files under the given
    * directory
    *
    * @param dirLocation the directory containing trusted certs in PEM format
    * @param recursive  A boolean to specify if all sub dirs should also be searched
    * @return Empty collection if dirLocation does not exists
    */
   public static Collection<Certificate> generateCertificatesFromDirectory(
         String dirLocation, boolean recursive) {
      Collection<Certificate> certificates = new ArrayList<>();
      File dir = new File(dirLocation);
      if (!dir.exists()) {
         return certificates;
      }

      File[] files = dir.listFiles();
      if (files == null) {
         return certificates;
      }
      // A failure in one file is logged and skipped, so it never aborts the rest of the directory.
      // Failures inside a subdirectory are handled by the recursive call.
      for (File file : files) {
         try {
            Collection<Certificate> generatedCerts = null;
            if (file.isDirectory()) {
               if (recursive) {
                  generatedCerts = generateCertificatesFromDirectory(
                        file.getPath(), recursive);
               } else {
                  continue;
               }
            } else {
               generatedCerts = generateCertificatesFromFile(file.getPath());
            }
            certificates.addAll(generatedCerts);
         } catch (Exception e) {
            _logger.warn(String.format(
                  "Failed to generate certificate for %1s - %2s.",
                  file.getPath(), e.getMessage()));
         }
      }
      return certificates;
   }

   /**
    * Generates certificates from PEM-encoded data in file path
    *
    * @param filePath
    * @return
    * @throws CertificateException
    * @throws FileNotFoundException
    */
   @SuppressWarnings("unchecked")
   public static Collection<Certificate> generateCertificatesFromFile(
         String filePath) throws FileNotFoundException, CertificateException {
      InputStream is = null;
      try {
         is = new FileInputStream(filePath);
         // All certificates in the file are returned. The cast is needed because the factory
         // declares a wildcard collection.
         return (Collection<Certificate>) _certFactory.generateCertificates(is);
      } finally {
         if (is != null) {
            try {
               is.close();
            } catch (Exception e) {
            }
            is = null;
         }
      }
   }

   /**
    * Returns keystore built from PEM-encoded certificate
    *
    * @param pem
    * @return
    * @throws KeyStoreException
    * @throws NoSuchAlgorithmException
    * @throws IOException
    * @throws CertificateException
    */
   public static KeyStore getKeyStore(String pem) throws KeyStoreException,
         NoSuchAlgorithmException, CertificateException, IOException {
      return getKeyStore(generateCertificate(pem));
   }

   /**
    * Returns keystore holding the given certificate as trusted entry
    *
    * @param certificate
    * @return
    * @throws KeyStoreException
    * @throws NoSuchAlgorithmException
    * @throws IOException
    * @throws CertificateException
    */
   public static KeyStore getKeyStore(Certificate certificate)
         throws KeyStoreException, NoSuchAlgorithmException,
         CertificateException, IOException {
      KeyStore ks = KeyStore.getInstance("JKS");
      // Must call load to initialize
      ks.load(null);
      // A single fixed alias is used, so the store holds exactly this one trusted entry. Trusted
      // certificate entries take no protection parameter.
      ks.setEntry("SslTrustAnchor",
            new KeyStore.TrustedCertificateEntry(certificate), null);

      return ks;
   }

   /**
    * Returns thumbprint for given PEM-encoded certificate
    *
    * @param pemCertificate
    * @return
    * @throws UnsupportedEncodingException
    * @throws CertificateException
    * @throws NoSuchAlgorithmException
    */
   public static String getThumbprint(String pemCertificate)
         throws UnsupportedEncodingException, CertificateException,
         NoSuchAlgorithmException {
      return getThumbprint(generateCertificate(pemCertificate));
   }

   /**
    * Returns thumbprint for given certificate
    *
    * @param certificate
    * @return
    * @throws NoSuchAlgorithmException
    * @throws CertificateEncodingException
    */
   public static String getThumbprint(Certificate certificate)
         throws NoSuchAlgorithmException, CertificateEncodingException {
      // "SHA" is SHA-1 in the standard providers. Its 20-byte digest renders as 40 hex digits plus
      // 19 colons, a 59-character string.
      MessageDigest sha = MessageDigest.getInstance("SHA");
      sha.update(certificate.getEncoded());
      String thumbprint = hexify(sha.digest());

      return thumbprint;
   }

   /**
    * Returns thumbprints for given PEM-encoded certificates
    *
    * @param pemCertificates
    * @return
    * @throws UnsupportedEncodingException
    * @throws CertificateException
    * @throws NoSuchAlgorithmException
    */
   public static String[] getThumbprints(String[] pemCertificates)
         throws UnsupportedEncodingException, CertificateException,
         NoSuchAlgorithmException {
      // Null or empty input is returned as the same reference, not as a new array.
      String[] ret = pemCertificates;
      if (!ArrayUtil.isNullOrEmpty(pemCertificates)) {
         ret = new String[pemCertificates.length];
         for (int i = 0; i < pemCertificates.length; ++i) {
            // The first certificate that fails aborts the whole call with its exception; no
            // partial result is returned.
            ret[i] = getThumbprint(pemCertificates[i]);
         }
      }
      return ret;
   }

   /**
    * Returns the name-value parts of a distinguished name (DN), in the order
    * they appear, e.g. "CN=host, O=Org" gives {CN=host, O=Org}. Attributes
    * are named by their usual short names (CN, OU, O, L, ST, C, E, DC, ...);
    * a repeated attribute keeps its last value.
    *
    * @param distinguishedName can be null
    * @return the name-value pairs of the DN, never null
    */
   public static Map<String, String> getDistinguishedNameValues(String distinguishedName) {
      if (distinguishedName == null) {
         return Collections.emptyMap();
      }
      Map<String, String> ret = new LinkedHashMap<String, String>();
      X500Name name = new X500Name(BCStyle.INSTANCE, distinguishedName);
      for (RDN rdn : name.getRDNs()) {
         for (AttributeTypeAndValue typeAndValue : rdn.getTypesAndValues()) {
            String attributeName = BCStyle.INSTANCE.oidToDisplayName(typeAndValue.getType());
            if (attributeName != null) {
               ret.put(attributeName, IETFUtils.valueToString(typeAndValue.getValue()));
            }
         }
      }
      return ret;
   }
}
