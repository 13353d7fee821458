/*
 * Holds one process-wide CatalogManager, set through setCatalogManager, and forwards message
 * lookups to it, logging an error and falling back when none is set. It also formats floats and
 * dates in the locale reported by ResourceUtil.
 */
package com.vmware.vise.vim.commons.i18n;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility providing localization related utility methods
 *
 */
public class LocalizationUtil {
    /**
     * Each lookup reads this once into a local, so a concurrent setCatalogManager cannot swap the
     * manager between the null check and the call.
     */
    private static final AtomicReference<CatalogManager> _catalogManagerRef =
            new AtomicReference<>();

    private static final Log _logger = LogFactory
            .getLog(LocalizationUtil.class);

    public static void setCatalogManager(CatalogManager catalogManager) {
        _catalogManagerRef.set(catalogManager);
    }

    public static String getLocalizedMessage(String key) {
        CatalogManager catalogManager = _catalogManagerRef.get();
        if (catalogManager == null) {
            _logger.error("CatalogManager is null. Cannot localize " + key);
            // Falls back to the untranslated key, so callers still receive a displayable string.
            return key;
        }
        return catalogManager.getLocalizedMessage(key, null);
    }
    
    public static String getLocalizedMessage(String key, KeyAnyValue[] args) {
        CatalogManager catalogManager = _catalogManagerRef.get();
        if (catalogManager == null) {
            _logger.error("CatalogManager is null. Cannot localize " + key);
            return key;
        }
        return catalogManager.getLocalizedMessage(key, args);
    }
    
    public static Map<String, String> getLocalizedMessage(String[] keys, KeyAnyValue[][] args) {
        CatalogManager catalogManager = _catalogManagerRef.get();
        if (catalogManager == null) {
            _logger.error("CatalogManager is null.");
            // Unlike the single-key lookups, the batch lookup returns null rather than the keys
            // when no manager is set.
            return null;
        }
        return catalogManager.getLocalizedMessage(keys, args);
    }

    public static String formatLocalizedFloat(float value) {
       // A new formatter is created on each call, so no formatter instance is shared between
       // threads.
       NumberFormat numberFormat =
             NumberFormat.getInstance(ResourceUtil.getLocale());
       return numberFormat.format(value);
    }
 
    public static String formatLocalizedDate(Date date) {
       DateFormat dateFormat =
             DateFormat.getDateInstance(
                   DateFormat.MEDIUM, ResourceUtil.getLocale());
       return dateFormat.format(date);
    }
}
