package com.vmware.vise.vim.commons.tanuki;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStore.LoadStoreParameter;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tanukisoftware.wrapper.WrapperSimpleApp;

/**
 * This class exists to initialize the Tomcat keystore directly from the VECS store.
 * 
 * We wire our own class alongside the WrapperSimpleApp to force the operation to run once.
 * The WrapperSimpleApp is the default class used by Tanuki to launch main programs.
 * 
 * This implementation does the following:
 * 
 *           1. Extracts Machine Cert and CA Cert from the VECS store 
 * 
 *           2. Writes the Machine Cert to a JKS based keystore
 *                  - Old keystore file is deleted first
 * 
 *           3. Update the tomcat-server.xml file to bind the tomcat instance to the new keystore 
 * 
 * When we execute this operation with Tanuki, we return a control back to Tanuki after custom operation completes.
 *
 */
public final class TanukiWrapperEx extends WrapperSimpleApp {

   private static final String VECS_KEYSTORE_TYPE = "VKS";
   private static final String MACHINE_SSL_CERT = "MACHINE_SSL_CERT"; 
   private static final String VECS_LOAD_STORE_PARAM_TYPE = "com.vmware.provider.VecsLoadStoreParameter";  
   
   private static final String FILE_SEPARATOR = System.getProperty("file.separator"); 
   private static final String CLIENT_APP_DATA_FOLDER = (System.getenv("VMWARE_CFG_DIR") + FILE_SEPARATOR + "vsphere-client"); 
   private static final String DEST_KEYSTORE_NAME = "keystore.jks";
   /**
    * A new random password is generated on every JVM start. The keystore and tomcat-server.xml are
    * both rewritten with it each launch, so a keystore from an earlier run no longer matches the
    * config.
    */
   private static final String PASSWORD = UUID.randomUUID().toString();
   
   private static final String VIRGO_DIR = "org.eclipse.virgo.kernel.home";   
   private static final String CONFIG_DIR = 
      System.getProperty(VIRGO_DIR) + System.getProperty("file.separator") + "configuration";
   
   /**
    * Guards runCustomAction so that the keystore rewrite happens at most once per JVM, even if
    * run() is entered again.
    */
   private static final AtomicBoolean _INITIALIZED = new AtomicBoolean(false);
   
	private TanukiWrapperEx(String[] args) {
		super(args);
	}
	
	/**
	 * Main entry point for this Java Application
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Constructing the instance hands startup to the WrapperSimpleApp superclass. The
		// reference itself is not kept.
		new TanukiWrapperEx(args);	
	}

	
	/**
	 * The custom step runs before super.run(). If it throws, super.run() is never reached and the
	 * wrapped application does not start.
	 */
	@Override
	public void run() {			
	   // run the code to complete the custom initialization
	   // only do this once
	   runCustomAction();
	   
	   // let the Tanuki Framework Start the applicaion
	   super.run();
	}
	
	private static void runCustomAction() {
      // only run this operation once
      if (!_INITIALIZED.compareAndSet(false, true)) {
         return;
      }
      
      // do the real work
      loadKeystore();
	}
	
	/**
	 * Complete the required VECS to JKS keystore operation
	 */
	private static void loadKeystore() {

      // VECS is read before the old file is deleted, so a failure reading VECS leaves the previous
      // keystore in place.
      KeyStore vecsKeystore = loadVecsMachineStore();

      File destinationFile = new File(CLIENT_APP_DATA_FOLDER, DEST_KEYSTORE_NAME);

      if (destinationFile.exists()) {
         if (!destinationFile.delete()) {
            throw new RuntimeException("The old JKS keystore file could not be deleted.");
         }

         System.out.println("Deleted the old JKS file.");
      }

      // The keystore must exist on disk before the config points at it, and both must carry the
      // same PASSWORD. Keep these two calls in this order and in the same run.
      writeKeystoreToFile(vecsKeystore, destinationFile);
      updateTomcatConfig(destinationFile);
	}
	
   /**
    * Loads the machine SSL certificate store from VECS
    * 
    * @return the loaded VECS keystore
    */
   private static KeyStore loadVecsMachineStore() {
      KeyStore vecsKeystore = null; 
      
      try {
         vecsKeystore = KeyStore.getInstance(VECS_KEYSTORE_TYPE);
         
         Class<?> vecsStoreParamClass = Class.forName(VECS_LOAD_STORE_PARAM_TYPE);  
         Constructor<?> constructor = vecsStoreParamClass.getConstructor(String.class);
         
         Object vecsStoreParam = constructor.newInstance(MACHINE_SSL_CERT);
         
         // cast as a LoadStoreParameter as all VECS parameter classes
         // must  inherit from standard implementation  
         vecsKeystore.load((LoadStoreParameter) vecsStoreParam);

         System.out.println("VKS keystore loaded");
      }
      catch (Exception ex) {         
         throw new RuntimeException("Failed to load Vecs machine store", ex);
      }
      
      return vecsKeystore;
   }

