/*
 * Static facade that routes localization requests to one shared CatalogManager held in an
 * AtomicReference, which setCatalogManager must install before anything is localized. Until then
 * every lookup logs an error: single-key lookups fall back to returning the key itself, while
 * batch lookups return null. The deprecated overloads accept a VcService that is never read and
 * otherwise behave like the plain ones, with small differences in null handling and defaults.
 * Number and date formatting use the locale reported by ResourceUtil.getLocale.
 */
package com.vmware.vise.vim.commons.i18n;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalizationUtil {
   /**
    * The AtomicReference lets a manager installed on one thread be seen by readers on other
    * threads without locking; installing a new manager affects only later calls.
    */
   private final static AtomicReference<CatalogManager> _catalogManagerRef =
         new AtomicReference<CatalogManager>();
   private final static Log _logger = LogFactory.getLog(LocalizationUtil.class);
   
   public static void setCatalogManager(CatalogManager catalogManager) {
      _catalogManagerRef.set(catalogManager);
   }
   
   public static String getLocalizedMessage(String key) {
      // The reference is read once into a local, so the null check and the lookup use the same
      // manager even if another thread replaces it in between.
      CatalogManager catalogManager = _catalogManagerRef.get();
      if (catalogManager == null) {
         _logger.error("CatalogManager is null. Cannot localize " + key);
         return key;
      }
      // A null args array is passed, so the manager resolves the key without argument
      // substitution; its result is returned unchanged.
      String localizedMessage =
            catalogManager.getLocalizedMessage(key, null);
      return localizedMessage;
   }

   public static String getLocalizedMessage(String key, KeyAnyValue[] args) {
      CatalogManager catalogManager = _catalogManagerRef.get();
      if (catalogManager == null) {
         _logger.error("CatalogManager is null. Cannot localize " + key);
         return key;
      }
      String localizedMessage =
            catalogManager.getLocalizedMessage(key, args);
      return localizedMessage;
   }

   /**
    * Get localized message, supports batch parameter
    */
   public static Map<String, String> getLocalizedMessage(String[] keys,
         KeyAnyValue[][] args) {
      CatalogManager catalogManager = _catalogManagerRef.get();
      if (catalogManager == null) {
         _logger.error("CatalogManager is null.");
         return null;
      }
      Map<String, String> localizedMessageMap =
            catalogManager.getLocalizedMessage(keys, args);
      return localizedMessageMap;
   }

   /**
    * The service argument is ignored.
    * @deprecated
    */
   @Deprecated
   public static Map<String, String> getLocalizedMessage(VcService service,
         String[] keys, KeyAnyValue[][] args) {
      CatalogManager catalogManager = _catalogManagerRef.get();
      if (catalogManager == null) {
         _logger.error("CatalogManager is null.");
         return null;
      }
      Map<String, String> localizedMessageMap =
            catalogManager.getLocalizedMessage(keys, args);
      return localizedMessageMap;
   }

   /**
    * The service argument is ignored.
    * @deprecated
    */
   @Deprecated
   public static String getLocalizedMessage(VcService service, String key) {
      // A null key returns null before the manager is checked, so no error is logged for it.
      if (key == null) {
         return null;
      }
      CatalogManager catalogManager = _catalogManagerRef.get();
      if (catalogManager == null) {
         _logger.error("CatalogManager is null. Cannot localize " + key);
         return key;
      }
      String localizedMessage =
            catalogManager.getLocalizedMessage(key, null);
      return localizedMessage;
   }

   /**
    * The service argument is ignored.
    * @deprecated
    */
   @Deprecated
   public static String getLocalizedMessage(VcService service, String defaultMsg,
         String key, KeyAnyValue[] arg) {
      CatalogManager catalogManager = _catalogManagerRef.get();
      if (catalogManager == null) {
         _logger.error("CatalogManager is null. Cannot localize " + key);
         return key;
      }
      // defaultMsg is used only when an installed manager returns null; with no manager the key is
      // returned instead, not defaultMsg.
      String result = catalogManager.getLocalizedMessage(key, arg);
      if (result == null) {
         return defaultMsg;
      }
      return result;
   }

   /**
    * Formats a float using the current locale's number format.
    */
   public static String formatLocalizedFloat(float number) {
      // A new NumberFormat is built per call, and its default of at most three fraction digits
      // applies; 1234.5f becomes "1,234.5" for an English locale and "1.234,5" for German.
      return NumberFormat.getInstance(ResourceUtil.getLocale()).format(number);
   }

   /**
    * Formats a date using the current locale's medium date format.
    */
   public static String formatLocalizedDate(Date date) {
      // Only the date part is printed at MEDIUM style; any time of day in the Date is dropped.
      return DateFormat
            .getDateInstance(DateFormat.MEDIUM, ResourceUtil.getLocale())
            .format(date);
   }
}
