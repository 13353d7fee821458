/*
 * Supplies a lookup service address and a trust store from files installed on the host. tryCreate
 * picks an OS-specific path to a URL file and builds a source only if that file exists.
 * getServiceUri rereads the file whenever its modification time changes and then clears the cached
 * key store, so the next getKeyStore call rebuilds it from the certificate directory. Both getters
 * are synchronized on the instance because they share the cached URI, timestamp and key store.
 */
package com.vmware.vise.vim.lookup.impl;

import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.MixedUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class InstalledFileSource extends LookupServiceSource {

   private static final Log _logger = LogFactory.getLog(InstalledFileSource.class);
   
   private static final String WINDOWS_LS_URL_FOLDER = MixedUtil.ALL_USERS_APP_DATA_FOLDER
         + "\\VMware";
   private static final String LS_URL_FOLDER = "/etc/vmware-sso";
   private static final String LS_URL_FILE = "ls_url.txt";

   private static final String WINDOWS_CERT_FOLDER = MixedUtil.ALL_USERS_APP_DATA_FOLDER
         + "\\VMware\\SSL";
   private static final String CERT_FOLDER = "/etc/ssl/certs";
   
   private final File _lsURLFile;
   /**
    * The value -1 means the URL file has not yet been read successfully; it changes only after a
    * successful load.
    */
   private long _lsURLFileLastModified = -1;
   private URI _serviceUri;
   private KeyStore _keyStore;

   public InstalledFileSource(final File lsUrlFile) throws IOException {
      super(null);
      _lsURLFile = lsUrlFile;
   }

   @Override
   public synchronized URI getServiceUri() {
      // Reload when nothing is cached or the file's modification time differs from the one
      // recorded at the last successful load, for example after the file is edited.
      if (_serviceUri == null || _lsURLFile.lastModified() != _lsURLFileLastModified) {
         try {
            // The timestamp is taken before reading, so an edit made during the read leaves an
            // older stored value and triggers another reload on the next call.
            long lastModified = _lsURLFile.lastModified();
            _serviceUri = loadLSUrl();
            // Dropping the cached key store makes certificates reload together with the new
            // address.
            _keyStore = null;
            _lsURLFileLastModified = lastModified;
         }
         catch (IOException e) {
             _logger.error("Loading of ls url from "+LS_URL_FILE+" file failed.", e);
             // The stored timestamp stays unchanged here, so every later call retries the read,
             // and null is returned meanwhile.
             _serviceUri = null;
         }
      }

      return _serviceUri;
   }

   @Override
   public synchronized KeyStore getKeyStore() {
      if (_keyStore == null) {
         try {
            _keyStore = loadCertificates();
         }
         catch (Exception e) {
             _logger.error("Loading of keyStore from certificate file failed.", e);
             // Leaving the key store null makes the next call try loading it again.
             _keyStore = null;
         }
      }

      return _keyStore;
   }

   /**
    * Returns null when the file does not exist or any exception occurs while building the source.
    */
   public static LookupServiceSource tryCreate() {
	   
	  String lsUrlFilePath = null;
	  LookupServiceSource source = null;
      try {
    	 lsUrlFilePath = getLSUrlFilePath();
    	 _logger.info(String.format("Loading %1s file to get lookup service url.", lsUrlFilePath));
         File file = new File(lsUrlFilePath);
         if(file.exists()) {
            source = new InstalledFileSource(file);
         }
      } catch (Exception e) {
            _logger.error("Failed to load lookup service url file from - " + lsUrlFilePath, e);
      }
      
      return source;
   }
   
   private static String getLSUrlFilePath() {
	   if(SystemUtils.IS_OS_WINDOWS) {
		   return WINDOWS_LS_URL_FOLDER + MixedUtil.FILE_SEPARATOR + LS_URL_FILE;
	   } else {
		   return LS_URL_FOLDER + MixedUtil.FILE_SEPARATOR + LS_URL_FILE;
	   }
   }

   private URI loadLSUrl() throws IOException {
      String serviceUrl = FileUtil.readTextFile(_lsURLFile);
      return toServiceUri(serviceUrl.trim());
   }

   private KeyStore loadCertificates() throws KeyStoreException, NoSuchAlgorithmException,
   CertificateException, IOException {
      String certDirectory = SystemUtils.IS_OS_WINDOWS ? WINDOWS_CERT_FOLDER : CERT_FOLDER;
      _logger.info(String.format("Starting to load certificates from %1s directory.", certDirectory));
      
      Collection<Certificate> certs =
            CertificateUtil.generateCertificatesFromDirectory(certDirectory, false);
      KeyStore keyStore = KeyStore.getInstance("JKS");
      // Loading with a null stream initializes an empty key store, which must happen before
      // entries can be added.
      keyStore.load(null);
      int index = 0;
      for (Certificate cert : certs) {
         // Aliases are numbered in iteration order, such as LSCertificate0 and LSCertificate1, so
         // each one is unique.
         String alias = "LSCertificate" + (index++);
         keyStore.setEntry(alias, new KeyStore.TrustedCertificateEntry(cert), null);
      }
      
      _logger.info(String.format("Finished loading %1s certificates from %2s directory.", certs.size(), certDirectory));

      return keyStore;
   }
}
