package com.vmware.vise.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HTTP clients' secure connections.
 */
public class HttpClientRulesTest {

   @Rule
   public TemporaryFolder _tmp = new TemporaryFolder();

   /** A certificate no trust store holds is refused. */
   @Test
   public void defaultSecureFactoryRefusesUntrustedCertificate() throws Exception {
      File store = new File(_tmp.getRoot(), "self.p12");
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-storetype", "PKCS12", "-storepass", "changeit", "-keystore",
            store.getPath(), "-alias", "self", "-keyalg", "RSA", "-dname", "CN=localhost")
            .redirectErrorStream(true).start();
      assertEquals(0, keytool.waitFor());
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(store)) {
         keys.load(in, "changeit".toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, "changeit".toCharArray());
      SSLContext serverContext = SSLContext.getInstance("TLS");
      serverContext.init(kmf.getKeyManagers(), null, null);
      try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
            .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         new Thread(() -> {
            try (SSLSocket accepted = (SSLSocket) server.accept()) {
               accepted.startHandshake();
            } catch (Exception ignored) {
               // the client refuses the handshake
            }
         }).start();
         try (SSLSocket socket = (SSLSocket) new NonValidatingSSLSocketFactory()
               .createSocket("localhost", server.getLocalPort())) {
            socket.startHandshake();
            fail("the self-signed certificate was accepted");
         } catch (SSLHandshakeException expected) {
            // refused
         }
      }
   }
}
