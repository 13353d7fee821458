package com.vmware.vise.launcher.tomcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.catalina.startup.Bootstrap;

/**
 * Copies the certificate/key entries of the VECS machine SSL store into a JKS
 * keystore file which tomcat can read from, points the tomcat configuration
 * at that file and then calls the tomcat startup method.
 */
public final class TomcatLauncher {

   private static final String VECS_KEYSTORE_TYPE =
         "VKS";
   private static final String MACHINE_SSL_CERT = "MACHINE_SSL_CERT";
   private static final String VECS_LOAD_STORE_PARAM_TYPE =
         "com.vmware.provider.VecsLoadStoreParameter";
   private static final String FILE_SEPARATOR =
         System.getProperty("file.separator");
   private static final String SYSPROP_COMPONENT_NAME = "ui.component.name";
   private static final String DEFAULT_COMPONENT_NAME = "vsphere-ui";
   /**
    * Example: VMWARE_CFG_DIR=/etc/vmware with no ui.component.name property gives
    * /etc/vmware/vsphere-ui.
    */
   private static final String CLIENT_APP_DATA_FOLDER = System
         .getenv("VMWARE_CFG_DIR")
         + FILE_SEPARATOR
         + System.getProperty(SYSPROP_COMPONENT_NAME,DEFAULT_COMPONENT_NAME);
   private static final String DEST_KEYSTORE_NAME = "keystore.jks";
   /**
    * A new random password on each JVM start. The same value must go into the JKS file and into
    * server.xml, so both have to be rewritten on every launch.
    */
   private static final String PASSWORD = UUID.randomUUID().toString();
   private static final String TOMCAT_DIR = "catalina.base";
   private static final String CONFIG_DIR =
         System.getProperty(TOMCAT_DIR) + System.getProperty("file.separator")
               + "conf";

   /**
    * Every step before Bootstrap.main must finish first, because Tomcat reads server.xml and the
    * keystore file only at startup. Any step that throws stops the launch before Tomcat runs.
    */
   public static void main(String[] args)
   {
      // Read VecsKeyStore then write to JavaKeyStore
      loadKeystore();
      // Clean work directory
      deleteWorkDirectory();
      // Create java.io.tmpdir if not present
      createJavaTempDir();
      Bootstrap.main(args);
   }

   /**
    * Loads the VECS VKS keystore. It also writes the keystore file to the disk.
    */
   private static void loadKeystore()
   {
      KeyStore ks = loadVecsMachineStore();
      // Lets delete the old JKS file
      File keystoreFile = new File(CLIENT_APP_DATA_FOLDER,DEST_KEYSTORE_NAME);
      // The old file is removed before writing; if it cannot be deleted, the launch aborts.
      if (keystoreFile.exists()) {
         boolean deleted = keystoreFile.delete();
         if (!deleted) {
            throw new RuntimeException(
                  "The old JKS keystore file could not be deleted.");
         }
         System.out.println("Deleted the old JKS file.");
      }
      // Lets write the new JKS keystore to the disk file
      writeKeystoreToFile(ks,keystoreFile);
      // Lets modify the server.xml for tomcat to pick the new JKS store
      updateTomcatConfig(keystoreFile);
      // Lets set the file permissions
      setFilePermissions();
   }

