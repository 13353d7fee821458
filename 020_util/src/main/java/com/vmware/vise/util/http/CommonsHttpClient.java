/*
 * Sends POST requests through one Commons HttpClient instance kept for the object's life, so
 * cookies, proxy settings and timeouts carry over between calls. Each execute variant builds a
 * PostMethod, and initMethod copies the parameters and headers and remembers the method. For https
 * URLs, initMethod also binds the host to a protocol that uses the configured or a default socket
 * factory. execute then sends the request and records the status code. The string and byte
 * variants read the whole body and release the connection, while the stream variants keep it open
 * for the caller.
 */
package com.vmware.vise.util.http;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link HttpClient} implementation based on 
 * Commons HttpClient library.
 *
 */
public class CommonsHttpClient implements HttpClient {

    private org.apache.commons.httpclient.HttpClient client;
    private PostMethod _recentMethod;
    private int statusCode = -1;
    private ProtocolSocketFactory sslSocketFactory = null;

    private static final Log logger = LogFactory.getLog(CommonsHttpClient.class);

    public CommonsHttpClient() {
        client = new org.apache.commons.httpclient.HttpClient();
        // Waits up to 300000 ms (five minutes) for a free connection from the connection manager.
        client.getParams().setConnectionManagerTimeout(300000);
    }

    @Override
    public boolean isSessionInitiated() {
        // Any cookie held in the client state, from any earlier response, counts as a started
        // session.
        Cookie[] cookies = client.getState().getCookies();
        return (cookies != null) && (cookies.length > 0);
    }

    @Override
    public String executeMethod(String url, Map<String, String> params, Map<String, String> headers) {
        PostMethod postMethod = new PostMethod(url);

        initMethod(postMethod, url, params, headers);
        try {
            execute(postMethod);
            return postMethod.getResponseBodyAsString();
        } catch (Exception e) {
            // Checked failures are rethrown unchecked; the finally block still releases the
            // connection.
            throw new RuntimeException(e);
        } finally {
            postMethod.releaseConnection();
        }
    }

    @Override
    public byte[] executeMethodResponseAsBytes(String url, Map<String, String> params, Map<String, String> headers) {
        PostMethod postMethod = new PostMethod(url);

        initMethod(postMethod, url, params, headers);
        try {
            execute(postMethod);
            return postMethod.getResponseBody();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            postMethod.releaseConnection();
        }
    }

    @Override
    public InputStream executeMethodResponseAsStream(String url, Map<String, String> params, Map<String, String> headers) {
        PostMethod postMethod = new PostMethod(url);

        initMethod(postMethod, url, params, headers);
        try {
            execute(postMethod);
            // The connection stays open here so the stream can be read; it is released only when
            // execution fails.
            return postMethod.getResponseBodyAsStream();
        } catch (Exception e) {
            postMethod.releaseConnection();
            throw new RuntimeException(e);
        }
    }

    @Override
    public InputStream executeMethodResponseAsStream(String url, Map<String, String> params,
            Map<String, String> headers, Proxy proxy) {
        // The proxy is stored on the client's shared host configuration, so it also applies to
        // later calls of the other execute methods. A null proxy, or an address that is not an
        // InetSocketAddress, clears it.
        if (proxy != null && proxy.address() instanceof InetSocketAddress) {
            InetSocketAddress address = (InetSocketAddress) proxy.address();
            client.getHostConfiguration().setProxy(address.getHostString(), address.getPort());
        } else {
            client.getHostConfiguration().setProxyHost(null);
        }
        return executeMethodResponseAsStream(url, params, headers);
    }

    @Override
    public void setSocketReadTimeout(Integer timeout) {
        // A null timeout keeps the current value.
        if (timeout != null) {
            client.getParams().setSoTimeout(timeout);
        }
    }

    @Override
    public void setSocketConnectionTimeout(Integer timeout) {
        if (timeout != null) {
            client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
        }
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Object getSSLSocketFactory() {
        return sslSocketFactory;
    }

    @Override
    public void setSSLSocketFactory(Object sslFactory) {
        // Values of other types are ignored and the current factory stays.
        if (sslFactory instanceof ProtocolSocketFactory) {
            this.sslSocketFactory = (ProtocolSocketFactory) sslFactory;
        }
    }
    /* Not required with commons client
     * @see com.vmware.vise.util.http.HttpClient#getHostnameVerifier()
     */
    @Override
	public Object getHostnameVerifier() {
		return null;
	}
	/* Not required with commons client
	 * @see com.vmware.vise.util.http.HttpClient#setHostnameVerifier(Object)
	 */
	@Override
	public void setHostnameVerifier(Object hostNameVerifier) {
	}
    
    /**
     * Returns the method prepared by the latest initMethod call, whether or not its execution
     * succeeded.
     */
    public PostMethod getRecentMethod() {
        return _recentMethod;
    }

    private void initMethod(PostMethod postMethod, String url,
            Map<String, String> params, Map<String, String> headers) {

        if (params != null) {
            for (Map.Entry<String, String> nextParam : params.entrySet()) {
                postMethod.setParameter(nextParam.getKey(), nextParam.getValue());
            }
        }
        if (headers != null) {
            for (Map.Entry<String, String> nextHeader : headers.entrySet()) {
                postMethod.setRequestHeader(nextHeader.getKey(), nextHeader.getValue());
            }
        }

        _recentMethod = postMethod;
        try {
            URL urlObj = new URL(url);
            // Only https URLs install a socket factory; for other URLs the client's host
            // configuration is left as it was.
            if (urlObj.getProtocol().equals("https")) {
                ProtocolSocketFactory factory = sslSocketFactory;
                if (factory == null) {
                    // Without a configured factory, a new SSLProtocolSocketFactory is created for
                    // each request.
                    factory = new SSLProtocolSocketFactory();
                }

                // The factory serves this client only: its host configuration carries the protocol,
                // and the method drops its host so the registry's https does not replace it.
                client.getHostConfiguration().setHost(urlObj.getHost(), urlObj.getPort(),
                        new Protocol("https", factory, 443));
                postMethod.setHostConfiguration(null);
            }
        } catch (Exception e) {
        }
    }

    private void execute(PostMethod postMethod) throws Exception {
        // Reset first so that an exception thrown by executeMethod leaves -1, the value
        // getStatusCode reports for a failed call.
        statusCode = -1;
        statusCode = client.executeMethod(postMethod);

        // Any code other than 200 is only logged; the caller still gets the body.
        if (statusCode != HttpStatus.SC_OK) {
            if (logger.isWarnEnabled()) {
                logger.warn("Execute method failed: " + postMethod.getStatusLine());
            }
        }
    }
}
