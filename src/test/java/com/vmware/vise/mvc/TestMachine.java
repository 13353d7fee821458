package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.rules.TemporaryFolder;

/**
 * The machine of the /ui tests that log in: its certificate (in the certificate-store stand-in),
 * which the lookup service presents, trusted by the client's key store (webclient.properties).
 */
final class TestMachine {

   private TestMachine() {
   }

   /** Sets vecs.store.dir and clientAppDataFolder; settings are more lines of webclient.properties. */
   static void trustMachineCertificate(TemporaryFolder base, String settings) throws Exception {
      File stores = base.newFolder("vecs");
      String machine = new File(stores, "MACHINE_SSL_CERT.p12").getPath();
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-storetype", "PKCS12", "-storepass", "changeit", "-keystore", machine,
            "-alias", "machine-ssl", "-keyalg", "RSA", "-dname", "CN=localhost")
            .redirectErrorStream(true).start();
      assertEquals(0, keytool.waitFor());
      File appData = base.newFolder("clientAppData");
      try (Writer out = new FileWriter(new File(appData, "webclient.properties"))) {
         out.write("keystore.jks.path=" + machine + "\nkeystore.jks.password=changeit\n" + settings);
      }
      System.setProperty("vecs.store.dir", stores.getPath());
      System.setProperty("clientAppDataFolder", appData.getPath());
   }
}
