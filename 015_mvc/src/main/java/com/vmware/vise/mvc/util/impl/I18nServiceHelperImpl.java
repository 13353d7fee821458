/*
 * Returns the localized resource map as a JSON string for a requested locale, parsing the given
 * locale string and falling back to the default locale when it is empty or parsing throws; the
 * injected manager supplies the map and Gson serializes it.
 */
package com.vmware.vise.mvc.util.impl;

import com.google.gson.Gson;
import com.vmware.vise.mvc.util.I18nServiceHelper;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.I18nManager;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class I18nServiceHelperImpl implements I18nServiceHelper {

   private static final Log _logger =
         LogFactory.getLog(I18nServiceHelperImpl.class);

   private final I18nManager _i18nManager;
   private final Gson _gson;

   public I18nServiceHelperImpl(I18nManager i18nManager, Gson gson) {
      _i18nManager = i18nManager;
      _gson = gson;
   }

   @Override
   public String getResources(String localeStr) {
      // Null means "not yet resolved", so the one check below covers both empty input and a failed
      // parse.
      Locale locale = null;
      if (!StringUtil.isNullOrEmpty(localeStr)) {
         /* if an invalid/unsupported locale string is given, fall back
          * to the default locale.
          */
         try {
            locale = ResourceUtil.parseLocale(localeStr);
         } catch (Exception e) {
            _logger.warn("Invalid locale parameter: " + localeStr
                  + ", error: " + e.getMessage());
         }
      }
      if (null == locale) {
         locale = ResourceUtil.getLocale();
      }

      Map resourceMap = _i18nManager.getResourceMap(locale);
      return _gson.toJson(resourceMap);
   }
}
