package com.vmware.vise.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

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

   /** A client's own factory serves its https requests and no other client's. */
   @Test
   public void customFactoryStaysWithItsClient() throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
         byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
      // Plain sockets stand in for a custom secure factory, against a plain HTTP server.
      ProtocolSocketFactory plain = new PlainSocketFactory();
      try {
         CommonsHttpClient client = new CommonsHttpClient();
         client.setSSLSocketFactory(plain);
         String url = "https://localhost:" + server.getAddress().getPort() + "/";
         assertEquals("ok", client.executeMethod(url, null, null));
         assertNotSame(plain, Protocol.getProtocol("https").getSocketFactory());
      } finally {
         server.stop(0);
         Protocol.unregisterProtocol("https");
      }
   }

   private static class PlainSocketFactory implements ProtocolSocketFactory {
      @Override
      public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) {
         throw new UnsupportedOperationException();
      }

      @Override
      public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws java.io.IOException {
         return new Socket(host, port, localAddress, localPort);
      }

      @Override
      public Socket createSocket(String host, int port) {
         throw new UnsupportedOperationException();
      }
   }
}
