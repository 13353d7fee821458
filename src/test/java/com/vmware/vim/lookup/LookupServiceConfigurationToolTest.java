package com.vmware.vim.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vise.util.client.configuration.ConfigurationLocatorImpl;
import com.vmware.vise.util.client.configuration.ConfigurationServiceImpl;
import com.vmware.vise.util.feature.FeatureStateProvider;
import com.vmware.vise.util.common.Environment;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vise.vim.lookup.LookupServiceConnectionException;
import com.vmware.vise.vim.lookup.impl.LookupServiceImpl;
import com.vmware.vise.vim.lookup.impl.LookupServiceLocator;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.security.sso.impl.SsoLocatorImpl;
import com.vmware.vise.vim.services.VimServicesInitializer;

/**
 * The configuration tool (in its own JVM: it ends with System.exit) against the lookup-service
 * stand-in, which presents this machine's certificate of a temporary certificate store; then the
 * client finds the sign-in server's endpoints through the configured lookup service.
 */
public class LookupServiceConfigurationToolTest {

   private static final String LS_URL = "https://localhost/lookupservice/sdk";

   @Rule
   public TemporaryFolder _tmp = new TemporaryFolder();

   private File _stores;
   private File _config;
   private String _output;

   @Before
   public void machineCertificate() throws Exception {
      _stores = _tmp.newFolder("vecs");
      _config = new File(_tmp.newFolder("clientAppData"), "webclient.properties");
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-keystore", new File(_stores, "MACHINE_SSL_CERT.p12").getPath(),
            "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "machine-ssl",
            "-keyalg", "RSA", "-dname", "CN=localhost").redirectErrorStream(true).start();
      p.getInputStream().readAllBytes();
      assertEquals(0, p.waitFor());
   }

   @After
   public void clearProperties() {
      System.clearProperty("vecs.store.dir");
      System.clearProperty(Environment.CLIENT_APP_DATA_FOLDER_PROPERTY);
   }

   @Test
   public void saveStoresTheUrlAndTheServersThumbprintAndTheClientFindsSignIn() throws Exception {
      assertEquals(0, run(null, _config.getPath(), LS_URL, "save"));
      Properties saved = load();
      assertEquals(LS_URL, saved.getProperty("ls.url"));
      assertEquals(thumbprint(machine()), saved.getProperty("ls.thumbprint"));

      System.setProperty("vecs.store.dir", _stores.getPath());
      System.setProperty(Environment.CLIENT_APP_DATA_FOLDER_PROPERTY, _config.getParent());
      Files.write(_config.toPath(), "afd.disabled=true\n".getBytes(StandardCharsets.UTF_8),
            java.nio.file.StandardOpenOption.APPEND);
      new VimServicesInitializer();
      FeatureStateProvider noFeatures = () -> Collections.emptyMap();
      LookupServiceLocator locator = new LookupServiceLocator(
            new ConfigurationServiceImpl(new ConfigurationLocatorImpl(false), noFeatures),
            new KeystoreService() {
               public KeyStore getKeyStore() {
                  return null;
               }

               public String getKeyStorePassword() {
                  return null;
               }

               public X509Certificate[] getSslTrustCertificates() {
                  return new X509Certificate[0];
               }
            });
      SsoServerInfo sso = new SsoLocatorImpl(
            new LookupServiceImpl(locator, LookupServiceImpl.getLegacyHttpConfigPool())).getSsoServerInfo();
      assertEquals("https://localhost/sso-adminserver/sdk/vsphere.local", sso.getAdminAppUrl());
      assertEquals("https://localhost/sts/STSService/vsphere.local", sso.getStsUrl());
      assertEquals(machine(), sso.getSslCertificate());
   }

   @Test
   public void wrongThumbprintIsRefusedAndAnAbsentServiceFails() throws Exception {
      assertEquals(0, run("r\n", _config.getPath(), LS_URL, "AA:BB:CC"));
      assertTrue(_output, _output.contains("Its thumbprint is " + thumbprint(machine())));
      assertTrue(_output, _output.contains("was rejected; nothing was saved."));
      assertFalse(_config.exists());

      assertEquals(1, run(null, _config.getPath(), "https://nothing.invalid/lookupservice/sdk"));
      assertTrue(_output, _output.contains("LookupServiceConnectionException: Cannot connect to the Lookup Service."));
      assertFalse(_config.exists());
   }

   @Test
   public void aServiceThatCannotBeReachedGivesItsHttpConfigurationBack() throws Exception {
      new VimServicesInitializer();
      final SharedHttpConfigPool pool = SharedHttpConfigPool.builder().build();
      final List<String> taken = new ArrayList<String>();
      HttpConfigurationProvider provider = new HttpConfigurationProvider() {
         public HttpConfiguration getHttpConfig(String identifier, KeyStore keyStore,
               String thumbprint) {
            taken.add(identifier);
            return pool.getHttpConfig(identifier, keyStore, thumbprint);
         }

         public void releaseHttpConfig(String identifier) {
            taken.remove(identifier);
            pool.releaseHttpConfig(identifier);
         }
      };
      try {
         LookupServiceImpl.createLookupService(
               new URI("https://nothing.invalid/lookupservice/sdk"), null, provider);
         fail();
      } catch (LookupServiceConnectionException expected) {
      }
      assertEquals(Collections.emptyList(), taken);
   }

   private int run(String input, String... args) throws Exception {
      List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"),
            "-Dvecs.store.dir=" + _stores.getPath(),
            LookupServiceConfigurationTool.class.getName()));
      cmd.addAll(Arrays.asList(args));
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      if (input != null) {
         p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
      }
      p.getOutputStream().close();
      _output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      return p.waitFor();
   }

   private Properties load() throws Exception {
      Properties props = new Properties();
      try (InputStream in = new FileInputStream(_config)) {
         props.load(in);
      }
      return props;
   }

   private Certificate machine() throws Exception {
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(new File(_stores, "MACHINE_SSL_CERT.p12"))) {
         store.load(in, "changeit".toCharArray());
      }
      return store.getCertificate("machine-ssl");
   }

   private static String thumbprint(Certificate cert) throws Exception {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
         sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xff));
      }
      return sb.toString();
   }
}
