package com.vmware.vise.vim.commons.util;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives access to the VECS-backed CRL store. Callers must handle a null result.
 */
public class VecsUtil {

   private static final Log _logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());

   /**
    * Returns a CertStore of type VCS (VECS CertStore) which represents the certificate revocation
    * lists stored in VECS
    * @return a VECS CertStore containing the TRUSTED_ROOT_CRLS, null if one cannot be obtained
    */
   @Nullable
   public static CertStore getVecsCrlCertStore() {
      // The first call triggers initialization of the holder class. Later calls return the cached
      // store, or the cached null.
      return VecsCrlCertStoreHolder.VECS_CRL_CERT_STORE;
   }

   /**
    * Holder class for the trusted root certificate revocation list VECS store that delays possible
    * class loading exceptions until the store is requested, or cached if the trusted root CRL store
    * loaded properly.
    */
   private static class VecsCrlCertStoreHolder {
      /**
       * The parameter class is loaded by name, so this code links without the VECS provider
       * present. If the class is absent, the result is null rather than a link error.
       */
      private static final String VECS_CERT_STORE_PARAMS_CLASS_NAME =
         "com.vmware.provider.VecsCertStoreParameters";
      private static final String VECS_CRL_CERT_STORE_NAME = "TRUSTED_ROOT_CRLS";

      /**
       * The JVM initializes this once under its class-initialization lock, and the result is kept
       * for the JVM's lifetime. A runtime exception not caught below would surface as
       * ExceptionInInitializerError.
       */
      private static final CertStore VECS_CRL_CERT_STORE = loadVecsCrlCertStore();

      @Nullable
      private static CertStore loadVecsCrlCertStore() {
         try {
            Class<?> vecsCertStoreParamsClass = Class.forName(VECS_CERT_STORE_PARAMS_CLASS_NAME);
            Constructor<?> constructor = vecsCertStoreParamsClass.getConstructor(String.class);
            Object vecsCertStoreParams = constructor.newInstance(VECS_CRL_CERT_STORE_NAME);
            // cast as a CertStore parameter as all VECS parameter classes must implement it
            return CertStore.getInstance("VCS", (CertStoreParameters) vecsCertStoreParams);
         } catch (ClassNotFoundException e) {
            _logger.warn("VECS is unavailable: can't find class " +
                         VECS_CERT_STORE_PARAMS_CLASS_NAME + ". " +
                         "Will not use certificate revocation lists when checking the " +
                         "validity of certificates");
            return null;
         } catch (NoSuchMethodException | InstantiationException | IllegalAccessException |
                  InvocationTargetException | IllegalArgumentException |
                  InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            // Each of these, including no installed provider for "VCS", is logged and cached as
            // null.
            _logger.error("Failed to load the VECS CRL store '" + VECS_CRL_CERT_STORE_NAME + "'",
                         e);
            return null;
         }
      }
   }
}
