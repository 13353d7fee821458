/*
 * Resolves a message key against a catalog map and fills the placeholders in its text from an
 * array of KeyAnyValue arguments. getLocalizedMessage finds the entry, resolve scans for {name}
 * placeholders (or [name] when the text has no '{'), and valueForVariable turns each placeholder
 * into text. Plain names and dotted paths are matched against argument keys by valueFromArgs; a
 * ".msg" suffix is stripped and retried, and "arg,spec[,sub]" placeholders are formatted with the
 * FormatSpec enum in the resolver's locale. Values of numeric-named arguments are localized
 * through the global LocalizationUtil manager, while '@' placeholders recurse into this resolver's
 * own catalog. Formatting failures are logged and leave the placeholder's raw text in the message.
 */
package com.vmware.vise.vim.commons.i18n;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.util.StringUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves localized messages from a catalog dictionary and substitutes
 * their arguments.
 */
public class MessageResolver {
   private final static Log _logger = LogFactory
         .getLog(MessageResolver.class);
   /**
    * May be null, in which case every lookup returns null.
    */
   private Map<String, CatalogEntry> _catalogDictionary = null;
   private final Locale _locale;

   // Separator for joined list values and for format tokens in a variable
   private final static String DEFAULT_SEPARATOR = ",";

   private final static String MSG_FORMAT = ".msg";

   /**
    * The locale affects only FormatSpec formatting; lookups through LocalizationUtil use the
    * global manager instead.
    */
   public MessageResolver(Map<String, CatalogEntry> catalogDictionary,
         Locale locale) {
      _catalogDictionary = catalogDictionary;
      // If no locale is specified, use the default locale for the JVM
      if (locale == null) {
         locale = Locale.getDefault();
      }
      _locale = locale;
   }

   /**
    * Returns null for a null key or an unknown key; a null args array returns the catalog text
    * with placeholders untouched.
    */
   public String getLocalizedMessage(String key, KeyAnyValue[] arg) {
      if (key == null) {
         return null;
      }

      CatalogEntry catalogEntry =
            _catalogDictionary == null ? null : _catalogDictionary.get(key);

      return catalogEntry == null ? null : resolve(key, catalogEntry.getValue(),
            arg);
   }

   /**
    * The brace style is chosen once: if the text has any '{', only curly placeholders are filled,
    * otherwise only square ones. Example: text "Host {name} down" with an argument keyed "name"
    * valued "esx1" gives "Host esx1 down".
    */
   private String resolve(String key, String value, KeyAnyValue[] arg) {
      boolean usingSquareBraces = false;
      if (value == null) {
         return null;
      }
      if (arg == null) { // can be null for parameterless properties
         return value;
      }
      String retValue = value;
      int lBrace = value.indexOf('{');
      if (lBrace == -1) {
         lBrace = value.indexOf('[');
         usingSquareBraces = lBrace != -1;
      }
      int rBrace;
      if (usingSquareBraces) {
         rBrace = value.indexOf(']');
      } else {
         rBrace = value.indexOf('}');
      }
      // Scanning ends when no pair remains, when a closing brace comes before the next opening
      // one, or when the argument array is empty, which returns the text unchanged.
      while (lBrace != -1 && rBrace != -1 && lBrace < rBrace
            && arg.length > 0) {
         String variable = value.substring(lBrace + 1, rBrace);
         String newValue = valueForVariable(variable, arg);
         // A null comes only from a found argument with a null value or a failed '@' lookup; such
         // placeholders stay in the text as written. An unmatched name is not null: the name
         // itself replaces the placeholder, so "{missing}" becomes "missing".
         if (newValue == null) {
            _logger.error("Null value for variable " + variable
                  + " in key " + key);
         } else {
            String oldValue;
            if (usingSquareBraces) {
               oldValue = '[' + variable + ']';
            } else {
               oldValue = '{' + variable + '}';
            }
            // String.replace substitutes every occurrence, so a placeholder used twice is filled
            // on its first visit and later visits change nothing.
            retValue = retValue.replace(oldValue, newValue);
         }
         // Scanning continues on the rest of the original text, not on retValue, so braces inside
         // substituted values are never treated as placeholders.
         value = value.substring(rBrace + 1);
         if (usingSquareBraces) {
            lBrace = value.indexOf('[');
            rBrace = value.indexOf(']');
         } else {
            lBrace = value.indexOf('{');
            rBrace = value.indexOf('}');
         }
      }
      return retValue;
   }

