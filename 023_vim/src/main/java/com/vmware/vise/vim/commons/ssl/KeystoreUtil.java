package com.vmware.vise.vim.commons.ssl;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for accessing and manipulating Java keystore.
 */
public class KeystoreUtil {
   /** Path to the local JKS keystore file. */
   public static final String LOCAL_KEYSTORE_FILE = "keystore.jks.path";
   public static final String LOCAL_KEYSTORE_PASSWORD = "keystore.jks.password";

   public static final String VECS_KEYSTORE_TYPE = "VKS";
   public static final String TRUSTED_ROOTS = "TRUSTED_ROOTS";
   public static final String VECS_LOAD_STORE_PARAM_TYPE =
      "com.vmware.provider.VecsLoadStoreParameter";

   /** Logger. */
   private static final Log _logger = LogFactory.getLog(KeystoreUtil.class);

   /** KeyStore service responsible for the keystore retrieving. */
   static KeystoreService keyStoreService;

   public static KeyStore getKeyStore() {
      return (keyStoreService == null) ? null
            : keyStoreService.getKeyStore();
   }

   public static String getKeyStorePassword(){
      return (keyStoreService == null) ? null
            : keyStoreService.getKeyStorePassword();
   }

   public static X509Certificate[] getSslTrustCertificates(){
      return (keyStoreService == null) ? null
            : keyStoreService.getSslTrustCertificates();
   }

   /**
    * Builds a textual representation of the contents (certificates) of a
    * keystore.
    * @param ks a keystore
    * @return string representation of the provided keystore
    */
   public static String getInfoAboutKeyStore(KeyStore ks) {
      if (ks == null) {
         return null;
      }
      try {
         StringBuilder sb = new StringBuilder(1000);
         String ksClass = ks.getClass().getName();
         sb.append(ksClass).append('(').append(
               Integer.toHexString(System.identityHashCode(ks))).append(')').append('\n');
         Enumeration<?> en = ks.aliases();
         sb.append("Certificates in the keystore:").append('\n');
         int i = 1;
         while (en.hasMoreElements()) {
            String alias = (String) en.nextElement();
            if (ks.isCertificateEntry(alias)) {
               if (i > 1) {
                  sb.append("\n\n");
               }
               sb.append("<<<").append(i).append(',').append("alias=").append(alias).append(">>>").append('\n');
               X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
               sb.append(cert);
               i++;
            }
         }
         return sb.toString();
      } catch (Exception ex) {
         if (_logger.isDebugEnabled()) {
            _logger.error("Failed to extract info about the keystore", ex);
         } else {
            _logger.error("Failed to extract info about the keystore: "+ ex.getMessage());
         }
         return "?";
      }
   }

}