   /**
    * Copies the entries of the keystore into a new jks-based keystore written to the file
    * 
    * @param keystore
    * @param file
    */
   private static void writeKeystoreToFile(KeyStore keystore, File file) { 
      FileOutputStream jksOutputstream = null;
      
      try {            
         // The type comes from the JVM security configuration through getDefaultType, whatever the
         // file name says.
         KeyStore jksKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
         // Loading from a null stream creates an empty keystore. A KeyStore must be loaded before
         // entries can be set or before it can be stored.
         jksKeystore.load(null, PASSWORD.toCharArray());
               
         populateJksKeystore(keystore, jksKeystore);               
         // The file is opened only after every entry was copied, so a copy failure creates no
         // file.
         jksOutputstream = new FileOutputStream(file);                

         jksKeystore.store(jksOutputstream, PASSWORD.toCharArray());
         System.out.println("JKS keystore written to file system successfully.");
      }
      catch (Exception ex) {
         throw new RuntimeException(
            "Error when writing to the jks-based keystore - " + file.getPath(), ex);
      }
      finally {
         if (jksOutputstream != null) {
            // A close failure is ignored, because store() has already succeeded or thrown by this
            // point.
            try { jksOutputstream.close(); } catch (IOException ignored) { }
         } 
      }
   }

   /**
    * Populate a jks-based keystore from the input keystore 
    * 
    * @param inputKeystore
    * @param jksKeystore
    */
   private static void populateJksKeystore(KeyStore inputKeystore, KeyStore jksKeystore) {
      // iterate over the vecs keystore aliases 
      // add to the jks keystore with aliases, certifciates and private key
      //
      try {
         System.out.println("JKS keystore processing aliases...");
         
         Enumeration<String> storeAliases = inputKeystore.aliases();

         while (storeAliases.hasMoreElements()) {
            String alias = storeAliases.nextElement();
            
            Certificate[] storedCerts = inputKeystore.getCertificateChain(alias);
            // The key is read with a null password. Any failure on any alias aborts the whole
            // copy.
            Key storedPrivateKey = inputKeystore.getKey(alias, null);

            // Each entry is protected with the store's own password, which is the value later
            // written to keystorePass.
            jksKeystore.setKeyEntry(alias, storedPrivateKey, PASSWORD.toCharArray(), storedCerts);

            if (storedCerts != null) {
               System.out.println(
                  String.format(
                     "JKS keystore alias = %s, certificate count = %d",
                     alias, storedCerts.length));
            }   
         }
         
         System.out.println("JKS keystore populated successfully.");
      }
      catch (Exception ex) {
         throw new RuntimeException(
            "Failed to copy certificate/key from vecs keystore to jks-based keystore.", ex);
      }
   }

   /**
    * Points the keystore settings of tomcat-server.xml to the new keystore file
    * 
    * @param destinationFile
    */
   private static void updateTomcatConfig(File destinationFile) {
      try {
         File tomcatConfigFile = new File(CONFIG_DIR, "tomcat-server.xml");

         String configContents = readTextFile(tomcatConfigFile);
         
         // The reluctant ".+?" stops at the first closing quote. Only the first occurrence is
         // replaced, and an empty or missing attribute is left unchanged. A UUID holds only hex
         // digits and hyphens, so it needs no escaping in the replacement string.
         configContents = configContents.replaceFirst(
            "keystorePass=\".+?\"",
            "keystorePass=\"" + PASSWORD + "\"");
         
         // Forward slashes keep backslashes out of the replaceFirst replacement string, where they
         // would be read as escapes.
         String destinationFilePath = destinationFile.getPath().replace("\\", "/");
         configContents = configContents.replaceFirst(
            "keystoreFile=\".+?\"", 
            "keystoreFile=\"" + destinationFilePath + "\"");
         
         // getBytes here and new String in readTextFile both use UTF-8, the encoding the file
         // declares.
         writeFile(configContents.getBytes(StandardCharsets.UTF_8), tomcatConfigFile);      

         System.out.println("Tomcat config file populated successfully.");         
      }
      catch (Exception ex) {
         throw new RuntimeException(
            "Error when updating the tomcat-server.xml file.", ex);
      }
   }
   
   /**
    * Helper to read text from a file on the OS file system
    * 
    * @param file
    * @return
    * @throws IOException
    */
   private static String readTextFile(File file) throws IOException {      
      byte[] data = readFile(file);
      String contents = new String(data, StandardCharsets.UTF_8);
      
      return contents;
   }
   
   /**
    * Helper to write bytes to a file on the OS File system
    * 
    * @param data
    * @param file
    * @throws IOException
    */
   private static void writeFile(byte[] data, File file) throws IOException {            
      FileOutputStream outputStream = new FileOutputStream(file.getPath(), false);
      
      try {
         outputStream.write(data);
      }
      finally {       
         outputStream.flush();
         outputStream.close();
      }      
   }
   
   /**
    * Helper to read bytes froma file on the OS File system
    * 
    * @param file
    * @return
    * @throws IOException
    */
   private static byte[] readFile(File file) throws IOException {       
      FileInputStream stream = new FileInputStream(file);
         
      try {
         long length = file.length();

         // Java arrays are indexed by int, so a larger file cannot be held in one array.
         if (length > Integer.MAX_VALUE) {
            // File is too large
            throw new IOException("File too big.");
         }

         // Create the byte array to hold the data
         byte[] bytes = new byte[(int) length];

         stream.read(bytes);

         return bytes;
      }
      finally {
         stream.close();
      }
   }
}
