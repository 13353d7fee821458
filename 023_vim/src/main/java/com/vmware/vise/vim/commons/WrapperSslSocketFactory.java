/*
 * Wraps another SSL socket factory so that every socket it creates is limited to a fixed list of
 * enabled protocols, while cipher suite queries pass straight through. Each createSocket overload
 * asks the underlying factory for the socket, then applies the protocol list before returning it,
 * so callers only ever get sockets that are already restricted.
 */
package com.vmware.vise.vim.commons;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A wrapper for an {@link SSLSocketFactory} that allows to set custom negotiated protocols
 * for the created {@link SSLSocket}s.
 */
public class WrapperSslSocketFactory extends SSLSocketFactory {

   private SSLSocketFactory _underlyingFactory;
   /**
    * Stored as given, not copied; the same array is applied to every socket this factory creates.
    */
   private String[] _enabledProtocols;

   /**
    * Creates a new wrapper for <code>factory</code>. It'll create
    * sockets that have enabled protocols specified by the <code>enabledProtocols</code>.
    */
   public WrapperSslSocketFactory(SSLSocketFactory factory, String[] enabledProtocols) {
      _enabledProtocols = enabledProtocols;
      _underlyingFactory = factory;
   }

   @Override
   public Socket createSocket() throws IOException {
      // The socket is still unconnected here, so the protocol list is already in place when it
      // later connects and handshakes.
      Socket socket = _underlyingFactory.createSocket();
      setEnabledProtocols(socket);
      return socket;
   }

   @Override
   public String[] getDefaultCipherSuites() {
      return _underlyingFactory.getDefaultCipherSuites();
   }

   @Override
   public String[] getSupportedCipherSuites() {
      return _underlyingFactory.getSupportedCipherSuites();
   }

   @Override
   public Socket createSocket(Socket s, String host, int port,
         boolean autoClose) throws IOException {
      // Layers SSL over the already connected socket s; setting protocols before returning keeps
      // them ahead of the first handshake.
      Socket socket = _underlyingFactory.createSocket(s, host, port, autoClose);
      setEnabledProtocols(socket);
      return socket;
   }

   @Override
   public Socket createSocket(String host, int port) throws IOException,
         UnknownHostException {
      Socket socket = _underlyingFactory.createSocket(host, port);
      setEnabledProtocols(socket);
      return socket;
   }

   @Override
   public Socket createSocket(InetAddress host, int port) throws IOException {
      Socket socket = _underlyingFactory.createSocket(host, port);
      setEnabledProtocols(socket);
      return socket;
   }

   @Override
   public Socket createSocket(String host, int port, InetAddress localHost,
         int localPort) throws IOException, UnknownHostException {
      Socket socket = _underlyingFactory
            .createSocket(host, port, localHost, localPort);
      setEnabledProtocols(socket);
      return socket;
   }

   @Override
   public Socket createSocket(InetAddress address, int port,
         InetAddress localAddress, int localPort) throws IOException {
      Socket socket = _underlyingFactory
            .createSocket(address, port, localAddress, localPort);
      setEnabledProtocols(socket);
      return socket;
   }

   private void setEnabledProtocols(Socket socket) {
      // Only SSLSocket has protocol settings, so any other socket type is returned unchanged;
      // SSLSocket rejects protocol names it does not support with IllegalArgumentException.
      if (socket instanceof SSLSocket) {
         ((SSLSocket) socket).setEnabledProtocols(_enabledProtocols);
      }
   }
}
