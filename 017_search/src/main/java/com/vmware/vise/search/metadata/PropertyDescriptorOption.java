/*
 * Maps three search options to the string keys toString returns, e.g. SEARCHABLE prints as
 * userSearchable.
 */
package com.vmware.vise.search.metadata;

public enum PropertyDescriptorOption {

   SEARCHABLE("userSearchable"),
   TEXT_SEARCH("textSearchTarget"),
   CASE_SENSITIVE("caseSensitive");

   private final String _key;

   PropertyDescriptorOption(String key) {
      this._key = key;
   }

   @Override
   public String toString() {
      return _key;
   }
}
