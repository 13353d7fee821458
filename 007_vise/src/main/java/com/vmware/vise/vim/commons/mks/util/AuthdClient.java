/*
 * Opens a TCP connection to an authd server, logs in with a ticket and layers TLS on the same
 * socket twice, returning the second TLS layer. connect() drives a fixed script. It reads five
 * server lines in order, and processAnswer checks each code and sends the next command. wrapSocket
 * moves _in and _out onto each new TLS layer. Server certificates are accepted either when their
 * SHA-1 thumbprint matches or, when no thumbprint is given, through the JVM default trust store,
 * and the hostname check changes to match. The socket layers, streams, random token and login
 * progress are instance fields shared by connect, processAnswer, wrapSocket and disconnect.
 */
package com.vmware.vise.vim.commons.mks.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * This class controls the communication to authd.
 */
public class AuthdClient {
   private String _host;
   private int _port;
   /**
    * Random token made by generateThumbprint on each connect. It is sent in the THUMBPRINT command
    * and again as raw text over the second TLS layer.
    */
   private String _rand;
   private Socket _socket;
   private PrintWriter _out;
   private BufferedReader _in;
   private String _cfgFile;
   private String _thumbprint;
   /**
    * False until the CONNECT command is sent. It lets processAnswer tell the first VMAD_OK reply,
    * which sends CONNECT, from the second, which starts the second TLS layer.
    */
   private boolean _connected = false;
   /**
    * Login ticket, sent with both USER and PASS and set to null once VMAD_LOGINOK arrives.
    */
   private String _ticket;
   /**
    * First TLS layer, created on the welcome reply. _sslSocket2 is the second layer, created on
    * the second OK reply and returned by connect.
    */
   private Socket _sslSocket;
   private Socket _sslSocket2;

   /**
    * Static, so every new AuthdClient replaces it. Each instance connects through its own
    * _socketFactory.
    */
   static SSLSocketFactory socketFactory;
   private SSLSocketFactory _socketFactory;

   private static final Log _logger = LogFactory.getLog(AuthdClient.class);
   /**
    * Number of random bytes in the token; 12 bytes Base64-encode to 16 characters with no padding.
    */
   private static final int THUMBPRINT_LENGTH = 12;

   /**
    * Starts authd client.
    * @param host
    * @param port
    * @param cfgFile
    * @param ticket
    * @param thumbprint
    * @throws Exception
    */
   public AuthdClient(String host,
                      int port,
                      String cfgFile,
                      String ticket,
                      String thumbprint) throws Exception {
      // The trust manager is an inner class, so it reads _thumbprint from this instance at
      // handshake time, after the constructor has set the field.
      TrustManager[] tms = new TrustManager[] {new ThumbprintTrustManager()};
      try {
         SSLContext ctx = SSLContext.getInstance("SSL");
         ctx.init(null, tms, new SecureRandom());
         _socketFactory = new SSLSocketFactory(ctx);
         // With a thumbprint, SimpleVerifier only checks that the host resolves to the peer's IP
         // address. Without one, the library's browser-compatible check against the certificate
         // names is used.
         _socketFactory.setHostnameVerifier(thumbprint == null
               ? SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER : new SimpleVerifier());
         socketFactory = _socketFactory;
      } catch (Exception e) {
         // Any failure in the context setup is rethrown before any field or the line.separator
         // property is set.
         throw new AuthdException(
                 "Could not initialize the SSL context. " + e.getMessage());
      }
      // This property is JVM-wide, so every piece of code in the process that reads it afterwards
      // sees CRLF, not only this client's println calls.
      System.setProperty("line.separator", "\r\n");
      _host = host;
      _port = port;
      _cfgFile = cfgFile;
      _ticket = ticket;
      _thumbprint = thumbprint;

      _logger.debug("Starting Authd client.");
   }

   /**
    * Each line must carry a given code, and processAnswer sends a reply. 220 triggers TLS and
    * USER, 331 triggers PASS, 230 triggers THUMBPRINT, the first 200 triggers CONNECT and the
    * second 200 triggers the second TLS layer. Any other code, a closed stream or an unparsable
    * line ends the method with an exception, and the sockets opened so far stay open until
    * disconnect is called.
    */
   public Socket connect() throws Exception {
      _socket = new Socket(_host, _port);
      _out = new PrintWriter(_socket.getOutputStream(), true);
      _in = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
      // A fresh token is made before the first line is read, because the 230 reply sends it.
      _rand = generateThumbprint();

      String line;
      line = _in.readLine();
      processAnswer(line, Authd.VMAD_WELCOME);
      line = _in.readLine();
      processAnswer(line, Authd.VMAD_NEEDPASSWD);
      line = _in.readLine();
      processAnswer(line, Authd.VMAD_LOGINOK);
      line = _in.readLine();
      processAnswer(line, Authd.VMAD_OK);
      line = _in.readLine();
      processAnswer(line, Authd.VMAD_OK);

      // The token goes out over the second TLS layer, because wrapSocket replaced _out on the last
      // 200 reply. write adds no line ending, and autoflush only acts on println, so the explicit
      // flush is needed.
      _out.write(_rand);
      _out.flush();

      return _sslSocket2;
   }