   /**
    * Resolves a variable against the arguments. A variable without '@' is
    * looked up directly; otherwise the attribute before the '@' is looked up
    * and a label key built from the part after the '@' and that value is
    * localized.
    */
   private String valueForVariable(String variable, KeyAnyValue[] arg) {
      // round 1
      int hasAt = variable.indexOf('@');
      if (hasAt == -1) {
         return valueFromArgsAsString(variable, arg);
      }

      // Round 2: the form is "x.@p", so the character before '@' is dropped too.
      String attr = variable.substring(0, Math.max(hasAt - 1, 0));
      String val = valueFromArgsAsString(attr, arg);
      if (val == null) {
         return null;
      }
      String subKey = variable.substring(hasAt + 1);
      String str = String.format("%1$s.%2$s.label", subKey, val);
      int pos = str.indexOf(".");
      String newKey = str.substring(pos + 1);

      // Recurses into this resolver's own catalog with the same arguments, so the label text can
      // itself contain placeholders.
      return getLocalizedMessage(newKey, arg);
   }

   private String valueFromArgsAsString(String property, KeyAnyValue[] arg) {
      if (arg == null) {
         return null;
      }

      ValueResult valueResult = valueFromArgs(property, arg);

      if (valueResult.isFound()) {
         String key = valueToString(valueResult.getValue());
         try {
            // A numeric property has its value localized when possible
            Integer.parseInt(property);

            String localizedMessage =
                  LocalizationUtil.getLocalizedMessage(key, null);
            if (localizedMessage == null) {
               return key;
            } else {
               return localizedMessage;
            }
         } catch (NumberFormatException nfe) {
            // A named property returns its value as is
            return key;
         }
      }

      // If it ends with ".msg" chop that off and look it up again.
      if (property.endsWith(MSG_FORMAT)) {
         property = property.substring(0, property.indexOf(MSG_FORMAT));
         return valueFromArgsAsString(property, arg);
      }

      // A comma at position 0 does not count, so such a property is returned as is.
      if (property.indexOf(',') > 0) {
         // Format: argument,formatSpec[,subFormatSpec] where argument is an
         // index into the arguments or a property name.
         String[] tokens = property.split(DEFAULT_SEPARATOR);
         if (tokens.length > 3) {
            return property;
         }

         Object value = null;
         try {
            // A numeric first token picks the argument by position, not by key: "1,F,s" formats
            // arg[1] whatever its key is.
            int argIndex = Integer.parseInt(tokens[0]);
            if (argIndex >= 0 && argIndex < arg.length) {
               KeyAnyValue kav = arg[argIndex];
               value = kav != null ? kav.getValue() : null;
            } else {
               _logger.error("Invalid argument index (" + argIndex
                     + ") in property '" + property
                     + "'. Maximum allowed: " + (arg.length - 1) + " (0-based).");
            }
         } catch (NumberFormatException e) {
            // Not an index: look the value up by name.
            valueResult = valueFromArgs(tokens[0], arg);
            if (valueResult != null && valueResult.isFound()) {
               value = valueResult.getValue();
            }
         }
         // If no value was found, the whole property text such as "1,I,l" replaces the
         // placeholder.
         if (value != null) {
            try {
               String formatSpec = tokens.length >= 2 ? tokens[1] : null;
               String subFormatSpec = tokens.length >= 3 ? tokens[2] : null;
               FormatSpec fs = FormatSpec.fromFormatSpecString(formatSpec);
               if (fs == null) {
                  throw new ParseException(
                        "Invalid format spec: " + formatSpec);
               }
               // Example: value 1234567 with "0,I,l" and an English locale gives "1,234,567".
               return fs.formatValue(value, subFormatSpec, _locale);
            } catch (ParseException e) {
               _logger.error("Invalid message argument: "
                     + property + ".", e);

               return property;
            }
         }
      }

      return property;
   }

