package com.vmware.vise.plugin.manifest.model.i18n;

import java.util.Map;

/**
 * The localized texts: key to (locale to text).
 */
public class LocalizationData {

   private String[] supportedLocales;

   public Map<String, Map<String, String>> definitions;

   public void changeSupportedLocales(final String[] supportedLocales) {
      this.supportedLocales = supportedLocales;
   }

   public String[] getSupportedLocales() {
      return supportedLocales;
   }
}