   /**
    * Closes the streams first, then the TLS layers from newest to oldest, then the raw socket.
    * Each reference is nulled, so a repeated call, or a call after a partial connect, closes only
    * what exists.
    */
   public void disconnect() throws IOException {
      if (_in != null) {
         _in.close();
         _in = null;
      }
      if (_out != null) {
         _out.close();
         _out = null;
      }
      if (_sslSocket2 != null) {
         _sslSocket2.close();
         _sslSocket2 = null;
      }
      if (_sslSocket != null) {
         _sslSocket.close();
         _sslSocket = null;
      }
      if (_socket != null) {
         _socket.close();
         _socket = null;
      }
      _logger.info("Authd connection closed.");
   }

   private String generateThumbprint() {
      SecureRandom sr;
      try {
         sr = SecureRandom.getInstance("SHA1PRNG");
      } catch (NoSuchAlgorithmException e) {
         throw new AuthdException("Unexpected error has occurred.", e);
      }
      byte [] buf = new byte[THUMBPRINT_LENGTH];
      // Fill with printable characters starting at '0'.
      for (int i = 0; i < buf.length; i++) {
         // Each byte is 48 plus a value from 0 to 73, so from 48 to 121, the characters '0'
         // through 'y'.
         buf[i] = (byte) (48 + sr.nextInt(74));
      }
      return new String(Base64.encodeBase64(buf));
   }

   /**
    * Compares the leading number of a server line with the expected code, then sends the follow-up
    * command for that code. For a line starting "331 ", the first token is 331; it matches
    * VMAD_NEEDPASSWD and triggers PASS with the ticket.
    */
   private void processAnswer(String line, int code) throws Exception {
      if (line == null) {
         throw new AuthdException("Empty Authd answer");
      }
      StringTokenizer st = new StringTokenizer(line, " ");
      // An empty line has no token, and a non-numeric first word fails to parse. Both cases throw
      // unchecked exceptions that are not AuthdException.
      int returnCode = Integer.parseInt(st.nextToken());
      if (returnCode != code) {
         // For codes of 500 and above, which include the 6xx range, the exception message is the
         // server line itself. Lower mismatches give a generic message.
         if (returnCode >= Authd.VMAD_T_FAIL) {
            throw new AuthdException(line);
         }
         throw new AuthdException("Unexpected Authd answer");
      }

      switch (returnCode) {
         case Authd.VMAD_WELCOME:
            // The welcome line is read as plain text. Every later line arrives over TLS, because
            // wrapSocket replaces _in and _out here.
            wrapSocket();
            reply(Authd.VMAUTHD_USER_COMMAND + _ticket);
            break;
         case Authd.VMAD_LOGINOK:
            // Do not need the ticket anymore.
            _ticket = null;
            _logger.debug("authd login with ticket accepted.");

            reply(Authd.VMAUTHD_THUMBPRINT_COMMAND + _rand);
            break;
         case Authd.VMAD_NEEDPASSWD:
            reply(Authd.VMAUTHD_PLAINTEXT_PASSWD_COMMAND + _ticket);
            break;
         case Authd.VMAD_OK:
            if (!_connected) {
               reply(Authd.VMAUTHD_CONNECT_COMMAND + _cfgFile + " mks");
               _connected = true;
            } else {
               wrapSocket();
            }
            break;
         default:
            break;
      }
   }

   /**
    * Layers TLS on top of the raw socket, not on the first TLS layer, and makes it the current
    * channel. The first call fills _sslSocket and any later call fills _sslSocket2. Failures
    * become AuthdException with the cause kept.
    */
   private void wrapSocket() {
      try {
         // autoClose is false, so closing a TLS layer leaves _socket open. That is why disconnect
         // closes each layer separately. The host passed is the configured host.
         Socket s = _socketFactory.createSocket(_socket,
               _host,
               _socket.getPort(), false);
         s.setKeepAlive(true);
         if (_sslSocket == null) {
            _sslSocket = s;
         } else {
            _sslSocket2 = s;
         }
         // From here on, reply() and connect() read and write through the newest layer.
         _out = new PrintWriter(s.getOutputStream(), true);
         _in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      } catch (Exception e) {
         throw new AuthdException("Unexpected", e);
      }
   }

   private void reply(String text) {
      _logger.debug("< " + text);
      // println adds the line separator and, with autoflush on, sends the command at once.
      _out.println(text);
   }

