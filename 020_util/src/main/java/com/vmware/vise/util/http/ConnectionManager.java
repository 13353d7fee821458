package com.vmware.vise.util.http;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.io.StreamUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for creating/managing http connections.
 *
 */
class ConnectionManager {

    private static final String DEFAULT_CHARACTER_ENCODING = "UTF-8";

    private String secureFactory = HttpClientFactory.DEFAULT_SECURE_FACTORY;
    private static final Log logger = LogFactory.getLog(ConnectionManager.class);
    private int socketTimeout = HttpClientFactory.DEFAULT_SOCKET_TIMEOUT;
    private int readTimeout = 0;

    private int statusCode = -1;
    private URLConnection connection;
    private String cookie;
    private Map<String, String[]> parameters = new HashMap<String, String[]>();
    private Map<String, String> headers = new HashMap<String, String>();
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;

    /**
     * Gets the current connection's cookie.
     */
    public String getCookie() {
        return cookie;
    }

    /**
     * Initializes the connection with the passed URL.
     *
     * @param path
     * @throws IOException
     */
    public void init(String path) throws IOException {
        init(path, null);
    }

    /**
     * Initializes the connection with the passed URL, through the proxy.
     *
     * @param path
     * @param proxy the proxy to connect through; null for a direct connection
     * @throws IOException
     */
    public void init(String path, Proxy proxy) throws IOException {
        statusCode = -1;
        URL url = new URL(path);
        connection = (proxy == null) ? url.openConnection() : url.openConnection(proxy);
        connection.setConnectTimeout(socketTimeout);
        if (readTimeout > 0) {
            connection.setReadTimeout(readTimeout);
        }
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection secureConnection = (HttpsURLConnection) connection;
            // Without a factory or verifier of its own, the connection keeps the JVM defaults.
            if (sslSocketFactory != null) {
                secureConnection.setSSLSocketFactory(sslSocketFactory);
            }
            if (hostnameVerifier != null) {
                secureConnection.setHostnameVerifier(hostnameVerifier);
            }
        }

