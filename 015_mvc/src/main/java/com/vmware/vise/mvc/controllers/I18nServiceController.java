package com.vmware.vise.mvc.controllers;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.I18nManager;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Exposes REST API for localizations
 */
@Controller
public class I18nServiceController {

   private static final Log _logger =
      LogFactory.getLog(I18nServiceController.class);

   private final I18nManager _i18nManager;

   @Autowired
   public I18nServiceController(I18nManager i18nManager) {
      this._i18nManager = i18nManager;
   }

   /**
    * Returns the resources corresponding to the given locale.
    * Falls back to the current locale when the parameter is missing or invalid.
    *
    * @param localeValue
    *           resources are requested for
    * @return resource map provided by the {@link I18nManager} for the locale
    */
   @RequestMapping(value = "/i18n/resources", method = RequestMethod.GET)
   public @ResponseBody
   Map<String, Map<String, String>> getResources(
      @RequestParam(value = "locale", required = false) String localeValue)
         throws Exception {

      Locale locale = null;

      // A null or empty value skips parsing entirely and goes straight to the current-locale
      // fallback below.
      if (!StringUtil.isNullOrEmpty(localeValue)) {
         try {
            locale = ResourceUtil.parseLocale(localeValue);
         } catch (Exception e) {
            // A bad locale is only logged. The exception is swallowed so the request still
            // succeeds.
            _logger.warn("Invalid locale parameter: " + localeValue + ", error: "
               + e.getMessage());
         }
      }

      // Covers both a missing parameter and one that failed to parse or parsed to null, so the
      // caller still gets resources for some locale instead of an error.
      if (locale == null) {
         locale = ResourceUtil.getLocale();
      }

      return _i18nManager.getResourceMap(locale);
   }
}
