package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.Translator;

/**
 * Gives the translators of this package.
 */
public final class Translators {

   private Translators() {
   }

   /**
    * @return a translator of search text into the X-Hive full-text query syntax
    */
   public static Translator newXhiveFtsTranslator() {
      return new XhiveFtsTranslatorImpl();
   }
}