        if (cookie != null) {
            connection.addRequestProperty("Cookie", cookie);
        }
    }

    /**
     * Sets the HTTP headers for the current connection and performs the
     * request.
     *
     * @return the HTTP status code received.
     * @throws IOException
     */
    public int connect() throws IOException {
        if (!headers.isEmpty()) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }

            headers.clear();
        }

        if (!parameters.isEmpty()) {
            connection.setDoOutput(true);
            OutputStreamWriter writer = null;
            StringBuffer data = new StringBuffer();
            int i = 0;

            for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
                String[] values = parameter.getValue();

                if (i > 0) {
                    data.append("&");
                }

                for (String value : values) {
                    if (value != null) {
                        if (data.length() > 0 && data.charAt(data.length() - 1) != '&') {
                            data.append("&");
                        }
                        data.append(URLEncoder.encode(
                                parameter.getKey(), DEFAULT_CHARACTER_ENCODING)).append("=")
                                .append(URLEncoder.encode(value, DEFAULT_CHARACTER_ENCODING));
                    }
                }

                i++;
            }

            try {
                writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(data.toString());
                writer.flush();
                parameters.clear();
            } finally {
                StreamUtil.close(writer);
            }
        }

        statusCode = ((HttpURLConnection) connection).getResponseCode();

        // The set cookie is stored in the response headers
        final String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            cookie = setCookie;
        }

        return statusCode;
    }

    /**
     * Gets the response body as string.
     *
     * @return the response string.
     */
    public String getResponseBodyAsString() {
        byte[] responseBytes = getResponseBodyAsBytes();
        if (responseBytes == null) {
            return null;
        }

        String charset = HttpUtil.getContentCharSet(connection.getContentType());

        if (StringUtil.isNullOrEmpty(charset)) {
            charset = DEFAULT_CHARACTER_ENCODING;
        }

        try {
            return new String(responseBytes, charset);
        } catch (UnsupportedEncodingException ex) {
            // fall back to the platform default charset
            return new String(responseBytes);
        }
    }

    /**
     * Gets the response body as byte array.
     *
     * @return the response bytes.
     */
    public byte[] getResponseBodyAsBytes() {
        return getResponse().toByteArray();
    }

    /**
     * Gets the response body as input stream.
     *
     * @return the response input stream.
     * @throws IOException
     */
    public InputStream getResponseBodyAsStream() throws IOException {
        return connection.getInputStream();
    }

    /**
     * Closes the connection.
     */
    public void close() {
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection urlConn = (HttpURLConnection) connection;
            try {
                urlConn.disconnect();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Gets the HTTP status code for the performed request.
     *
     * @return the HTTP status code.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Adds parameter to the request.
     *
     * @param key the string key.
     * @param value the string value.
     */
    public void addParameter(String key, String value) {
        String[] values = parameters.get(key);

        if (values != null) {
            String[] newValues = new String[values.length + 1];

            System.arraycopy(values, 0, newValues, 0, values.length);
            newValues[values.length] = value;
            parameters.put(key, newValues);
        } else {
            values = new String[1];
            values[0] = value;
            parameters.put(key, values);
        }
    }

    /**
     * Adds multiple parameters to the request.
     *
     * @param params the parameters.
     */
    public void addParameters(Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            addParameter(param.getKey(), param.getValue());
        }
    }

    /**
     * Adds HTTP header to the request.
     *
     * @param header the string header name.
     * @param value the string value.
     */
    public void addHeader(String header, String value) {
        headers.put(header, value);
    }

    /**
     * Adds multiple HTTP headers to the request.
     *
     * @param headers the headers.
     */
    public void addHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            addHeader(header.getKey(), header.getValue());
        }
    }

    /**
     * Gets the SSL socket factory for HTTPS connections.
     *
     * @return the <code>SSLSocketFactory</code>.
     */
    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }

    /**
     * Sets the SSL socket factory for HTTPS connections.
     *
     * @param factory the <code>SSLSocketFactory</code> to set.
     */
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        sslSocketFactory = factory;
    }

    /**
     * Gets the SSL <code>HostnameVerifier</code>.
     *
     * @return the <code>HostnameVerifier</code>.
     */
    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * Sets the SSL <code>HostnameVerifier</code>.
     *
     * @param hostVerifier the <code>HostnameVerifier</code> to set.
     */
    public void setHostnameVerifier(HostnameVerifier hostVerifier) {
        hostnameVerifier = hostVerifier;
    }

    /**
     * Gets the SSL factory fully qualified class name.
     *
     * @return the SSL factory class name.
     */
    public String getSecureFactory() {
        return secureFactory;
    }

    /**
     * Sets fully qualified SSL factory class name.
     *
     * @param factory the SSL factory class name.
     */
    public void setSecureFactory(String factory) {
        secureFactory = factory;
    }

    /**
     * Gets the connection socket timeout.
     *
     * @return the socket timeout in milliseconds.
     */
    public int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Sets the connection socket timeout.
     *
     * @param timeout the socket timeout in milliseconds.
     */
    public void setSocketTimeout(int timeout) {
        socketTimeout = timeout;
    }

    /**
     * Sets how long to wait for data on the connection.
     *
     * @param timeout the read timeout in milliseconds; 0 waits without limit.
     */
    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    @SuppressWarnings("unchecked")
    private SSLSocketFactory getDefaultSSLSocketFactory() {
        Hashtable settings = new Hashtable();
        try {
            Class clazz = Class.forName(secureFactory);
            Constructor constructor = clazz.getConstructor(Hashtable.class);
            Object sslFactory = constructor.newInstance(settings);
            Method getContext = sslFactory.getClass().getDeclaredMethod("getContext");
            getContext.setAccessible(true);
            return ((SSLContext) getContext.invoke(sslFactory)).getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize SSL connection", e);
        }
    }

    private ByteArrayOutputStream getResponse() {
        InputStream responseStream = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            responseStream = new BufferedInputStream(connection.getInputStream());
            byte[] buf = new byte[1024];
            int count;
            while ((count = responseStream.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
            out.flush();
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("Error reading from the stream: " + e.getMessage());
            }
        } finally {
            try {
                responseStream.close();
            } catch (Throwable t) {
                // ignore close errors
            }
        }

        return out;
    }
}
