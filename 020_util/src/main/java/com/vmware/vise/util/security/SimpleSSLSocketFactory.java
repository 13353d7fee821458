/*
 * Adapts an SSLContext to HttpClient's SecureProtocolSocketFactory, so every socket HttpClient
 * opens comes from that context's socket factory. Each createSocket call asks the held context for
 * its factory afresh and delegates, except the variant with connection parameters, which binds and
 * connects the socket itself so the timeout applies.
 */
package com.vmware.vise.util.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HttpClient secure socket factory creating its sockets
 * from the given SSLContext.
 */
public class SimpleSSLSocketFactory implements SecureProtocolSocketFactory {

   // ///////////////////////////////////////
   // Construction
   // ///////////////////////////////////////

   public SimpleSSLSocketFactory( SSLContext context)
   {
      // The context is not checked here; a null one fails only at the first createSocket, with a
      // NullPointerException.
      this._context = context;
   }

   // ///////////////////////////////////////
   // Fields
   // ///////////////////////////////////////

   private SSLContext _context;

   // ////////////////////////////////////////
   // SecureProtocolSocketFactory Implementation
   // ////////////////////////////////////////

   @Override
   public Socket createSocket( String host, int port )
      throws IOException, UnknownHostException
   {
      return _context.getSocketFactory()
            .createSocket(host, port);
   }

   @Override
   public Socket createSocket( String host, int port, InetAddress clientHost,
         int clientPort) throws IOException, UnknownHostException
   {
      return _context.getSocketFactory().
            createSocket(host, port, clientHost, clientPort);
   }

   @Override
   public Socket createSocket( String host, int port, InetAddress clientHost,
         int clientPort, HttpConnectionParams params) throws IOException,
         UnknownHostException, ConnectTimeoutException
   {
      // An unconnected socket is made first so the local address can be bound and the connect
      // timeout applied before any connection exists.
      Socket socket = _context.getSocketFactory().createSocket();
      try {
         socket.bind(new InetSocketAddress(clientHost, clientPort));

         // The timeout is in milliseconds; zero waits without limit, as Socket.connect defines.
         socket.connect(
               new InetSocketAddress(host, port), params.getConnectionTimeout());
      } catch (IOException e) {
         // A failed bind or connect closes the half-built socket so it does not leak, and then the
         // first IOException is rethrown.
         try {
            socket.close();
         } catch (IOException ignored) {
            // the original exception is the one reported
         }
         throw e;
      }

      return socket;
   }

   @Override
   public Socket createSocket( Socket socket, String host, int port,
         boolean autoClose)
   throws IOException, UnknownHostException
   {
      // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
      // socket also closes the one beneath.
      return _context.getSocketFactory()
            .createSocket( socket, host, port, autoClose );
   }
}
