package com.vmware.vise.vim.commons.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wrapper SslSocketFactory that restricts the created sockets to the given
 * protocol versions.
 *
 */
public class WrapperSslSocketFactory extends SSLSocketFactory {

   private SSLSocketFactory _underlyingFactory;
   private String[] _enabledProtocols;

   public WrapperSslSocketFactory(SSLSocketFactory underlyingFactory, String[] supportedProtocolVersions) {
     _enabledProtocols = supportedProtocolVersions;
      _underlyingFactory = underlyingFactory;
   }

   @Override
   public Socket createSocket() throws IOException {
      Socket sock = _underlyingFactory.createSocket();
      setEnabledProtocols(sock);
      return sock;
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
   public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
     Socket sock = _underlyingFactory.createSocket(s, host, port, autoClose);
     setEnabledProtocols(sock);
      return sock;
   }

   @Override
   public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
      Socket sock = _underlyingFactory.createSocket(host, port);
      setEnabledProtocols(sock);
      return sock;
   }

   @Override
   public Socket createSocket(InetAddress address, int port) throws IOException {
      Socket sock = _underlyingFactory.createSocket(address, port);
      setEnabledProtocols(sock);
      return sock;
   }

   @Override
   public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
         UnknownHostException {
      Socket sock = _underlyingFactory.createSocket(host, port, localHost, localPort);
      setEnabledProtocols(sock);
      return sock;
   }

   @Override
   public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      Socket sock = _underlyingFactory.createSocket(address, port, localAddress, localPort);
      setEnabledProtocols(sock);
      return sock;
   }

   private void setEnabledProtocols(Socket sock) {
      if (sock instanceof SSLSocket) {
         SSLSocket sslSocket = (SSLSocket) sock;
         sslSocket.setEnabledProtocols(_enabledProtocols);
      }
   }

}
