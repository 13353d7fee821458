/*
 * Creates TLS sockets for Commons HttpClient from one SSLContext initialized with the default key
 * and trust managers. Each of the four createSocket overloads passes its new socket through
 * verifyHost before returning it, so every socket from this factory has HTTPS endpoint
 * identification turned on.
 */
package com.vmware.vise.util.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class NonValidatingSSLSocketFactory implements ProtocolSocketFactory {
    
    private SSLContext _sslcontext;
    
    public NonValidatingSSLSocketFactory() {
        super();
        try {
            _sslcontext = SSLContext.getInstance("SSL");
            // The default trust managers check the server chain against the configured trust store.
            _sslcontext.init(null, null, null);
        } catch (Exception ex) {
             ex.printStackTrace();
        }
    }
    
    /**
     * Layers TLS over an already connected socket, such as a proxy tunnel; with autoClose set,
     * closing the TLS socket also closes the underlying one.
     */
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException, UnknownHostException {
        return verifyHost(_sslcontext.getSocketFactory().createSocket(socket, host,
                port, autoClose));
    }

    public Socket createSocket(String host, int port, InetAddress clientHost,
            int clientPort) throws IOException, UnknownHostException {
        return verifyHost(_sslcontext.getSocketFactory().createSocket(host, port,
                clientHost, clientPort));
    }

    /**
     * The params argument is not read; the socket is built as in the overload without it.
     */
    public Socket createSocket(String host, int port, InetAddress clientHost,
            int clientPort, HttpConnectionParams params) throws IOException,
            UnknownHostException, ConnectTimeoutException {
        return verifyHost(_sslcontext.getSocketFactory().createSocket(host, port,
                clientHost, clientPort));
    }

    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        return verifyHost(_sslcontext.getSocketFactory().createSocket(host, port));
    }

    /**
     * This takes effect because these sockets have not handshaken yet; the parameters apply at the
     * handshake, which starts on first I/O.
     */
    private Socket verifyHost(Socket socket) {
        // The handshake also checks that the certificate names the host connected to.
        SSLParameters sslParams = ((SSLSocket) socket).getSSLParameters();
        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) socket).setSSLParameters(sslParams);
        return socket;
    }
}
