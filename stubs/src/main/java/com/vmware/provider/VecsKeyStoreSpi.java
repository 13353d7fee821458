/*
 * Stand-in for the certificate store's JCA provider (VECS): the key store "VKS". load() with a
 * VecsLoadStoreParameter opens the named store of the com.vmware.identity.vecs stand-in; reads
 * and changes go to that store. Keys are read without a password (null), as the store's own
 * entries have none.
 */
package com.vmware.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.vmware.identity.vecs.VMwareEndpointCertificateStore;
import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryInfoLevel;
import com.vmware.identity.vecs.VecsStoreFactory;

public final class VecsKeyStoreSpi extends KeyStoreSpi {

   private VMwareEndpointCertificateStore _store;
   private final Map<String, VecsEntry> _entries = new LinkedHashMap<String, VecsEntry>();

   @Override
   public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
      if (!(param instanceof VecsLoadStoreParameter)) {
         throw new IllegalArgumentException("A VKS key store loads from a VecsLoadStoreParameter");
      }
      VMwareEndpointCertificateStore store = VecsStoreFactory.getVecsStoreFactoryViaIPC()
            .getVecsStore(((VecsLoadStoreParameter) param).getStoreName());
      try {
         store.openStore();
      } catch (IllegalStateException e) {
         throw new IOException(e.getMessage(), e);
      }
      _store = store;
      refresh();
   }

   @Override
   public void engineLoad(InputStream stream, char[] password) throws IOException {
      throw new IOException("A VKS key store loads from a VecsLoadStoreParameter");
   }

   /** Changes are written to the store as they are made; there is nothing left to write. */
   @Override
   public void engineStore(OutputStream stream, char[] password) throws IOException {
      if (stream != null) {
         throw new IOException("A VKS key store is kept by the certificate store, not in a stream");
      }
   }

   @Override
   public Key engineGetKey(String alias, char[] password)
         throws NoSuchAlgorithmException, UnrecoverableKeyException {
      VecsEntry e = _entries.get(alias);
      if (e == null || !e.isPrivateKeyEntry()) {
         return null;
      }
      return _store.getKeyByAlias(alias, password);
   }

   /** Unlike the default, a key entry is returned without a protection parameter. */
   @Override
   public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
         throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
      VecsEntry e = _entries.get(alias);
      if (e == null || !e.isPrivateKeyEntry() || protParam != null) {
         return super.engineGetEntry(alias, protParam);
      }
      return new KeyStore.PrivateKeyEntry((PrivateKey) engineGetKey(alias, null),
            e.getCertificateChain());
   }

   @Override
   public Certificate[] engineGetCertificateChain(String alias) {
      VecsEntry e = _entries.get(alias);
      return e == null || !e.isPrivateKeyEntry() ? null : e.getCertificateChain().clone();
   }

   @Override
   public Certificate engineGetCertificate(String alias) {
      VecsEntry e = _entries.get(alias);
      return e == null ? null : e.getCertificateChain()[0];
   }

   @Override
   public Date engineGetCreationDate(String alias) {
      VecsEntry e = _entries.get(alias);
      return e == null ? null : e.getDate();
   }

   @Override
   public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
         throws KeyStoreException {
      X509Certificate[] x509 = new X509Certificate[chain.length];
      for (int i = 0; i < chain.length; i++) {
         x509[i] = (X509Certificate) chain[i];
      }
      try {
         _store.addPrivateKeyEntry(alias, x509, (PrivateKey) key, password, true);
      } catch (Exception e) {
         throw new KeyStoreException(e);
      }
      refresh();
   }

   @Override
   public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
         throws KeyStoreException {
      throw new KeyStoreException("Protected keys are not supported");
   }

   @Override
   public void engineSetCertificateEntry(String alias, Certificate cert)
         throws KeyStoreException {
      try {
         _store.addTrustedCertEntry(alias, (X509Certificate) cert);
      } catch (Exception e) {
         throw new KeyStoreException(e);
      }
      refresh();
   }

   @Override
   public void engineDeleteEntry(String alias) throws KeyStoreException {
      try {
         _store.deleteEntryByAlias(alias);
      } catch (IllegalStateException e) {
         throw new KeyStoreException(e);
      }
      refresh();
   }

   @Override
   public Enumeration<String> engineAliases() {
      return Collections.enumeration(_entries.keySet());
   }

   @Override
   public boolean engineContainsAlias(String alias) {
      return _entries.containsKey(alias);
   }

   @Override
   public int engineSize() {
      return _entries.size();
   }

   @Override
   public boolean engineIsKeyEntry(String alias) {
      VecsEntry e = _entries.get(alias);
      return e != null && e.isPrivateKeyEntry();
   }

   @Override
   public boolean engineIsCertificateEntry(String alias) {
      VecsEntry e = _entries.get(alias);
      return e != null && !e.isPrivateKeyEntry();
   }

   @Override
   public String engineGetCertificateAlias(Certificate cert) {
      for (VecsEntry e : _entries.values()) {
         if (e.getCertificateChain()[0].equals(cert)) {
            return e.getAlias();
         }
      }
      return null;
   }

   private void refresh() {
      _entries.clear();
      for (VecsEntry e : Collections.list(
            _store.enumerateEntries(VecsEntryInfoLevel.INFO_LEVEL_2))) {
         _entries.put(e.getAlias(), e);
      }
   }
}
