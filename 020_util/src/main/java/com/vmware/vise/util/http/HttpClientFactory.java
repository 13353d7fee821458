package com.vmware.vise.util.http;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory for creating HTTP client.
 * The type of HTTP client is configured through the system property httpclient.
 * If the property is not defined or its value is not valid a simple client implementation
 * will be used.
 *
 */
public class HttpClientFactory {

    public static final String DEFAULT_SECURE_FACTORY = NonValidatingSSLSocketFactory.class.getName();
    public static final int DEFAULT_SOCKET_TIMEOUT = 5 * 60 * 1000; // 5 minutes

    private static final String PROPERTY_HTTP_CLIENT = "httpclient";

    private static final Log logger = LogFactory.getLog(HttpClientFactory.class);

    /**
     * Gets new HTTP client instance.
     *
     * @return HTTP client instance.
     */
    public static com.vmware.vise.util.http.HttpClient getInstance() {
        String httpClientClassName = System.getProperty(PROPERTY_HTTP_CLIENT);

        if (httpClientClassName != null) {
            try {
                Class<?> clazz = Class.forName(httpClientClassName);
                Object client = clazz.newInstance();
                return (com.vmware.vise.util.http.HttpClient) client;
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("Invalid http client configuration " + httpClientClassName);
                }
            }
        }

        return new SimpleHttpClient();
    }

}