   /**
    * Generic so the same search works on KeyValue and KeyAnyValue arrays. For "host.name", the
    * first argument keyed "host" (or keyed with the whole dotted string) matches; if its value is
    * a KeyValue or KeyAnyValue array, that array is searched for "name", otherwise its value is
    * returned as is. Only the second path segment is passed down, so "a.b.c" searches the nested
    * array for "b". The first matching argument wins.
    */
   private <T> ValueResult valueFromArgs(String property, T[] arg) {
      if (arg == null) {
         return ValueResult.NOT_FOUND;
      }

      String[] propertyPath = property.split("\\.");
      for (T kvp : arg) {
         KeyValue kv = null;
         KeyAnyValue kav = null;

         if (kvp != null) {
            if (kvp instanceof KeyValue) {
               kv = (KeyValue) kvp;
            } else if (kvp instanceof KeyAnyValue) {
               kav = (KeyAnyValue) kvp;
            }

            if (kv != null || kav != null) {
               String key = getKey(kv, kav);

               // Match the whole property, or its first path segment when
               // the property is a dotted path; nested arrays are searched
               // with the next path segment.
               if ((key.equals(property) || propertyPath.length > 1)
                     && (key.equals(propertyPath[0]) || key.equals(property))) {
                  Object valuePath = getValue(kv, kav);

                  if (propertyPath.length > 1 && (valuePath instanceof KeyAnyValue[]
                        || valuePath instanceof KeyValue[])) {
                     @SuppressWarnings("unchecked")
                     T[] subValuePath = (T[]) valuePath;
                     return valueFromArgs(propertyPath[1], subValuePath);
                  }

                  Object val = getValue(kv, kav);
                  return new ValueResult(true, val);
               }
            }
         }
      }

      return ValueResult.NOT_FOUND;
   }

   private String getKey(KeyValue kv, KeyAnyValue kav) {
      if (kv != null) {
         return kv.getKey();
      } else if (kav != null) {
         return kav.getKey();
      } else {
         return null;
      }
   }

   private Object getValue(KeyValue kv, KeyAnyValue kav) {
      if (kv != null) {
         return kv.getValue();
      } else if (kav != null) {
         return kav.getValue();
      } else {
         return null;
      }
   }
   

   /**
    * Lists and String arrays are joined with ","; null elements become empty, so ["a", null, "b"]
    * gives "a,,b".
    */
   private static String valueToString(Object value) {
      if (value == null) {
         return null;
      }

      if (value instanceof String) {
         return (String) value;
      }

      if (value instanceof List) {
         return joinList((List<?>) value, DEFAULT_SEPARATOR);
      }

      if (value instanceof String[]) {
         return joinList(Arrays.asList((String[]) value), DEFAULT_SEPARATOR);
      }

      return value.toString();
   }

   private static String joinList(List<?> list, String separator) {
      if (list == null) {
         return null;
      }

      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < list.size(); i++) {
         if (i != 0) {
            sb.append(separator);
         }
         if (list.get(i) != null) {
            sb.append(list.get(i).toString());
         }
      }

