/*
 * Immutable holder pairing a message catalog key with its text and an optional source identifier.
 */
package com.vmware.vise.vim.commons.i18n;

/**
 * Message catalog entry
 *
 */
public class CatalogEntry {
   private final String _key;
   private final String _value;
   private final String _sourceId;

   public CatalogEntry(
         String key, String value) {
      // Entries built from only a key and a value carry a null source identifier.
      this(key, value, null);
   }

   public CatalogEntry(
         String key, String value, String sourceId) {
      this._key = key;
      this._value = value;
      this._sourceId = sourceId;
   }

   public String getKey() {
      return _key;
   }

   public String getValue() {
      return _value;
   }

   public String getSourceId() {
      return _sourceId;
   }
}
