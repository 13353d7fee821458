package com.vmware.vise.vim.vecs;

import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryInfoLevel;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

/**
 * Class for cert store and entries management provided by Vecs service
 */
public interface VecsService {

   /**
    * Creates a certificate store with the given storeName.
    * @param storeName
    *        unique identifier of a cert store
    */
   void createCertStore(String storeName);

   /**
    * Method for getting all available stores in vecs.
    *
    * @return list of available stores
    */
   List<String> enumCertStores();

   /**
    * Deletes the store.
    * @param storeName
    *        unique identifier of a cert store
    *
    */
   void deleteCertStore(String storeName);

   /**
    * Adds a single trusted certificate entry to an existing key store
    * @param storeName
    *        unique identifier of a cert store
    * @param alias
    * @param certificate
    */
   void addTrustedCertEntry(String storeName, String alias,
      X509Certificate certificate);

   /**
    * Adds a private key entry with its certificate chain to a store
    * @param storeName
    *        unique identifier of a cert store
    * @param alias
    * @param certificates
    * @param privateKey
    * @param password
    * @param overWrite
    */
   void addPrivateKeyEntry(String storeName, String alias,
      X509Certificate[] certificates, PrivateKey privateKey, char[] password,
      boolean overWrite);

   /**
    * Gets an entry with the given alias in store
    * @param storeName
    *        unique identifier of a cert store
    * @param alias
    *        the entry alias
    * @param entryInfoLevel
    * @return the entry
    */
   VecsEntry getEntryByAlias(String storeName, String alias,
      VecsEntryInfoLevel entryInfoLevel);

   /**
    * Get the key entry for the given alias
    * @param storeName
    *        unique identifier of a cert store
    * @param alias
    * @param password
    * @return the key
    */
   Key getKeyByAlias(String storeName, String alias, char[] password);

   /**
    * Gets the current number of entries in the specified store
    * @param storeName
    *        unique identifier of a cert store
    * @return number of entries
    */
   int getEntryCount(String storeName);

   /**
    * Deletes an entry by the specified alias
    * @param alias
    * @param storeName
    *        unique identifier of a cert store
    */
   void deleteEntryByAlias(String alias, String storeName);

   /**
    * Enumerates entries according to specified filter criteria
    * @param storeName
    *        unique identifier of a cert store
    * @param level
    *           the entry information to retrieve
    * @return enumeration of the entries
    */
   Enumeration<VecsEntry> enumerateEntries(String storeName,
      VecsEntryInfoLevel level);
}
