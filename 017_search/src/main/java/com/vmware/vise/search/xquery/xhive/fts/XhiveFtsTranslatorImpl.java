/*
 * Rewrites free text into full-text search syntax. Special characters are backslash-escaped, the
 * result is tokenized, and each token goes through the rule mapped to its type: exact-match for
 * Quoted, wildcard for Regular, identity otherwise. The outputs are joined with single spaces.
 */
package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.LexicalAnalyzer;
import com.vmware.vise.search.util.Token;
import com.vmware.vise.search.util.TokenType;
import com.vmware.vise.search.util.TranslationRule;
import com.vmware.vise.search.util.Translator;

import java.util.HashMap;
import java.util.Map;

/**
 * Translates free text query into XHive FTS syntax.
 */
final class XhiveFtsTranslatorImpl implements Translator {
   private static final String XHIVE_FTS_ESCAPE_SEARCH_PATTERN = "[+\\-!():^\\[\\]{}~?]";
   private static final String XHIVE_FTS_ESCAPE_REPLACEMENT_PATTERN =
         "\\\\$0";
   private static final Map<TokenType, TranslationRule> _translationRules =
         new HashMap<TokenType, TranslationRule>();

   static {
      _translationRules.put(TokenType.Quoted,
            new ExactMatchXhiveFtsTranslationRuleImpl());
      _translationRules.put(TokenType.Regular,
            new WildCardXhiveFtsTranslationRuleImpl());
   }

   /*
    * @see com.vmware.vise.search.util.Translator#translate(java.lang.String)
    */
   @Override
   public String translate(String inputString) {
      // Example: a+b "c:d" becomes a\+b "c\:d", which yields the tokens a\+b and c\:d; the quoted
      // one is rendered as "c\:d".
      final String escapedString = xhiveFtsEscapeSpecialChars(inputString);
      final LexicalAnalyzer analyzer = new XhiveFtsTextLexicalAnalyzerImpl();
      final Token[] tokens =
            analyzer.analyze(escapedString);
      final StringBuilder builder = new StringBuilder();
      for (Token token : tokens) {
         final TranslationRule rule = findTranslationRule(token);
         final String translatedToken = rule.apply(token.getText());
         builder.append(String.format(" %1$s", translatedToken));
      }

      // trim drops the leading space before the first token, and having no tokens gives an empty
      // string.
      return builder.toString().trim();
   }

   private TranslationRule findTranslationRule(Token token) {
      final TranslationRule rule = _translationRules.get(token.getTokenType());

      return (rule == null) ? new DefaultTranslationRuleImpl() : rule;
   }

   private static String xhiveFtsEscapeSpecialChars(String inputString) {
      // The literal "%5c*" becomes backslash-star first. Backslash and star are not in the regex
      // class, so that pair passes the second step unchanged.
      return inputString.replace("%5c*", "\\*").replaceAll(
            XHIVE_FTS_ESCAPE_SEARCH_PATTERN, XHIVE_FTS_ESCAPE_REPLACEMENT_PATTERN);
   }
}
