package com.vmware.vise.plugin.manifest.model.i18n;

/**
 * The locales a manifest can hold texts for.
 */
public enum LanguageTag {

   EN_US("en-US"),
   DE_DE("de-DE"),
   FR_FR("fr-FR"),
   JA_JP("ja-JP"),
   KO_KR("ko-KR"),
   ZH_CN("zh-CN"),
   ZH_TW("zh-TW"),
   ES_ES("es-ES"),
   IT_IT("it-IT");

   private final String localeString;

   LanguageTag(final String localeString) {
      this.localeString = localeString;
   }

   public String getLocaleString() {
      return localeString;
   }
}
