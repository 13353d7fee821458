package com.vmware.vise.vim.commons.ssl;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcClient;

/**
 * Which server certificates the client's TLS settings trust.
 */
public class SslRulesTest {

   private static final char[] PASSWORD = "changeit".toCharArray();

   @Test
   public void aConfigurationWithoutThumbprintTrustsOnlyItsTrustStore() throws Exception {
      KeyStore trusted = keyStore("CN=trusted");
      HttpConfiguration config = new SharedHttpConfigPool(1, 1000)
            .getHttpConfig("https://localhost/sdk", certificates(trusted), (String) null);
      ThumbprintTrustManager tm =
            new ThumbprintTrustManager(config.getTrustStore(), config.getThumbprintVerifier());
      tm.checkServerTrusted(new X509Certificate[] { certificate(trusted) }, "RSA");
      try {
         tm.checkServerTrusted(new X509Certificate[] { certificate(keyStore("CN=other")) }, "RSA");
         fail("a certificate outside the trust store was trusted");
      } catch (CertificateException expected) {
      }
   }

   @Test
   public void anHttpsXmlRpcClientLeavesTheDefaultHostnameVerifier() {
      HostnameVerifier before = HttpsURLConnection.getDefaultHostnameVerifier();
      new XmlRpcClient("AA:BB:CC");
      assertSame(before, HttpsURLConnection.getDefaultHostnameVerifier());
   }

   @Test
   public void aContextOfTwoTrustStoresTrustsTheServersOfBoth() throws Exception {
      KeyStore a = keyStore("CN=a");
      KeyStore b = keyStore("CN=b");
      SSLContext context = new SSLBuilder().skipCrlValidation()
            .addTrustStore(certificates(a)).addTrustStore(certificates(b)).buildSSLContext();
      handshake(context, a);
      handshake(context, b);
   }

   /** A TLS handshake of the client context with a local server of the key. */
   private static void handshake(SSLContext client, KeyStore serverKey) throws Exception {
      SSLContext server = new SSLBuilder().keyStore(serverKey, PASSWORD).buildSSLContext();
      try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory()
            .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         listener.setSoTimeout(10000);
         Thread accept = new Thread(() -> {
            try (Socket s = listener.accept()) {
               ((SSLSocket) s).startHandshake();
            } catch (Exception ignored) {
            }
         });
         accept.start();
         try (SSLSocket s = (SSLSocket) client.getSocketFactory()
               .createSocket(listener.getInetAddress(), listener.getLocalPort())) {
            s.startHandshake();
         }
         accept.join();
      }
   }

   /** A key store with a new self-signed key pair of the name. */
   private static KeyStore keyStore(String name) throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair pair = generator.generateKeyPair();
      X500Name subject = new X500Name(name);
      X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                  new Date(System.currentTimeMillis() - 60000),
                  new Date(System.currentTimeMillis() + 3600000), subject, pair.getPublic())
                  .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null);
      store.setKeyEntry("key", pair.getPrivate(), PASSWORD, new X509Certificate[] { cert });
      return store;
   }

   private static X509Certificate certificate(KeyStore keyStore) throws Exception {
      return (X509Certificate) keyStore.getCertificate("key");
   }

   /** A trust store of the key store's certificate. */
   private static KeyStore certificates(KeyStore keyStore) throws Exception {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null);
      store.setCertificateEntry("cert", certificate(keyStore));
      return store;
   }
}
