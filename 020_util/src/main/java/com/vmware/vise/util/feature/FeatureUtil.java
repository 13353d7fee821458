package com.vmware.vise.util.feature;

import com.vmware.vise.util.feature.names.Feature;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Evaluates feature expressions: feature names joined with <code>&amp;</code>
 * (and), <code>|</code> (or) and <code>!</code> (not), with parentheses, e.g.
 * <code>RISE | (RISE_vSphere &amp; !OTHER)</code>. <code>&amp;&amp;</code> and
 * <code>||</code> may be written too. A name is true when the feature exists
 * and is enabled.
 */
public final class FeatureUtil {

   private static final Log _logger = LogFactory.getLog(FeatureUtil.class);

   private FeatureUtil() {
   }

   /**
    * @return true if the expression holds; a null or blank expression
    *    requires no feature and holds, a malformed one does not
    */
   public static boolean evaluateFeatureExpression(
         FeatureStateService featureStateService, String expression) {
      if (expression == null || expression.trim().isEmpty()) {
         return true;
      }
      try {
         Parser parser = new Parser(featureStateService, expression);
         boolean result = parser.parseOr();
         parser.skipSpaces();
         if (parser._pos != expression.length()) {
            throw new IllegalArgumentException("Unexpected text at " + parser._pos);
         }
         return result;
      } catch (IllegalArgumentException e) {
         _logger.warn("Invalid feature expression '" + expression + "': " + e.getMessage());
         return false;
      }
   }

   private static boolean isFeatureEnabled(FeatureStateService service, String name) {
      Feature feature = Feature.fromValue(name);
      if (feature == null) {
         try {
            feature = Feature.valueOf(name);
         } catch (IllegalArgumentException e) {
            return false;
         }
      }
      return service != null && service.isEnabled(feature);
   }

   /**
    * Recursive descent parser: or := and ('|' and)*; and := unary ('&amp;' unary)*;
    * unary := '!' unary | '(' or ')' | name.
    */
   private static final class Parser {
      private final FeatureStateService _service;
      private final String _text;
      private int _pos;

      Parser(FeatureStateService service, String text) {
         _service = service;
         _text = text;
      }

      boolean parseOr() {
         boolean value = parseAnd();
         while (accept('|')) {
            // Both sides are parsed, so that the whole expression is checked.
            boolean right = parseAnd();
            value = value || right;
         }
         return value;
      }

      boolean parseAnd() {
         boolean value = parseUnary();
         while (accept('&')) {
            boolean right = parseUnary();
            value = value && right;
         }
         return value;
      }

      boolean parseUnary() {
         if (accept('!')) {
            return !parseUnary();
         }
         if (accept('(')) {
            boolean value = parseOr();
            if (!accept(')')) {
               throw new IllegalArgumentException("Missing ')' at " + _pos);
            }
            return value;
         }
         skipSpaces();
         int start = _pos;
         while (_pos < _text.length()
               && (Character.isLetterOrDigit(_text.charAt(_pos))
                     || "_.-".indexOf(_text.charAt(_pos)) >= 0)) {
            _pos++;
         }
         if (start == _pos) {
            throw new IllegalArgumentException("Feature name expected at " + _pos);
         }
         return isFeatureEnabled(_service, _text.substring(start, _pos));
      }

      /**
       * Consumes the operator (doubled for '&amp;' and '|' when written so).
       */
      boolean accept(char c) {
         skipSpaces();
         if (_pos < _text.length() && _text.charAt(_pos) == c) {
            _pos++;
            if ((c == '&' || c == '|') && _pos < _text.length() && _text.charAt(_pos) == c) {
               _pos++;
            }
            return true;
         }
         return false;
      }

      void skipSpaces() {
         while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos))) {
            _pos++;
         }
      }
   }
}
