package com.vmware.psc.lsconfigurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool in its own JVM (it ends with System.exit) against the lookup-service stand-in's
 * registrations file.
 */
public class LsConfiguratorTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private File registrations;
   private String output;

   @Before
   public void writeRegistrations() throws Exception {
      registrations = tmp.newFile("registrations.properties");
      Files.write(registrations.toPath(),
            "psc_myhost=psc-client-plugin https://myhost/psc/psc-remote-plugin.xml\nother_node=other\n"
                  .getBytes(StandardCharsets.UTF_8));
   }

   @Test
   public void replacesOnlyTheHostsRegistration() throws Exception {
      String cert = new File(getClass().getResource("/lsconfigurator/myhost.pem").toURI()).getPath();
      assertEquals(0, run("--cert-path", cert, "--host-name", "myhost", "--http-port", "8443"));
      Properties registrations = load();
      assertEquals("other", registrations.getProperty("other_node"));
      assertTrue(registrations.getProperty("psc_myhost"), registrations.getProperty("psc_myhost")
            .startsWith("psc-vsphere-client-plugin https://myhost:8443/psc/psc-remote-plugin.xml MII"));
   }

   @Test
   public void missingCertificateReportsAndDeletesNothing() throws Exception {
      assertEquals(0, run("--cert-path", new File(tmp.getRoot(), "none.pem").getPath(), "--host-name", "myhost"));
      assertTrue(output, output.contains("Failed to clean up the existing psc-remote-extension endpoint"));
      assertEquals(2, load().size());
   }

   @Test
   public void missingHostNameStops() throws Exception {
      String cert = new File(getClass().getResource("/lsconfigurator/myhost.pem").toURI()).getPath();
      assertEquals(1, run("--cert-path", cert));
      assertTrue(output, output.contains("Invalid host name"));
      assertEquals(2, load().size());
   }

   @Test
   public void unknownOptionStops() throws Exception {
      assertEquals(1, run("--port", "8080"));
      assertTrue(output, output.contains("unrecognized argument - --port"));
   }

   private int run(String... args) throws Exception {
      List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"),
            "-Dlookup.registrations.file=" + registrations.getPath(),
            LsConfigurator.class.getName()));
      cmd.addAll(Arrays.asList(args));
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      return p.waitFor();
   }

   private Properties load() throws Exception {
      Properties props = new Properties();
      InputStream in = new FileInputStream(registrations);
      try {
         props.load(in);
      } finally {
         in.close();
      }
      return props;
   }
}