      return sb.toString();
   }

   /**
    * Separates "not found" from "found with a null value", which callers treat differently.
    */
   private static class ValueResult {
      private static final ValueResult NOT_FOUND =
            new ValueResult(false, null);

      private final boolean _found;
      private final Object _value;

      private ValueResult(boolean found, Object value) {
         _found = found;
         _value = value;
      }

      private boolean isFound() {
         return _found;
      }

      private Object getValue() {
         return _value;
      }
   }

   /**
    * Spec letters are matched case-insensitively, so "i" selects INTEGER and "X" selects HEX.
    */
   enum FormatSpec {
      // Character, just get string conversion:
      CHARACTER("C") {
         @Override
         public String formatValue(Object value, String formatDetail,
               Locale locale) {
            return MessageResolver.valueToString(value);
         }
      },

      // Integer number: [s]hort, [l]ong, [m]edium or [x] hex
      INTEGER("I") {
         @Override
         public String formatValue(Object value, String subFormatSpec,
               Locale locale) throws ParseException {
            if (value == null) {
               return null;
            }

            // Fractional values are truncated by longValue: 3.9 becomes 3.
            long num = toLong(value);

            // A null or unknown sub spec matches none of the branches and throws, which the caller
            // turns into the raw placeholder text.
            if (SUBFORMAT_SPEC_SHORT.equalsIgnoreCase(subFormatSpec)) {
               return String.valueOf(num);
            } else if (SUBFORMAT_SPEC_LONG.equalsIgnoreCase(subFormatSpec)) {
               NumberFormat nf = NumberFormat.getIntegerInstance(locale);
               DecimalFormat df = (DecimalFormat) nf;
               df.setGroupingUsed(true);
               return df.format(num);
            } else if (SUBFORMAT_SPEC_MEDIUM.equalsIgnoreCase(subFormatSpec)) {
               // Integer division truncates: 4567 gives "45%".
               return String.valueOf(num / 100) + '%';
            } else if (SUBFORMAT_SPEC_HEX.equalsIgnoreCase(subFormatSpec)) {
               return "0x" + toHexString(num);
            } else {
               throw new ParseException(
                     "Invalid sub-format spec: " + subFormatSpec);
            }
         }

      },

      // Floating point number: [s]hort, [l]ong or [m]edium
      FLOATING("F") {

         @Override
         public String formatValue(Object value, String subFormatSpec,
               Locale locale) throws ParseException {
            if (value == null) {
               return null;
            }

            // Double and Float go through their toString so 0.1f becomes 0.1 rather than its
            // binary expansion; other non-big Number types use longValue and lose any fraction.
            BigDecimal num;
            if (value instanceof BigDecimal) {
               num = (BigDecimal) value;
            } else if (value instanceof BigInteger) {
               num = new BigDecimal((BigInteger) value);
            } else if (value instanceof Double || value instanceof Float) {
               num = new BigDecimal(((Number) value).toString());
            } else if (value instanceof Number) {
               num = new BigDecimal(((Number) value).longValue());
            } else if (value instanceof String) {
               try {
                  num = new BigDecimal((String) value);
               } catch (NumberFormatException e) {
                  throw new ParseException(
                        "The string is not a number: " + value);
               }
            } else {
               throw new ParseException(
                     "The value is not a number: " + value);
            }

            if (SUBFORMAT_SPEC_SHORT.equalsIgnoreCase(subFormatSpec)) {
               return num.toPlainString();
            } else if (SUBFORMAT_SPEC_LONG.equalsIgnoreCase(subFormatSpec)) {
               // The default number instance rounds to three fraction digits: 1234.5678 gives
               // "1,234.568" for an English locale.
               NumberFormat nf = NumberFormat.getNumberInstance(locale);
               DecimalFormat df = (DecimalFormat) nf;
               df.setGroupingUsed(true);
               return df.format(num);
            } else if (SUBFORMAT_SPEC_MEDIUM.equalsIgnoreCase(subFormatSpec)) {
               // Dividing by 100 always gives a terminating decimal, so BigDecimal.divide without
               // a scale does not throw here; 12.5 gives "0.125%".
               return String.valueOf(num.divide(HUNDRED)) + '%';
            } else {
               throw new ParseException(
                     "Invalid sub-format spec: " + subFormatSpec);
            }
         }

      },

      // Date, with [s]hort, [l]ong or [m]edium
      DATE("D") {
         @Override
         public String formatValue(Object value, String subFormatSpec,
               Locale locale) throws ParseException {
            // Accepts only Calendar or Date values; see formatCalendar.
            return formatCalendar(value, subFormatSpec, locale, true);
         }
      },

      // Time, with [s]hort, [l]ong or [m]edium
      TIME("T") {
         @Override
         public String formatValue(Object value, String subFormatSpec,
               Locale locale) throws ParseException {
            return formatCalendar(value, subFormatSpec, locale, false);
         }
      },

      // Hexadecimal number, as if this was marked an Integer with sub-format
      // spec "x"
      HEX("x") {
         // Any sub spec is ignored, so "x" gives the same text as "I,x".
         @Override
         public String formatValue(Object value, String subFormatSpec,
               Locale locale) throws ParseException {
            if (value == null) {
               return null;
            }

            long num = toLong(value);
            return "0x" + toHexString(num);
         }
      };

      final static String SUBFORMAT_SPEC_SHORT = "s";
      final static String SUBFORMAT_SPEC_MEDIUM = "m";
      final static String SUBFORMAT_SPEC_LONG = "l";
      final static String SUBFORMAT_SPEC_HEX = "x";

      private final static BigDecimal HUNDRED = new BigDecimal(100);

      private final String _specString;

      FormatSpec(String specString) {
         _specString = specString;
      }

      public String getFormatSpecString() {
         return _specString;
      }

      public abstract String formatValue(Object value, String subFormatSpec,
               Locale locale) throws ParseException;

      /**
       * Returns the first enum constant whose letter matches ignoring case, or null for a null,
       * empty or unknown spec.
       */
      public static FormatSpec fromFormatSpecString(String formatSpecStr) {
         if (StringUtil.isNullOrEmpty(formatSpecStr)) {
            return null;
         }

         for (FormatSpec formatSpec : values()) {
            if (formatSpec._specString.equalsIgnoreCase(formatSpecStr)) {
               return formatSpec;
            }
         }

         return null;
      }

      protected String formatCalendar(Object value, String subFormatSpec,
            Locale locale, boolean dateFormat) throws ParseException {
         if (value == null) {
            return null;
         }

         Date date = null;
         if (value instanceof Calendar) {
            // The calendar's own time zone is not carried over; DateFormat formats the instant in
            // the JVM's default zone.
            date = ((Calendar) value).getTime();
         } else if (value instanceof Date) {
            date = (Date) value;
         }
         if (date == null) {
            throw new ParseException("The value is not a date: " + value);
         }

         int formatType;
         if (SUBFORMAT_SPEC_SHORT.equalsIgnoreCase(subFormatSpec)) {
            formatType = DateFormat.SHORT;
         } else if (SUBFORMAT_SPEC_LONG.equalsIgnoreCase(subFormatSpec)) {
            formatType = DateFormat.LONG;
         } else if (SUBFORMAT_SPEC_MEDIUM.equalsIgnoreCase(subFormatSpec)) {
            formatType = DateFormat.MEDIUM;
         } else {
            throw new ParseException(
                  "Invalid sub-format spec: " + subFormatSpec);
         }

         DateFormat df;
         if (dateFormat) {
            df = DateFormat.getDateInstance(formatType, locale);
         } else {
            df = DateFormat.getTimeInstance(formatType, locale);
         }

         return df.format(date);
      }

      /**
       * Numbers outside the long range wrap via longValue; strings must be plain decimal integers,
       * so "0x1F" or "1.5" throws ParseException.
       */
      protected long toLong(Object value) throws ParseException {
         long num;
         if (value instanceof Number) {
            num = ((Number) value).longValue();
         } else if (value instanceof String) {
            try {
               num = Long.parseLong((String) value);
            } catch (NumberFormatException e) {
               throw new ParseException(
                     "The string is not an integer number: " + value);
            }
         } else {
            throw new ParseException(
                  "The value is not an integer number: " + value);
         }

         return num;
      }

      /**
       * Trims two's-complement digits to the narrowest of byte, short or int that holds the value,
       * without padding. Examples: -1 gives "FF", 255 gives "FF", 300 gives "12C", -200 gives
       * "FF38".
       */
      protected String toHexString(long num) {
         String hex = Long.toHexString(num);
         if (num >= Byte.MIN_VALUE && num <= Byte.MAX_VALUE) {
            hex = hex.substring(Math.max(hex.length() - 2, 0));
         } else if (num >= Short.MIN_VALUE && num <= Short.MAX_VALUE) {
            hex = hex.substring(Math.max(hex.length() - 4, 0));
         } else if (num >= Integer.MIN_VALUE && num <= Integer.MAX_VALUE) {
            hex = hex.substring(Math.max(hex.length() - 8, 0));
         }
         hex = hex.toUpperCase();
         return hex;
      }

   }

   /**
    * Distinct from java.text.ParseException; every throw inside the resolver is caught in
    * valueFromArgsAsString and becomes the raw placeholder text.
    */
   static class ParseException extends Exception {
      private static final long serialVersionUID = 1L;

      public ParseException(String message) {
         super(message);
      }
   }
}