   private class ThumbprintTrustManager implements X509TrustManager {
      /**
       * No accepted issuers are listed; trust is decided in checkServerTrusted.
       */
      public X509Certificate[] getAcceptedIssuers() {
         return null;
      }

      public void checkClientTrusted(X509Certificate[] chain, String authType) {
         throw new RuntimeException("Not implemented.");
      }

      /**
       * With no thumbprint, the chain is checked against the JVM default trust store. Otherwise
       * only the first (leaf) certificate in the chain is accepted, if its SHA-1 hex matches.
       */
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
         if (_thumbprint == null) {
            _logger.warn("No thumbprint checking is performed.");
            try {
               defaultTrustManager().checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
               throw new AuthdException("Cannot trust given server certificate", e);
            }
            return;
         }
         String normalizedThumbprint = normalize(_thumbprint);
         boolean certMatched = false;
         // Certificate text is gathered only when debug logging is on, for the failure log line.
         StringBuffer sb = new StringBuffer("");
         for (X509Certificate cert : chain) {
            if (_logger.isDebugEnabled()) {
               sb.append(cert.toString());
            }
            // Extract SHA-1 fingerprint
            String encoded = getThumbPrint(cert);
            // Compare the result
            if (normalizedThumbprint.equals(encoded)) {
               certMatched = true;
            }
            break;
         }
         // An empty chain skips the loop, leaves certMatched false and is rejected here.
         if (!certMatched) {
            _logger.debug("Cannot trust given server certificate: " + sb);
            throw new AuthdException("Cannot trust given server certificate");
         }
      }

      private String normalize(String thumbprint) {
         // Makes a colon-separated, mixed-case thumbprint comparable with the hexify output, e.g.
         // "AB:CD" becomes "abcd".
         return thumbprint.replaceAll(":", "").toLowerCase();
      }

      private X509TrustManager defaultTrustManager() {
         try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                  TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM default trust store. The first X509
            // manager found is returned.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
               if (tm instanceof X509TrustManager) {
                  return (X509TrustManager) tm;
               }
            }
         } catch (GeneralSecurityException e) {
            throw new AuthdException("Unexpected", e);
         }
         throw new AuthdException("No default trust manager available.");
      }
   }

   /**
    * Extracts thumbprint (SHA-1 fingerprint) from
    * the given certificate.
    * @param cert
    * @return
    */
   public static String getThumbPrint(X509Certificate cert) {
      try {
         // Hashes the DER encoding of the whole certificate, which gives 20 bytes and so 40
         // lowercase hex characters with no separators.
         MessageDigest md = MessageDigest.getInstance("SHA-1");
         byte[] der = cert.getEncoded();
         md.update(der);
         byte[] digest = md.digest();
         String encoded = hexify(digest);
         return encoded;
      } catch (CertificateEncodingException e) {
         throw new AuthdException("Unexpected", e);
      } catch (NoSuchAlgorithmException e) {
         throw new AuthdException("Unexpected", e);
      }
   }

   public static String hexify(byte bytes[]) {
      char[] hexDigits = {
         '0', '1', '2', '3', '4', '5', '6', '7',
         '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
      };
      // Each byte becomes two lowercase hex digits, high nibble first. For byte 0xAB (-85),
      // masking with 0xf0 before the shift drops the sign bits and gives index 10, 'a'; the low
      // mask gives 11, 'b'.
      StringBuffer buf = new StringBuffer(bytes.length * 2);
      for (int i = 0; i < bytes.length; ++i) {
         buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
         buf.append(hexDigits[bytes[i] & 0x0f]);
      }
      return buf.toString();
   }

   /**
    * Host check used when a thumbprint is given. Only the SSLSocket overload has a body, and the
    * other overloads throw.
    */
   private static class SimpleVerifier implements X509HostnameVerifier {
      @Override
      public boolean verify(String host, SSLSession session) {
         throw new RuntimeException("Not implemented.");
      }

      @Override
      public void verify(String host, SSLSocket ssl) throws IOException {
         // Just verifies that given hostname is an 'alias' for server's
         // IP-address.
         String serverIP = ssl.getInetAddress().getHostAddress();
         boolean verified = false;
         for (InetAddress a : InetAddress.getAllByName(host)) {
            if (a.getHostAddress().equals(serverIP)) {
               verified = true;
               break;
            }
         }
         if (!verified) {
            throw new AuthdException("Cannot verify hostname.");
         }
      }

      @Override
      public void verify(String host, X509Certificate cert)
            throws SSLException {
         throw new RuntimeException("Not implemented.");
      }

      @Override
      public void verify(String host, String[] cns, String[] subjectAlts)
            throws SSLException {
         throw new RuntimeException("Not implemented.");
      }
   }
}
