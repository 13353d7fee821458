package com.vmware.vise.vim.commons.ssl;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStore.LoadStoreParameter;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.Enumeration;

import javax.crypto.SecretKey;

public class VecsCopyTool {

   KeyStore _keystore;
   KeyStore _solutionUserKeyStore;
   KeyStore _destination;
   static final char[] password = "CHANGE_ME".toCharArray();

   static final String SERVICE_ALIAS = "vsphere-webclient";

   public VecsCopyTool(KeyStore ks, KeyStore solutionUserKs, KeyStore destination) {
      _keystore = ks;
      _solutionUserKeyStore = solutionUserKs;
      _destination = destination;
   }

   private void msg(String s, Object... params) {
      System.out.println(MessageFormat.format(s, params));
   }

   public void printContents() throws KeyStoreException {
      printContents(_keystore);
      printContents(_solutionUserKeyStore);
   }

   private void printContents(KeyStore ks) throws KeyStoreException {

      Provider provider = ks.getProvider();
      msg("Keystore provider is {0}, version {1}, info {2} ", provider.getName(), provider.getVersion(),
            provider.getInfo());
      Enumeration<String> aliases = ks.aliases();
      int numEntries = 0;
      int pkCnt = 0;
      int crtCnt = 0;
      int pos = 0;
      while (aliases.hasMoreElements()) {
         numEntries++;
         String alias = aliases.nextElement();
         msg("");
         msg("");
         msg("================================================================================");
         msg("{0}. {1}", pos, alias);
         msg("================================================================================");

         try {
            KeyStore.Entry e = ks.getEntry(alias, null);
            if (this._destination != null) {
               _destination.setEntry(alias, e, null);

            }
            if (e instanceof KeyStore.TrustedCertificateEntry) {
               KeyStore.TrustedCertificateEntry crt = (KeyStore.TrustedCertificateEntry) e;
               Certificate c = crt.getTrustedCertificate();
               msg("Trusted certificate of type {0} with contents {1}", c.getType(), c.toString());
               crtCnt++;
            } else if (e instanceof KeyStore.SecretKeyEntry) {
               KeyStore.SecretKeyEntry sk = (KeyStore.SecretKeyEntry) e;
               SecretKey key = sk.getSecretKey();
               msg("Secret key with algorithm {0} and format {1}", key.getAlgorithm(), key.getFormat());

            } else if (e instanceof KeyStore.PrivateKeyEntry) {
               KeyStore.PrivateKeyEntry kp = (KeyStore.PrivateKeyEntry) e;
               PrivateKey key = kp.getPrivateKey();
               msg("Private key with algorithm {0} and format {1}", key.getAlgorithm(), key.getFormat());
            }

         } catch (KeyStoreException kex) {
            msg("KeyStoreException error printing alias {0}", alias);
         } catch (NoSuchAlgorithmException nsa) {
            msg("NoSuchAlgorithmException error printing alias {0}", alias);
         } catch (UnrecoverableEntryException e) {
            msg("UnrecoverableEntryException error printing alias {0}", alias);
         }

         boolean wasKey = printKey(ks, alias);

         if (wasKey) {
            pkCnt++;
         }

         pos++;
      }
      msg("Listed {0} certificates and {1} private keys out of {2} entries", crtCnt, pkCnt, numEntries);
   }

   private boolean printKey(KeyStore ks, String alias) {
      try {
         Key k = ks.getKey(alias, null);
         if (null != k) {
            msg("Private key for alias {0} has algorithm {1} and format {2}", alias, k.getAlgorithm(), k.getFormat());
            if (this._destination != null) {
               Certificate c = ks.getCertificate(alias);
               Certificate[] chain = {
                  c
               };
               _destination.setKeyEntry(alias, k, password, chain);
            }
            return true;
         } else {
            msg("No key found for alias {0}", alias);
         }
      } catch (GeneralSecurityException gex) {
         msg("No Private Key under alias {0} exception class {1} message {2}", alias, gex.getClass().getName(),
               gex.getMessage());
      }
      return false;
   }

   /**
    * Prints the contents of the VECS keystores; with "-dump" also copies
    * the entries into a local keystore file.
    */
   public static void main(String[] args) {
      System.out.println("Starting VECS explorer...");
      System.out.println("Running as: " + System.getProperty("user.name"));
      KeyStore vecsks = null;
      try {
         vecsks = KeyStore.getInstance("VKS");
         System.out.println("VKS keystore resolved");
      } catch (KeyStoreException kex) {
         kex.printStackTrace();
         return;
      }

      try {

         Class<?> vecsClass = Class.forName("com.vmware.provider.VecsLoadStoreParameter");
         Constructor<?> vecsConstructor = vecsClass.getConstructor(String.class);
         vecsks.load((LoadStoreParameter) vecsConstructor.newInstance("TRUSTED_ROOTS"));
         System.out.println("VKS keystore loaded");
      } catch (Exception iox) {
         iox.printStackTrace();
         return;
      }

      KeyStore solutionUserKs = null;
      try {
         solutionUserKs = KeyStore.getInstance("VKS");
         Class<?> vecsClass = Class.forName("com.vmware.provider.VecsLoadStoreParameter");
         Constructor<?> vecsConstructor = vecsClass.getConstructor(String.class);
         solutionUserKs.load((LoadStoreParameter) vecsConstructor.newInstance("vsphere-webclient"));
      } catch (Exception iox) {
         iox.printStackTrace();
         return;
      }

      KeyStore dest = null;
      try {
         if (args.length > 0 && "-dump".equals(args[0])) {
            dest = KeyStore.getInstance(KeyStore.getDefaultType());
            dest.load(null, VecsCopyTool.password);
         }
      } catch (Exception iox) {
         System.out.println("Cannot initialize destination keystore");
         iox.printStackTrace();
         return;
      }

      VecsCopyTool vecs = new VecsCopyTool(vecsks, solutionUserKs, dest);
      try {
         vecs.printContents();
      } catch (KeyStoreException e1) {
         e1.printStackTrace();
      }

      if (dest != null) {
         try {
            dest.store(new FileOutputStream("dump.jks"), password);
         } catch (Exception iox) {
            System.out.println("Cannot persist destination keystore");
            iox.printStackTrace();
         }
      }
      System.out.println("Done.");
   }

}
