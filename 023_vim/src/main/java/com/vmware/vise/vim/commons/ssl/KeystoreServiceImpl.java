package com.vmware.vise.vim.commons.ssl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.io.StreamUtil;

import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStore.LoadStoreParameter;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a service for providing the keystore (local JKS or VECS)
 * and the trusted certificates.
 */

public class KeystoreServiceImpl implements KeystoreService {

   private static final Log _logger = LogFactory.getLog(KeystoreServiceImpl.class);

   private final ConfigurationService _configService;

   private AtomicReference<KeystoreData>   _keyStoreRef  = new AtomicReference<KeystoreData>();

   /**
    * Constructor.
    */
   public KeystoreServiceImpl(ConfigurationService configService){
      _configService = configService;
   }

   public void initialize() {
      KeystoreUtil.keyStoreService = this;
   }

   @Override
   public KeyStore getKeyStore() {
      KeystoreData ksd = getKeystoreData();
      if (ksd.ks == null) {
         throw new IllegalStateException("Keystore to be used for remote connections is null.");
      }
      return ksd.ks;
   }

   @Override
   public String getKeyStorePassword() {
      return getKeystoreData().ksPassword;
   }


   @Override
   public X509Certificate[] getSslTrustCertificates() {
      KeyStore keyStore = getKeyStore();
      return loadSslTrustCertificates(keyStore);
   }

   private KeystoreData getKeystoreData() {
      if (_keyStoreRef.get() == null) {
         KeystoreData d = loadKeyStoreData();
         if (d.ks == null) {
            return d;
         }
         _keyStoreRef.compareAndSet(null, d);
      }
      KeystoreData res = _keyStoreRef.get();
      if(res != null && res.ks != null && _logger.isTraceEnabled()){
         String keystoreinfo = KeystoreUtil.getInfoAboutKeyStore(res.ks);
         _logger.trace(keystoreinfo);
      }
      return res;
   }

   private static X509Certificate[] loadSslTrustCertificates(KeyStore ks) {
      if (ks == null) {
         return new X509Certificate[] {};
      } else {
         List<X509Certificate> resList = new LinkedList<X509Certificate>();
         try {
            Enumeration< ? > en = ks.aliases();
            while (en.hasMoreElements()) {
               String alias = (String) en.nextElement();
               Certificate crt = ks.getCertificate(alias);
               if (crt instanceof X509Certificate) {
                  resList.add((X509Certificate) crt);
               }
            }
         } catch (GeneralSecurityException gex) {
            _logger.error("Cannot initialize SSL trust certificates", gex);
         }
         return resList.toArray(new X509Certificate[resList.size()]);
      }
   }

   private KeystoreData loadKeyStoreData() {
      FileInputStream keystoreStream = null;
      KeyStore result = null;
      String password = null;
      try {
         String keystorePath = _configService.getProperty(KeystoreUtil.LOCAL_KEYSTORE_FILE);
         if (StringUtil.isNullOrEmpty(keystorePath)) {
            result = KeyStore.getInstance(KeystoreUtil.VECS_KEYSTORE_TYPE);
            Class<?> vecsClass = Class.forName(KeystoreUtil.VECS_LOAD_STORE_PARAM_TYPE);
            Constructor<?> vecsConstructor = vecsClass.getConstructor(String.class);
            result.load((LoadStoreParameter) vecsConstructor
               .newInstance(KeystoreUtil.TRUSTED_ROOTS));
            _logger.info("VECS keystore is now loaded successfully.");
         } else {
            result = KeyStore.getInstance("JKS");
            password = _configService.getProperty(KeystoreUtil.LOCAL_KEYSTORE_PASSWORD);
            keystoreStream = new FileInputStream(keystorePath);
            result.load(keystoreStream, (password!= null) ? password.toCharArray() : null);
            _logger.info("Local JKS keystore is now loaded successfully.");
         }
      } catch (Exception ex) {
         _logger.error("An error occurred when loading keystore.", ex);
         result = null;
      } finally {
         StreamUtil.close(keystoreStream);
      }
      return new KeystoreData(result, password);
   }

   private class KeystoreData{
      public final KeyStore ks;
      public final String ksPassword;

      public KeystoreData(KeyStore ks, String ksPassword){
         this.ks = ks;
         this.ksPassword = ksPassword;
      }
   }
}
