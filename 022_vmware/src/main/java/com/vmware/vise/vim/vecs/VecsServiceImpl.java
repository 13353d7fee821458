/*
 * Wraps one certificate store factory, shared by every instance and created over IPC when the
 * class loads, behind the VecsService interface. Store-level calls (create, list, delete) go
 * straight to the factory. Each entry-level call fetches the named store, opens it, does one
 * operation and closes it in a finally block, so a store is only open for the length of one call.
 * Every failure is logged and rethrown as a RuntimeException whose message is a localized template
 * filled with the store name and, where relevant, the alias. All public methods are synchronized
 * on the instance, so calls through one instance run one at a time.
 */
package com.vmware.vise.vim.vecs;

import com.vmware.identity.vecs.AlreadyExistsException;
import com.vmware.identity.vecs.VMwareEndpointCertificateStore;
import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryInfoLevel;
import com.vmware.identity.vecs.VecsStoreFactory;
import com.vmware.vise.vim.VimServicesUtil;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VecsServiceImpl implements VecsService {

   private static final Log _logger = LogFactory
      .getLog(VecsServiceImpl.class);

   /**
    * Static, so all instances share one factory. If connecting fails here, class initialization
    * fails and no instance can be built.
    */
   static VecsStoreFactory _factory = VecsStoreFactory.getVecsStoreFactoryViaIPC();
   
   /**
    * {@inheritDoc}
    */
   @Override
   synchronized public void createCertStore(String storeName)
   {
      try {
         // The factory returns the new store, which is closed at once; only its creation is kept.
         _factory.createCertStore(storeName).closeStore();
      } catch (AlreadyExistsException e) {
        _logger.error("Store already exists:"+storeName, e);
        throw new RuntimeException(
           String.format(VimServicesUtil.getLocalizedString(
              "vecs.createCertStoreErrorAlreadyExists"), storeName), e);
      } catch (Exception e) {
         _logger.error("Error creating a certificate for store " + storeName, e);
         throw new RuntimeException(
            String.format(VimServicesUtil.getLocalizedString(
               "vecs.createCertStoreError"), storeName));
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   synchronized public List<String> enumCertStores()
   {
      // Holds whatever the factory returns, unchanged, including null or an empty list.
      List<String> storeNames = null; 
      try {
         storeNames = _factory.enumCertStores();
      } catch (Exception e) {
         _logger.error("Error enumerating certificate stores ", e);
         throw new RuntimeException(
            VimServicesUtil.getLocalizedString(
               "vecs.enumCertStoreError"), e);
      }
      return storeNames;
   } 
   
   /**
    * {@inheritDoc}
    */
   @Override
   synchronized public void deleteCertStore(String storeName)
   {
      try {
         _factory.deleteCertStore(storeName);
      } catch (Exception e) {
         _logger.error("Error deleting a certificate for store " + storeName, e);
         throw new RuntimeException(
            String.format(VimServicesUtil.getLocalizedString(
               "vecs.deleteCertStoreError"), storeName), e);
      }
   }
   

   /**
    * {@inheritDoc}
    */
   @Override
   synchronized public void addTrustedCertEntry(String storeName, String alias,
      X509Certificate certificate) {
      try {
         // The store comes back unopened, and every entry operation below needs openStore first.
         VMwareEndpointCertificateStore certStore = getCertificateStore(storeName);
         certStore.openStore();
         try {
            certStore.addTrustedCertEntry(alias, certificate);
         } finally {
            certStore.closeStore();
         }
      } catch (CertificateEncodingException e) {
         _logger.error(
            "Error reading certificate:" + storeName, e);
         throw new RuntimeException(
            String.format(VimServicesUtil.getLocalizedString(
               "vecs.entryCertificateEncodingError"), storeName), e);
      } catch (Exception e) {
         _logger.error("Error adding a trusted certificate entry with alias: "
            + alias + " for store " + storeName, e);
         // The arguments go in the order alias, then store name. The localized template's
         // placeholders must follow that order.
         throw new RuntimeException(
            String.format(VimServicesUtil.getLocalizedString(
               "vecs.addTrustedCertEntryError"), alias,storeName), e);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   synchronized public void addPrivateKeyEntry(String storeName, String alias,
      X509Certificate[] certificates, PrivateKey privateKey, char[] password,
      boolean overWrite) {
      try {
         VMwareEndpointCertificateStore certStore = getCertificateStore(storeName);
         certStore.openStore();
         try {
            certStore.addPrivateKeyEntry(alias, certificates, privateKey,
               password, overWrite);
         } finally {
            certStore.closeStore();
         }
      } catch (CertificateEncodingException e) {
         _logger.error(
            "Error reading certificate:" + storeName, e);
         throw new RuntimeException(
            String.format(VimServicesUtil.getLocalizedString(
               "vecs.entryCertificateEncodingError"), storeName), e);
      } catch (UnsupportedEncodingException e) {
         _logger.error(
            "Unsupported encoding:" + storeName, e);
         throw new RuntimeException(
            String.format(VimServicesUtil.getLocalizedString(
               "vecs.unsupportedCertificateEncoding"), storeName), e);
      } catch (Exception e) {
         _logger.error("Error adding a private key entry with alias: "
            + alias + " for store " + storeName, e);
         throw new RuntimeException(
            String.format(VimServicesUtil.getLocalizedString(
               "vecs.addPrivateKeyEntryError"), alias,storeName), e);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   synchronized public VecsEntry getEntryByAlias(String storeName, String alias,
      VecsEntryInfoLevel entryInfoLevel) {
      // Stays null only if the store itself returns null. On failure the method throws instead of
      // returning.
      VecsEntry vecsEntry = null;
      try {
         VMwareEndpointCertificateStore certStore = getCertificateStore(storeName);
         certStore.openStore();
         try {
            vecsEntry = certStore
               .getEntryByAlias(alias, entryInfoLevel);
         } finally {
            certStore.closeStore();
         }
      } catch (Exception e) {
         _logger.error("Error getting entry with alias: " + alias
            + " for store " + storeName, e);
         throw new RuntimeException(
            String.format(VimServicesUtil.getLocalizedString(
               "vecs.getEntryByAliasError"), alias,storeName), e);
      }
      return vecsEntry;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   synchronized public Key getKeyByAlias(String storeName, String alias,
      char[] password) {
      // Any exception from opening the store, reading the key or closing the store is wrapped. The
      // password array is passed through unchanged.
      Key result = null;
      try {
         VMwareEndpointCertificateStore certStore = getCertificateStore(storeName);
         certStore.openStore();
         try {
            result = certStore.getKeyByAlias(alias, password);
         } finally {
            certStore.closeStore();
         }
      } catch (Exception e) {
         _logger.error(
            "Error getting key with alias: " + alias + "for store " + storeName,
            e);
         throw new RuntimeException(
            String.format(
               VimServicesUtil.getLocalizedString("vecs.getKeyByAliasError"),
               alias, storeName), e);
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   synchronized public int getEntryCount(String storeName) {
      // No initializer is needed. Each catch path throws, so this value is definitely assigned by
      // the time it is returned.
      int certsCount;
      try {
         VMwareEndpointCertificateStore certStore = getCertificateStore(storeName);
         certStore.openStore();
         try {
            certsCount = certStore.getEntryCount();
         } finally {
            certStore.closeStore();
         }
      } catch (Exception e) {
         _logger.error(
            "Error getting entry count for store " + storeName, e);
         throw new RuntimeException(
            String.format(VimServicesUtil.getLocalizedString(
               "vecs.getEntryCountError"), storeName), e);
      }
      return certsCount;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   synchronized public void deleteEntryByAlias(String alias, String storeName) {
      // The parameters here are alias first, then store name, the reverse of the other entry
      // methods. Callers must keep that order.
      try {
         VMwareEndpointCertificateStore certStore = getCertificateStore(storeName);
         certStore.openStore();
         try {
            certStore.deleteEntryByAlias(alias);
         } finally {
            certStore.closeStore();
         }
      } catch (Exception e) {
         _logger.error(
            "Error deleting entry with alias : " + alias + " for store " + storeName, e);
         throw new RuntimeException(
            String.format(VimServicesUtil.getLocalizedString(
               "vecs.deleteEntryByAliasError"), alias, storeName), e);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   synchronized public Enumeration<VecsEntry> enumerateEntries(String storeName,
      VecsEntryInfoLevel level) {
      Enumeration<VecsEntry> certs;
      try {
         VMwareEndpointCertificateStore certStore = getCertificateStore(storeName);
         certStore.openStore();
         try {
            // Unchecked cast from the store's raw return type to the typed Enumeration that the
            // interface declares.
            certs = (Enumeration) certStore.enumerateEntries(level);
         } finally {
            certStore.closeStore();
         }
      } catch (Exception e) {
         // Uses the same log-then-wrap pattern as the other entry methods, with the store name as
         // the only format argument.
         _logger.error("Error enumerating entries for store" + storeName, e);
         throw new RuntimeException(
            String.format(VimServicesUtil.getLocalizedString(
               "vecs.enumerateEntriesError"), storeName), e);
      }
      return certs;
   }

   /**
    * Returns the certificate store with the given name
    *
    * @return instance of VMwareEndpointCertificateStore
    */
   synchronized private static VMwareEndpointCertificateStore getCertificateStore(String storeName) {
      // Static synchronized, so this locks the class object, not the instance that the public
      // methods lock.
      return _factory.getVecsStore(storeName);
   }
  
}
