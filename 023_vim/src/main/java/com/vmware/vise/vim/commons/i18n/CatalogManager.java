package com.vmware.vise.vim.commons.i18n;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.util.Map;

/**
 * Manages all I18N catalog related data.
 *
 */
public interface CatalogManager {

    /** Get localized message
     * @param key message key
     * @param args message arguments
     * @return Localized message
     */
    String getLocalizedMessage(String key, KeyAnyValue[] args);

    /** Get localized messages
     * @param keys message keys
     * @param args message arguments. Specify nulls to log errors
     * @return Localized messages. Null indicates possible failure
     */
    Map<String,String> getLocalizedMessage(String[] keys, KeyAnyValue[][] args);
}
