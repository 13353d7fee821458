package com.vmware.vise.util.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for {@code HTTP} operations
 *
 */
public class HttpUtil {
    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String HEADER_ACCEPT_CHARSET = "Accept-Charset";
    public static final String HEADER_COOKIE = "Cookie";
    public static final String HEADER_SET_COOKIE = "Set-Cookie";

    private static final String PATTERN_EXTRACT_CHARSET = ".*?charset=([^\"';\\s]+)";
    private static Pattern charsetPattern = Pattern.compile(PATTERN_EXTRACT_CHARSET);

    /**
     * Checks that the request comes from a page of this server: the host and
     * port of its Origin header (or, without one, of its Referer header) must
     * be those the request was sent to (its Host header). A request that
     * carries neither header counts as same-origin.
     *
     * @param request Http request to check.
     * @return false if the request comes from another origin.
     */
    public static boolean isSameOrigin(HttpServletRequest request) {
        String source = request.getHeader("Origin");
        if (source == null || source.isEmpty()) {
            source = request.getHeader("Referer");
        }
        if (source == null || source.isEmpty()) {
            return true;
        }
        try {
            URI sourceUri = new URI(source);
            if (sourceUri.getHost() == null) {
                return false;
            }
            int sourcePort = sourceUri.getPort() != -1 ? sourceUri.getPort()
                    : ("https".equalsIgnoreCase(sourceUri.getScheme()) ? 443 : 80);
            String target = request.getHeader("Host");
            URI targetUri = new URI(request.getScheme() + "://"
                    + (target != null ? target : request.getServerName() + ":" + request.getServerPort()));
            int targetPort = targetUri.getPort() != -1 ? targetUri.getPort()
                    : ("https".equalsIgnoreCase(request.getScheme()) ? 443 : 80);
            return sourceUri.getHost().equalsIgnoreCase(targetUri.getHost())
                    && sourcePort == targetPort;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Gets the values of the provided header names.
     *
     * @param request Http request to extract the headers from.
     * @param headerNames A list of header names.
     *
     * @return Map of one to many key value pair(s). The KEY = header name, VALUE = header value.
     */
    public static Map<String, String> getRequestHeaders(HttpServletRequest request, String... headerNames) {
        String patternStr = "^[a-zA-Z0-9-.:;=,*]*$";

        if (request == null) {
            throw new IllegalArgumentException("'request' parameter must not be null");
        }
        if (headerNames == null) {
            throw new IllegalArgumentException("'headerNames' parameter must not be null");
        }

        Map<String, String> headers = new HashMap<String, String>();
        for (String headerName : headerNames) {
            String headerValue = request.getHeader(headerName);
            if (headerValue != null) {
                if (headerName.matches(patternStr) && headerValue.matches(patternStr)) {
                    headers.put(headerName, headerValue);
                } else {
                    throw new IllegalArgumentException("Header name and/or header value " +
                                                       "contains charecters that do not match" +
                                                       " the required pattern.");
                }
            }
        }

        return headers;
    }

    /**
     * Gets the content charset from the provided {@code Content-Type} header.
     *
     * @param contentType returned by {@code HTTP.getHeader} method
     *
     * @return string containing the charset name
     */
    public static String getContentCharSet(String contentType) {
        if (contentType == null) {
            return null;
        }

        Matcher matcher = charsetPattern.matcher(contentType);
        if (matcher.find() && matcher.groupCount() > 0) {
            return matcher.group(1);
        }

        return null;
    }
}
