/*
 * Declares the operations offered on the endpoint certificate store: creating, listing and
 * deleting named stores, and adding, reading, counting, enumerating and deleting entries by alias
 * within one store. Private-key entries carry a certificate chain and a protection password, and
 * can replace an existing alias when overwrite is set.
 */
package com.vmware.psc.services;

import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryInfoLevel;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

public interface VecsService {
    void createCertStore(final String name);

    List<String> enumCertStores();

    void deleteCertStore(final String name);

    void addTrustedCertEntry(String storeName, String alias, X509Certificate cert);

    void addPrivateKeyEntry(String storeName, String alias, X509Certificate[] chain, PrivateKey privKey,
            char[] protectionParam, boolean overwrite);

    VecsEntry getEntryByAlias(String storeName, String alias, VecsEntryInfoLevel level);

    Key getKeyByAlias(String storeName, String alias, char[] password);

    int getEntryCount(String storeName);

    void deleteEntryByAlias(String storeName, String alias);

    Enumeration<VecsEntry> enumerateEntries(String storeName, VecsEntryInfoLevel level);
}
