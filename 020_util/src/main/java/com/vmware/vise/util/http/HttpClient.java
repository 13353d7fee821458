package com.vmware.vise.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.Map;

/**
 * Basic http client that can be used by the application framework and clients
 * that require different client implementation.
 *
 */
public interface HttpClient {

    /**
     * Checks if a session has been initiated with a remote system.
     *
     * @return true if session has been created, false otherwise.
     */
    boolean isSessionInitiated();

    /**
     * Executes POST method and returns response as string.
     *
     * @param path URL of the path
     * @param params POST request parameters
     * @param headers POST request headers
     *
     * @return response as string
     */
    String executeMethod(String path, Map<String, String> params, Map<String, String> headers);


    /**
     * Executes POST method and returns response as byte array.
     *
     * @param path URL of the path
     * @param params POST request parameters
     * @param headers POST request headers
     *
     * @return response as byte array
     */
    byte[] executeMethodResponseAsBytes(String path, Map<String, String> params, Map<String, String> headers);


    /**
     * Executes POST method and returns response as stream.
     * Note that the caller must close the stream when done processing.
     *
     * @param path URL of the path
     * @param params POST request parameters
     * @param headers POST request headers
     *
     * @return response as input stream.
     *
     * @throws IOException
     */
    InputStream executeMethodResponseAsStream(String path, Map<String, String> params, Map<String, String> headers) throws IOException;


    /**
     * Returns the status code of the most recent call to executeMethod request.
     * If similar request is issued then the status code will be reset.
     *
     * @return server response status code or -1 if still not set or the connection
     * was not successful.
     */
    int getStatusCode();

    /**
     * Get the {@link SSLSocketFactory} or {@link ProtocolSocketFactory} used for http client
     * for SSL communication. If no factory is set then the default factory will be used.
     *
     * @return the output parameter will be type of {@link SSLSocketFactory} or {@link ProtocolSocketFactory}
     * depending on current implementation or <code>null</code> if no socket factory has
     * been set.
     */
    Object getSSLSocketFactory();

    /**
     * Set custom SSL socket factory {@link SSLSocketFactory} or {@link ProtocolSocketFactory} when working with SSL connections.
     *
     * @param sslSocketFactory
     */
    void setSSLSocketFactory(Object sslSocketFactory);

    /**
     * Get the hostname verifier that will be used for SSL connection. 
     * 
     * @return the hostname verifier, this will be of either type {@link HostnameVerifier} or <code>null</code>
     * if no hostname verifier has been set.
     */
	Object getHostnameVerifier();

	/**
	 * Set a hostname verifier to be associated with SSL connections.
	 * @param hostNameVerifier - hostname verifier type should be {@link HostnameVerifier}.
	 */
	void setHostnameVerifier(Object hostNameVerifier);

    /**
     * Executes POST method through the proxy and returns response as stream.
     *
     * @param path URL of the path
     * @param params POST request parameters
     * @param headers POST request headers
     * @param proxy the proxy to connect through; null for a direct connection
     *
     * @return response as stream
     */
    InputStream executeMethodResponseAsStream(String path, Map<String, String> params,
            Map<String, String> headers, Proxy proxy) throws IOException;

    /**
     * Sets how long to wait for data on a connection.
     *
     * @param timeout the timeout in milliseconds; 0 waits without limit
     */
    void setSocketReadTimeout(Integer timeout);

    /**
     * Sets how long to wait for a connection to be established.
     *
     * @param timeout the timeout in milliseconds; 0 waits without limit
     */
    void setSocketConnectionTimeout(Integer timeout);
}