   /**
    * Sets the file permissions of the keystore file
    */
   private static void setFilePermissions() {
      // POSIX permissions are skipped on Windows. Elsewhere the owner may read and write, and the
      // group may read.
      if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
   	   Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
         perms.add(PosixFilePermission.OWNER_READ);
         perms.add(PosixFilePermission.OWNER_WRITE);
         perms.add(PosixFilePermission.GROUP_READ);
         try
         {
            // This path is built the same way as the keystoreFile in loadKeystore.
            Files.setPosixFilePermissions(
                  Paths.get(CLIENT_APP_DATA_FOLDER + FILE_SEPARATOR
                        + DEST_KEYSTORE_NAME), perms);
         }
         catch (IOException e)
         {
            throw new RuntimeException(String.format(
                  "Error changing the permission on file: %s",
                  CLIENT_APP_DATA_FOLDER + FILE_SEPARATOR
                        + DEST_KEYSTORE_NAME), e);
         }
      }
   }

   /**
    * Loads the Machine Store from vecs and returns the KeyStore object
    * 
    * @return the loaded Keystore
    */
   private static KeyStore loadVecsMachineStore() {
      KeyStore keystore = null;
      try
      {
         keystore = KeyStore.getInstance(VECS_KEYSTORE_TYPE);
         // The parameter class is loaded by name and built with the store name, e.g. new
         // VecsLoadStoreParameter("MACHINE_SSL_CERT").
         Class<?> clazz = Class.forName(VECS_LOAD_STORE_PARAM_TYPE);
         KeyStore.LoadStoreParameter vecsParam = (KeyStore.LoadStoreParameter) clazz
               .getConstructor(String.class).newInstance(MACHINE_SSL_CERT);
         keystore.load(vecsParam);
         System.out.println("VKS keystore loaded");
         return keystore;
      }
      catch (Exception e)
      {
         throw new RuntimeException("Failed to load Vecs machine store", e);
      }
   }

   /**
    * Copies the cert/key entries from the vecs keystore to a JKS-based
    * keystore and writes it to the given file.
    *
    * @param keystore the source vecs keystore
    * @param keystoreFile the file the JKS keystore is written to
    */
   private static void writeKeystoreToFile(KeyStore keystore,
         File keystoreFile) {
      KeyStore destination = null;
      FileOutputStream fos = null;
      try
      {
         destination = KeyStore.getInstance(KeyStore.getDefaultType());
         // A null stream creates an empty keystore of the default type.
         destination.load(null,PASSWORD.toCharArray());
         populateJksKeystore(keystore,destination);
         fos = new FileOutputStream(keystoreFile);
         destination.store(fos,PASSWORD.toCharArray());
         System.out.println("JKS keystore written to file system successfully.");
      }
      catch (Exception e)
      {
         throw new RuntimeException(
               "Error when writing to the jks-based keystore - "
                     + keystoreFile.getPath(), e);
      }
      finally
      {
         if (fos != null)
         {
            try
            {
               fos.close();
            }
            catch (IOException e)
            {
            }
         }
      }
   }

   /**
    * Populates JKS keystore from VECS KeyStore.
    *
    * @param ks the source vecs keystore
    * @param destKeyStore the JKS keystore to fill
    */
   private static void populateJksKeystore(KeyStore ks,
         KeyStore destKeyStore) {
      try
      {
         System.out.println("JKS keystore processing aliases...");
         Enumeration<String> aliases = ks.aliases();
         while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate c[] = ks.getCertificateChain(alias);
            // Keys are read from the VECS store with a null password. They are stored again under
            // PASSWORD, which is also the store password.
            Key key = ks.getKey(alias,null);
            destKeyStore.setKeyEntry(alias,key,PASSWORD.toCharArray(),c);
            if (c != null)
            {
               System.out.println(String.format(
                     "JKS keystore alias = %s, certificate count = %d",
                     alias,c.length));
            }
         }
         System.out.println("JKS keystore populated successfully.");
      }
      catch (Exception ex)
      {
         throw new RuntimeException(
               "Failed to copy certificate/key from vecs keystore to "
                     + "jks-based keystore.",ex);
      }
   }

   /**
    * Updates the tomcat Connector to read the keystore from the disk.
    *
    * @param keystoreFile the keystore file tomcat should use
    */
   private static void updateTomcatConfig(File keystoreFile) {
      try
      {
         File tomcatConfigFile = new File(CONFIG_DIR, "server.xml");

         String orig = readTextFile(tomcatConfigFile);
         String regex = "certificateKeystorePassword=\".+?\"";
         String replaceToken =
               "certificateKeystorePassword=\"" + PASSWORD + "\"";
         // replaceFirst changes only the first matching attribute in server.xml. A UUID holds only
         // hex digits and dashes, so it contains no '$' or '\' that the replacement string would
         // treat as special.
         String newStr = orig.replaceFirst(regex, replaceToken);

         // Backslashes become forward slashes, so replaceFirst does not read Windows path
         // separators as escape characters in the replacement.
         String filePath = keystoreFile.getPath().replace("\\", "/");

         regex = "certificateKeystoreFile=\".+?\"";
         replaceToken = "certificateKeystoreFile=\"" + filePath + "\"";
         newStr = newStr.replaceFirst(regex, replaceToken);

         writeFile(newStr.getBytes(StandardCharsets.UTF_8),tomcatConfigFile);
         System.out.println("Tomcat config file populated successfully.");
      }
      catch (Exception e)
      {
         throw new RuntimeException("Error when updating the server.xml file.",
               e);
      }
   }
   
   private static void createJavaTempDir() {
      String tmpDirPath = System.getProperty("java.io.tmpdir");
      File tmpDir = new File(tmpDirPath);
      if (!tmpDir.exists()) {
         if (tmpDir.mkdirs()) {
            System.out.println("Created temp directory " + tmpDirPath);
         } else {
            // A missing temp directory is only reported and does not stop startup.
            System.err.println("Temp directory " + tmpDirPath + " could not be created!");
         }
      }
   }
   
   private static String readTextFile(File file) throws IOException {
      byte[] ba = readFile(file);
      return new String(ba, StandardCharsets.UTF_8);
   }

   private static void writeFile(byte[] bytes, File dest)
         throws IOException {
      // append=false truncates the existing server.xml before writing.
      FileOutputStream fout = new FileOutputStream(dest.getPath(), false);
      try {
         fout.write(bytes);
      } finally {
         fout.flush();
         fout.close();
      }
   }

   private static byte[] readFile(File file) throws IOException {
      FileInputStream fis = new FileInputStream(file);
      try {
         long length = file.length();
         // The byte array is indexed by int, so files over 2 GiB are refused.
         if (length > Integer.MAX_VALUE) {
            throw new IOException("File too big."); 
         }
         byte[] bytes = new byte[(int) length];
         fis.read(bytes);
         return bytes;
      } finally {
         fis.close();
      }
   }

   /**
    * Delete the $CATALINA_BASE/work directory if it exists.
    */
   private static void deleteWorkDirectory() {
      // The whole work directory is removed, so each start begins without it.
      File workDir = new File(System.getProperty("catalina.base") + "/work");
      if (!workDir.exists()) {
         return;
      }

      try {
         deleteDirectoryRecur(workDir);
      } catch (IOException e) {
         throw new RuntimeException("Cannot clean work dir", e);
      }
   }

   /**
    * Recursively delete the contents of the directory and then the directory
    * itself.
    * <p>
    * Symbolic links are deleted and not followed.
    */
   private static void deleteDirectoryRecur(File directory) throws IOException {
      // listFiles returns null for a plain file, so the same method also deletes single files.
      // Results of delete are not checked.
      File[] contents = directory.listFiles();
      if (contents != null) {
         for (File f : contents) {
            if (isSymlink(f)) {
               // The link itself is removed; its target is never entered.
               f.delete(); // this removes the symbolic link
            } else {
               deleteDirectoryRecur(f); // recursive call
            }
         }
      }
      directory.delete();
   }

   /**
    * Check if the given file is a symbolic link.
    *
    * @param file
    *           The file to test
    * @return true if the file is a symbolic link, otherwise false
    * @throws IOException
    *           if a canonical path cannot be resolved
    */
   private static boolean isSymlink(File file) throws IOException {
      if (file == null)
         throw new NullPointerException("File must not be null");
      File canon;
      if (file.getParent() == null) {
         canon = file;
      } else {
         File canonDir = file.getParentFile().getCanonicalFile();
         canon = new File(canonDir, file.getName());
      }
      // The parent is canonicalized first, so only a link at the last path component changes the
      // result. Links in ancestor directories are not counted.
      return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
   }
}
