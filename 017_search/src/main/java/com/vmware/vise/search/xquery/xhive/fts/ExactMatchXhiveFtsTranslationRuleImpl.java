package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.TranslationRule;

/**
 * Encapsulates a token within quotation marks.
 */
final class ExactMatchXhiveFtsTranslationRuleImpl implements TranslationRule {
   private static final String XHIVE_ESCAPE_PATTERN = "(?<!\\\\)[+*]";
   private static final String XHIVE_REPLACEMENT_PATTERN = "\\\\$0";

   /**
    * {@inheritDoc}.
    */
   @Override
   public String apply(String inputString) {
      // Arriving text has already had the translator's special-character escaping applied.
      // Characters that it already escaped are left as they are.
      final String escapedString =
            inputString.replaceAll(XHIVE_ESCAPE_PATTERN, XHIVE_REPLACEMENT_PATTERN);

      // Wraps the token in double quotes, so bar baz becomes "bar baz".
      return String.format("\"%1s\"", escapedString);
   }
}
