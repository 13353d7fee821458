package com.vmware.vise.launcher.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs TomcatLauncher as the start command does (its own JVM, the VKS provider registered by
 * stubs/vecs.security) with Tomcat's "configtest", over a copy of server/conf/server.xml.
 */
public class TomcatLauncherTest {

   @Rule
   public TemporaryFolder _tmp = new TemporaryFolder();

   private File _stores;
   private File _base;
   private File _cfg;
   private File _serverXml;

   @Before
   public void setUp() throws Exception {
      _stores = _tmp.newFolder("vecs");
      _base = _tmp.newFolder("server");
      _cfg = _tmp.newFolder("cfg");
      new File(_cfg, "vsphere-ui").mkdirs();
      new File(_base, "conf").mkdirs();
      new File(_base, "work/Catalina").mkdirs();
      String xml = new String(Files.readAllBytes(new File("server/conf/server.xml").toPath()),
            StandardCharsets.UTF_8).replaceAll("port=\"9\\d{3}\"", "port=\"0\"");
      _serverXml = new File(_base, "conf/server.xml");
      Files.write(_serverXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
   }

   @Test
   public void copiesTheMachineCertificateAndPointsServerXmlAtIt() throws Exception {
      run(Arrays.asList(keytool(), "-genkeypair", "-keystore",
            new File(_stores, "MACHINE_SSL_CERT.p12").getPath(), "-storetype", "PKCS12",
            "-storepass", "changeit", "-alias", "machine-ssl", "-keyalg", "RSA",
            "-dname", "CN=localhost"), null);

      String out = run(launcher(), null);
      assertFalse(out, out.contains("SEVERE"));
      String password = attribute("certificateKeystorePassword");
      File keystore = new File(_cfg, "vsphere-ui/keystore.jks");
      assertEquals(keystore.getPath(), attribute("certificateKeystoreFile"));
      assertFalse(new File(_base, "work/Catalina").exists());

      KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
      try (InputStream in = new FileInputStream(keystore)) {
         jks.load(in, password.toCharArray());
      }
      KeyStore machine = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(new File(_stores, "MACHINE_SSL_CERT.p12"))) {
         machine.load(in, "changeit".toCharArray());
      }
      assertEquals(machine.getCertificate("machine-ssl"), jks.getCertificate("machine-ssl"));
      assertEquals(machine.getKey("machine-ssl", "changeit".toCharArray()),
            jks.getKey("machine-ssl", password.toCharArray()));

      run(launcher(), null);
      assertNotEquals(password, attribute("certificateKeystorePassword"));
   }

   @Test
   public void refusesToStartWithoutTheMachineStore() throws Exception {
      byte[] before = Files.readAllBytes(_serverXml.toPath());
      String out = run(launcher(), "Failed to load Vecs machine store");
      assertTrue(out, out.contains("No such store: MACHINE_SSL_CERT"));
      assertTrue(Arrays.equals(before, Files.readAllBytes(_serverXml.toPath())));
   }

   private List<String> launcher() {
      String java = System.getProperty("java.home") + "/bin/java";
      return Arrays.asList(java,
            "-Djava.security.properties=" + new File("stubs/vecs.security").getAbsolutePath(),
            "-Dvecs.store.dir=" + _stores, "-Dcatalina.base=" + _base,
            "-Dcatalina.home=" + _base, "-cp", System.getProperty("java.class.path"),
            TomcatLauncher.class.getName(), "configtest");
   }

   private static String keytool() {
      return System.getProperty("java.home") + "/bin/keytool";
   }

   /** Runs a command; it must succeed, or fail with the given message in its output. */
   private String run(List<String> command, String failure) throws Exception {
      ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
      pb.environment().put("VMWARE_CFG_DIR", _cfg.getPath());
      Process p = pb.start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      int rc = p.waitFor();
      if (failure == null) {
         assertEquals(out, 0, rc);
      } else {
         assertNotEquals(out, 0, rc);
         assertTrue(out, out.contains(failure));
      }
      return out;
   }

   private String attribute(String name) throws Exception {
      String xml = new String(Files.readAllBytes(_serverXml.toPath()), StandardCharsets.UTF_8);
      Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
      assertTrue(m.find());
      return m.group(1);
   }
}
