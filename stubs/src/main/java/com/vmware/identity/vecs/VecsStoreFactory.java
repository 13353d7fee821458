/*
 * Stand-in for the certificate store client library (VECS). The real library talks to a local
 * service over IPC; this one keeps each store as a PKCS12 key-store file "<store name>.p12" in
 * the folder that the system property "vecs.store.dir" names (default: stubs/data/vecs under
 * the working folder). The files are protected by STORE_PASSWORD, which also protects key
 * entries added without a password of their own.
 */
package com.vmware.identity.vecs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VecsStoreFactory {

   /** System property naming the folder of the store files. */
   public static final String STORE_DIR_PROPERTY = "vecs.store.dir";
   static final String DEFAULT_STORE_DIR = "stubs/data/vecs";
   static final String STORE_FILE_SUFFIX = ".p12";
   static final char[] STORE_PASSWORD = "changeit".toCharArray();

   private final File _dir;

   private VecsStoreFactory(File dir) {
      _dir = dir;
   }

   /**
    * Returns a factory over the stores of this machine.
    */
   public static VecsStoreFactory getVecsStoreFactoryViaIPC() {
      return new VecsStoreFactory(new File(
            System.getProperty(STORE_DIR_PROPERTY, DEFAULT_STORE_DIR)));
   }

   /**
    * Returns a handle of the named store; the store is read by openStore().
    */
   public VMwareEndpointCertificateStore getVecsStore(String storeName) {
      return new VMwareEndpointCertificateStore(storeName, storeFile(storeName));
   }

   /**
    * Creates an empty store and returns it opened.
    */
   public VMwareEndpointCertificateStore createCertStore(String storeName)
         throws AlreadyExistsException {
      File file = storeFile(storeName);
      if (file.exists()) {
         throw new AlreadyExistsException("Store already exists: " + storeName);
      }
      if (!_dir.isDirectory() && !_dir.mkdirs()) {
         throw new IllegalStateException("Cannot create the store folder " + _dir);
      }
      VMwareEndpointCertificateStore store = getVecsStore(storeName);
      store.create();
      return store;
   }

   public void deleteCertStore(String storeName) {
      File file = storeFile(storeName);
      if (!file.exists()) {
         throw new IllegalStateException("No such store: " + storeName);
      }
      if (!file.delete()) {
         throw new IllegalStateException("Cannot delete the store " + storeName);
      }
   }

   /**
    * @return the names of all stores, sorted
    */
   public List<String> enumCertStores() {
      List<String> names = new ArrayList<String>();
      File[] files = _dir.listFiles();
      if (files != null) {
         for (File f : files) {
            String name = f.getName();
            if (f.isFile() && name.endsWith(STORE_FILE_SUFFIX)) {
               names.add(name.substring(0, name.length() - STORE_FILE_SUFFIX.length()));
            }
         }
      }
      Collections.sort(names);
      return names;
   }

   private File storeFile(String storeName) {
      if (storeName == null || storeName.isEmpty() || storeName.contains("/")
            || storeName.contains("\\") || storeName.startsWith(".")) {
         throw new IllegalArgumentException("Invalid store name: " + storeName);
      }
      return new File(_dir, storeName + STORE_FILE_SUFFIX);
   }
}
