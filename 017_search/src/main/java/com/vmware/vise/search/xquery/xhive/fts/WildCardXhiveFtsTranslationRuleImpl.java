package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.TranslationRule;

/**
 * Translation rule for regular (not quoted) words: the word matches as a prefix, so a trailing
 * wildcard is added unless the word already ends with an unescaped one.
 */
final class WildCardXhiveFtsTranslationRuleImpl implements TranslationRule {
   private static final String WILDCARD = "*";
   private static final String ESCAPED_WILDCARD = "\\*";

   @Override
   public String apply(String inputString) {
      if (inputString == null || inputString.isEmpty()) {
         return inputString;
      }
      if (inputString.endsWith(WILDCARD) && !inputString.endsWith(ESCAPED_WILDCARD)) {
         return inputString;
      }
      return inputString + WILDCARD;
   }
}
