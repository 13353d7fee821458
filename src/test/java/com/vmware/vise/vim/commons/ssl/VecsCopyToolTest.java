package com.vmware.vise.vim.commons.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vmware.provider.VecsProvider;

/**
 * Lists the stores TRUSTED_ROOTS and vsphere-webclient of the certificate store stand-in, as
 * made by keytool the way bin/server provisions them.
 */
public class VecsCopyToolTest {

   @Rule
   public TemporaryFolder _tmp = new TemporaryFolder();

   private final PrintStream _stdout = System.out;
   private final ByteArrayOutputStream _out = new ByteArrayOutputStream();

   @Before
   public void setUp() {
      Security.addProvider(new VecsProvider());
      System.setOut(new PrintStream(_out, true));
   }

   @After
   public void tearDown() {
      System.setOut(_stdout);
      System.clearProperty("vecs.store.dir");
      Security.removeProvider("VECS");
   }

   @Test
   public void listsTrustedRootsAndSolutionUserKey() throws Exception {
      File stores = _tmp.getRoot();
      File machine = new File(stores, "machine.p12");
      keytool("-genkeypair", "-keystore", machine.getPath(), "-alias", "machine-ssl",
            "-keyalg", "RSA", "-dname", "CN=localhost");
      File pem = new File(stores, "machine.pem");
      keytool("-exportcert", "-rfc", "-keystore", machine.getPath(), "-alias", "machine-ssl",
            "-file", pem.getPath());
      keytool("-importcert", "-noprompt", "-keystore",
            new File(stores, "TRUSTED_ROOTS.p12").getPath(), "-alias", "machine-root",
            "-file", pem.getPath());
      keytool("-genkeypair", "-keystore", new File(stores, "vsphere-webclient.p12").getPath(),
            "-alias", "vsphere-webclient", "-keyalg", "RSA", "-dname", "CN=vsphere-webclient");
      System.setProperty("vecs.store.dir", stores.getPath());

      VecsCopyTool.main(new String[0]);

      String out = new String(_out.toByteArray(), StandardCharsets.UTF_8);
      assertTrue(out, out.contains("0. machine-root"));
      assertTrue(out, out.contains("Trusted certificate of type X.509"));
      assertTrue(out, out.contains("Listed 1 certificates and 0 private keys out of 1 entries"));
      assertTrue(out, out.contains("0. vsphere-webclient"));
      assertTrue(out, out.contains(
            "Private key for alias vsphere-webclient has algorithm RSA and format PKCS#8"));
      assertTrue(out, out.contains("Listed 0 certificates and 1 private keys out of 1 entries"));
      assertTrue(out, out.endsWith("Done." + System.lineSeparator()));
   }

   private static void keytool(String... args) throws Exception {
      String[] command = new String[args.length + 5];
      command[0] = System.getProperty("java.home") + "/bin/keytool";
      System.arraycopy(args, 0, command, 1, args.length);
      System.arraycopy(new String[] { "-storetype", "PKCS12", "-storepass", "changeit" }, 0,
            command, args.length + 1, 4);
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(out, 0, p.waitFor());
   }
}
