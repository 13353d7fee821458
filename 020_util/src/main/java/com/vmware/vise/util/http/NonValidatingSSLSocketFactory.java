package com.vmware.vise.util.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class NonValidatingSSLSocketFactory implements ProtocolSocketFactory {
    
    private SSLContext _sslcontext;
    
    public NonValidatingSSLSocketFactory() {
        super();
        try {
            _sslcontext = SSLContext.getInstance("SSL");
            TrustManager[] tms = new TrustManager[] {new NoOpTrustManager()};
            _sslcontext.init(null, tms, null);
        } catch (Exception ex) {
             ex.printStackTrace();
        }
    }
    
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException, UnknownHostException {
        return _sslcontext.getSocketFactory().createSocket(socket, host,
                port, autoClose);
    }

    public Socket createSocket(String host, int port, InetAddress clientHost,
            int clientPort) throws IOException, UnknownHostException {
        return _sslcontext.getSocketFactory().createSocket(host, port,
                clientHost, clientPort);
    }

    public Socket createSocket(String host, int port, InetAddress clientHost,
            int clientPort, HttpConnectionParams params) throws IOException,
            UnknownHostException, ConnectTimeoutException {
        return _sslcontext.getSocketFactory().createSocket(host, port,
                clientHost, clientPort);
    }

    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        return _sslcontext.getSocketFactory().createSocket(host, port);
    }
}
