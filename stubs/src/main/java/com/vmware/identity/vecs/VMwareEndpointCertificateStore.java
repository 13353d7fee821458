/*
 * Stand-in for the certificate store client library (VECS): one store, kept as a PKCS12 file
 * (see VecsStoreFactory). openStore() reads the file, every change is written back at once, and
 * closeStore() drops what was read.
 */
package com.vmware.identity.vecs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class VMwareEndpointCertificateStore {

   private final String _name;
   private final File _file;
   private KeyStore _keyStore;

   VMwareEndpointCertificateStore(String name, File file) {
      _name = name;
      _file = file;
   }

   public void openStore() {
      if (!_file.isFile()) {
         throw new IllegalStateException("No such store: " + _name);
      }
      try {
         KeyStore ks = KeyStore.getInstance("PKCS12");
         InputStream in = new FileInputStream(_file);
         try {
            ks.load(in, VecsStoreFactory.STORE_PASSWORD);
         } finally {
            in.close();
         }
         _keyStore = ks;
      } catch (IOException | GeneralSecurityException e) {
         throw new IllegalStateException("Cannot read the store " + _name, e);
      }
   }

   public void closeStore() {
      _keyStore = null;
   }

   public void addTrustedCertEntry(String alias, X509Certificate cert)
         throws CertificateEncodingException {
      cert.getEncoded();
      try {
         opened().setCertificateEntry(alias, cert);
      } catch (KeyStoreException e) {
         throw new IllegalStateException("Cannot add " + alias + " to " + _name, e);
      }
      save();
   }

   /**
    * Adds a private key with its chain. An empty or null password protects it with the store's
    * own; the same password then reads it back with getKeyByAlias.
    */
   public void addPrivateKeyEntry(String alias, X509Certificate[] chain, PrivateKey key,
         char[] password, boolean overwrite)
         throws CertificateEncodingException, UnsupportedEncodingException {
      for (X509Certificate c : chain) {
         c.getEncoded();
      }
      try {
         if (!overwrite && opened().containsAlias(alias)) {
            throw new IllegalStateException("Entry " + alias + " already exists in " + _name);
         }
         opened().setKeyEntry(alias, key, entryPassword(password), chain);
      } catch (KeyStoreException e) {
         throw new IllegalStateException("Cannot add " + alias + " to " + _name, e);
      }
      save();
   }

   /**
    * @return the entry, or null when the store has no such alias
    */
   public VecsEntry getEntryByAlias(String alias, VecsEntryInfoLevel level)
         throws CRLException, CertificateException {
      try {
         return entry(alias, level);
      } catch (KeyStoreException e) {
         throw new IllegalStateException("Cannot read " + alias + " of " + _name, e);
      }
   }

   /**
    * @return the key of the entry, or null when the alias holds no key
    */
   public Key getKeyByAlias(String alias, char[] password)
         throws NoSuchAlgorithmException, UnrecoverableKeyException {
      try {
         return opened().getKey(alias, entryPassword(password));
      } catch (KeyStoreException e) {
         throw new IllegalStateException("Cannot read " + alias + " of " + _name, e);
      }
   }

   public int getEntryCount() {
      try {
         return opened().size();
      } catch (KeyStoreException e) {
         throw new IllegalStateException("Cannot count the entries of " + _name, e);
      }
   }

   public void deleteEntryByAlias(String alias) {
      try {
         if (!opened().containsAlias(alias)) {
            throw new IllegalStateException("No entry " + alias + " in " + _name);
         }
         opened().deleteEntry(alias);
      } catch (KeyStoreException e) {
         throw new IllegalStateException("Cannot delete " + alias + " of " + _name, e);
      }
      save();
   }

   /**
    * @return the entries as they are now; the result stays valid after closeStore()
    */
   public Enumeration<VecsEntry> enumerateEntries(VecsEntryInfoLevel level) {
      List<VecsEntry> entries = new ArrayList<VecsEntry>();
      try {
         for (String alias : Collections.list(opened().aliases())) {
            entries.add(entry(alias, level));
         }
      } catch (KeyStoreException e) {
         throw new IllegalStateException("Cannot list the entries of " + _name, e);
      }
      return Collections.enumeration(entries);
   }

   /** Writes an empty store file and keeps it open. */
   void create() {
      try {
         KeyStore ks = KeyStore.getInstance("PKCS12");
         ks.load(null, VecsStoreFactory.STORE_PASSWORD);
         _keyStore = ks;
      } catch (IOException | GeneralSecurityException e) {
         throw new IllegalStateException("Cannot create the store " + _name, e);
      }
      save();
   }

   private VecsEntry entry(String alias, VecsEntryInfoLevel level) throws KeyStoreException {
      KeyStore ks = opened();
      if (!ks.containsAlias(alias)) {
         return null;
      }
      boolean isKey = ks.isKeyEntry(alias);
      X509Certificate[] chain = null;
      if (level == VecsEntryInfoLevel.INFO_LEVEL_2) {
         Certificate[] certs = isKey ? ks.getCertificateChain(alias)
               : new Certificate[] { ks.getCertificate(alias) };
         if (certs != null) {
            chain = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++) {
               chain[i] = (X509Certificate) certs[i];
            }
         }
      }
      return new VecsEntry(alias, isKey, ks.getCreationDate(alias), chain);
   }

   private static char[] entryPassword(char[] password) {
      return password == null || password.length == 0 ? VecsStoreFactory.STORE_PASSWORD
            : password;
   }

   private KeyStore opened() {
      if (_keyStore == null) {
         throw new IllegalStateException("The store " + _name + " is not open");
      }
      return _keyStore;
   }

   private void save() {
      File tmp = new File(_file.getPath() + ".tmp");
      try {
         OutputStream out = new FileOutputStream(tmp);
         try {
            opened().store(out, VecsStoreFactory.STORE_PASSWORD);
         } finally {
            out.close();
         }
         Files.move(tmp.toPath(), _file.toPath(), StandardCopyOption.REPLACE_EXISTING,
               StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException | GeneralSecurityException e) {
         tmp.delete();
         throw new IllegalStateException("Cannot write the store " + _name, e);
      }
   }
}
