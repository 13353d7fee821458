package com.vmware.vise.vim.commons.i18n;

import java.net.URI;
import java.util.Locale;

/**
 * Retrieves message catalogs from a given location.
 *
 */
public interface CatalogRetriever {

    /**
     * Load the given resource bundle(s).
     * @param locale the locale of the bundles
     * @param resourceBundles the bundles to load
     * @return true if loading is successful
     */
    public boolean addResourceBundle(Locale locale, ResourceBundle[] resourceBundles);

    /**
     * Mutable holder describing one bundle to load. The fields are public and nothing here checks
     * them.
     */
    public class ResourceBundle {
        public String productId;
        public String serviceId;
        public URI    resBundleUrl;
        public String resBundleBaseName;
        public String serviceVersion;
        public String bundleVersion;
    }
}
