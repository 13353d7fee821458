/*
 * Static helpers for the query transport: locating a VC service's inventory service endpoint,
 * deriving the search URL from it, and turning QueryOptions into the string-keyed option map the
 * query dispatcher takes. getSearchUrl keeps the endpoint URL unless its host fails DNS
 * resolution, in which case it substitutes the VC service's host. getUri chains the endpoint
 * lookup with getSearchUrl.
 */
package com.vmware.vise.search.transport.impl;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.impl.QueryDispatcherImpl;
import com.vmware.vise.search.transport.QueryOptions;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public final class QueryServiceUtil {

    private static final String ENDPOINT_NOT_FOUND_ERROR = "inventory-service-endpoint-not-found-error";

    /**
     * Returns the first endpoint of type IS whose VC GUID equals the service's GUID; if none
     * matches, it throws the runtime fault built from the error key above.
     */
    public static ServiceEndpointEx getInventoryServiceEndpoint(
            VcService vcService) {
        ServiceEndpointEx result = null;
        String vcGuid = vcService.getServiceGuid();
        for (ServiceEndpointEx endpoint : vcService.getServiceEndPoints()) {
            if (endpoint.getServiceEndpointType() == ServiceEndpointType.IS
                    && vcGuid.equals(endpoint.getVcGuid())) {
                result = endpoint;
                break;
            }
        }

        if (result == null) {
            throw MixedUtil.getRuntimeFault(ENDPOINT_NOT_FOUND_ERROR);
        }

        return result;
    }

    /**
     * Returns the endpoint URL unchanged unless it parses but its host cannot be resolved. For
     * example, if host "ishost" fails lookup and the VC URL's host is "vchost", the first "ishost"
     * in the URL text becomes "vchost", keeping scheme, port and path.
     */
    public static String getSearchUrl(ServiceDirectory.ServiceEndpoint endpoint,
            VcService vcService) {

        // Get uri from the endpoint url.
        String endpointUri = endpoint.getUrl();

        // validate this uri, i.e. its host name.
        URI uri = null;
        try {
            uri = new URI(endpointUri);
        } catch (URISyntaxException e) {
        }

        // If this uri is not correct anyway, just return it and let the caller
        // handle it.
        if (uri == null) {
            return endpointUri;
        }

        // Try to determine if the IS host name can be resolved.
        // In case it is not, use the VC location hostname for the search service.

        try {
            // A live name lookup on every call, so this can block on DNS; only failure matters,
            // and the result is discarded.
            InetAddress.getByName(uri.getHost());
        } catch (UnknownHostException e) {

            String vcUrl = null;
            if (vcService != null) {
                vcUrl = vcService.getServiceUrl();
            }
            // With no VC URL to borrow a host from, the unresolvable URL is returned as is.
            if (vcUrl == null) {
                return endpointUri;
            }

            try {
                URI searchUri = new URI(vcUrl);

                // replace the hostname in search service url with the one we
                // get for vc.
                endpointUri = endpointUri.replaceFirst(uri.getHost(),
                        searchUri.getHost());
            } catch (URISyntaxException e1) {
            }

            return endpointUri;

        } catch (SecurityException e) {
            // Won't be able to determine?
        }

        return endpointUri;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    public static boolean areEqual(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        } else {
            return s1.equals(s2);
        }
    }


    /**
     * Internal dispatcher options are keyed by their enum constant names, the same form the public
     * QueryOption keys use below.
     */
    private static final String FORCE_PROVIDER_SYNC_OPTION_KEY =
            QueryDispatcherImpl.InternalOption.SYNC_PROVIDER.name();
    private static final String PROVIDERS_TO_SYNC_KEY =
            QueryDispatcherImpl.InternalOption.PROVIDERS_TO_SYNC.name();
    private static final String TIMEOUT_KEY =
            QueryDispatcherImpl.InternalOption.TIMEOUT.name();

    /**
     * Adds only options that are set, except FEDERATED, which is always present. For example,
     * provider name "p", no UUID, no providers to sync, no forced sync, federated false and
     * timeoutSecs 0 give the map {TARGET_SPECIFIC_PRODUCT: "p", FEDERATED: false}.
     */
    static Map<String, Object> transformQueryOptions(QueryOptions options,
            int timeoutSecs) {
        ValidationUtil.paramsNotNull(options);
        Map<String, Object> optionsMap = new HashMap<String, Object>();
        if (!Strings.isNullOrEmpty(options.targetSpecificProviderName)) {
            optionsMap.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_PRODUCT.name(),
                    options.targetSpecificProviderName);
        }
        if (!Strings.isNullOrEmpty(options.targetSpecificProviderUuid)) {
            optionsMap.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.name(),
                    options.targetSpecificProviderUuid);
        }
        if (options.providersToSync != null && options.providersToSync.length > 0) {
            optionsMap.put(PROVIDERS_TO_SYNC_KEY, options.providersToSync);
        }
        if (options.forceProviderSync) {
            optionsMap.put(FORCE_PROVIDER_SYNC_OPTION_KEY, Boolean.TRUE);
        }

        optionsMap.put(QueryDispatcher.QueryOption.FEDERATED.name(), options.federated);

        // Zero or a negative value adds no timeout entry.
        if (timeoutSecs > 0) {
            optionsMap.put(TIMEOUT_KEY, timeoutSecs);
        }

        return optionsMap;
    }

    /**
     * A null service gives null; otherwise the search URL of its inventory service endpoint, which
     * throws the lookup's runtime fault if the service has no such endpoint.
     */
    static String getUri(VcService vcService) {
        if (vcService == null) {
            return null;
        }

        ServiceEndpointEx isEndpoint = getInventoryServiceEndpoint(vcService);
        return QueryServiceUtil.getSearchUrl(isEndpoint, vcService);
    }

}
