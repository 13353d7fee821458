package com.vmware.vise.vim.commons.i18n;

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
 * Resolves messages by specifying related fields and their replacement values.
 *
 */
public class MessageResolver {

    private static final Log _logger =
            LogFactory.getLog(MessageResolver.class);

    /**
     * May be null, in which case every key resolves to null.
     */
    private Map<String, CatalogEntry> _catalogDictionary = null;
    private final Locale _locale;

    private static final String DEFAULT_SEPARATOR = ",";
    private static final String MSG_FORMAT = ".msg";

    public MessageResolver(
            Map<String,CatalogEntry> catalogDictionary,
            Locale locale) {
        this._catalogDictionary = catalogDictionary;
        // A null locale falls back to the JVM default used by the number and date formatters.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        this._locale = locale;
    }

    /**
     * get message
     * @param key
     * @param params : parameter array with name-value pairs
     * @return message - the catalog value if params is null, otherwise the
     * message with its embedded variables replaced by their values from
     * params. Null if the key is not in the catalog.
     */
    public String getLocalizedMessage(String key, KeyAnyValue[] params) {
        if (key == null) {
            return null;
        }
        CatalogEntry catalogEntry = _catalogDictionary == null ? null :
            _catalogDictionary.get(key);
        return (catalogEntry == null ? null :
            resolve(key, catalogEntry.getValue(), params));
    }

    /**
     * resolve the embedded variables in messages
     * @param key the message key, used for logging
     * @param value
     * @param params : parameter array with name-value pairs
     * @return the message with its embedded variables replaced
     * by their values from params. Variables resolving to null are left
     * unchanged.
     */
    private String resolve(String key, String value, KeyAnyValue[] params) {
        // With null params the catalog text is returned with its placeholders untouched.
        if (value == null) {
            return null;
        } else if (params == null) {
            return value;
        }
        String result = value;
        boolean hasSquareBrackets = false;

        // The placeholder style is chosen once. Braces win if any '{' is present, otherwise square
        // brackets are used, so a message mixing both resolves only its brace placeholders.
        int startIndex = value.indexOf('{');
        if (startIndex == -1) {
            startIndex = value.indexOf('[');
            hasSquareBrackets = (startIndex != -1);
        }

        // The end is the first closing character in the text. If it comes before the start, the
        // loop never runs, so "a}{0}" resolves nothing.
        int endIndex = hasSquareBrackets
                ? value.indexOf(']')
                : value.indexOf('}');
        // An empty params array also leaves the message unchanged.
        while (startIndex != -1
                && endIndex != -1
                && startIndex < endIndex
                && params.length > 0) {
            String matchedStr = value.substring(startIndex + 1, endIndex);
            String matchedVal = valueForVariable(matchedStr, params);
            // A variable resolving to null keeps its placeholder literally in the result.
            if (matchedVal == null) {
                _logger.error("Null value for variable " + matchedStr + " in key " + key);
            } else {
                String replaced;
                if (hasSquareBrackets) {
                    replaced = "[" + matchedStr + "]";
                } else {
                    replaced = "{" + matchedStr + "}";
                }
                // String.replace substitutes every occurrence, so a repeated placeholder is filled
                // on its first encounter. Scanning then continues on the remaining original text,
                // never on result, so substituted values containing brackets are not parsed again.
                // Example: "{0} of {1}" continues with " of {1}".
                result = result.replace(replaced, matchedVal);
            }

            // Advance start past the last match.
            value = value.substring(endIndex + 1);
            if (hasSquareBrackets) {
                startIndex = value.indexOf('[');
                endIndex = value.indexOf(']');
            } else {
                startIndex = value.indexOf('{');
                endIndex = value.indexOf('}');
            }
        }

        return result;
    }

    /**
     * get the message of a certain variable (inlcuding embedded variable)
     * @param variableName
     * @param params : parameter array with name-value pairs
     * @return value of the variable
     */
    private String valueForVariable(String variableName, KeyAnyValue[] params) {
        String result;

        // Form "<arg>?@<property>": the character just before '@' is dropped along with '@'. For
        // example "x.@p" reads arg "x" and property "p".
        int atIndex = variableName.indexOf('@');
        if (atIndex == -1) {
            // Query parameters directly.
            result = valueFromArgsAsString(variableName, params);
        } else {
            // Query the message for the derived key
            String enumValue = valueFromArgsAsString(
                    variableName.substring(0, Math.max(atIndex - 1, 0)), params);
            if (enumValue == null) {
                return null;
            }

            String propertyName = variableName.substring(atIndex + 1);
            // The first dot-separated segment is stripped before lookup. With property "p" and
            // value "ON", "p.ON.label" is looked up as "ON.label". A missing key yields null, so
            // the placeholder stays.
            String derivedKey = String.format(
                    "%1$s.%2$s.label", propertyName, enumValue);

            // Call get recursively since the derived key could contain
            // nested variables.
            result = getLocalizedMessage(
                    derivedKey.substring(derivedKey.indexOf('.') + 1),
                    params);
        }

        return result;
    }

    /**
     * get the message of a certain variable.
     * @param key
     * @param params : parameter array with name-value pairs
     * @return value of the variable(including embedded variable)
     */
    private String valueFromArgsAsString(String key, KeyAnyValue[] params) {
        if (params == null) {
            return null;
        }

        // Lookup order is an exact argument match, then a ".msg" suffix, then
        // "<index|name>,<format>[,<sub-format>]". If none applies, the variable name itself is
        // returned, so "{foo}" becomes "foo".
        ValueResult valueResult = valueFromArgs(key, params);
        if (valueResult.isFound()) {
            String result = valueToString(valueResult.getValue());
            // If the key is an integer, the value is considered to be
            // a message ID.
            try {
                // A numeric argument key means its value is itself a catalog key. If that key
                // cannot be localized, the raw value is kept.
                Integer.parseInt(key);
                // Value is a message ID, resolve the message.
                String message = LocalizationUtil.getLocalizedMessage(result, null);
                return message == null ? result : message;
            } catch (NumberFormatException e) {
                // Value is a final result.
                return result;
            }
        } else if (key.endsWith(MSG_FORMAT)) {
            // <qualified name>.msg
            key = key.substring(0, key.indexOf(MSG_FORMAT));
            // The name is cut at the first ".msg", and the recursion returns the shortened name
            // when nothing matches.
            return valueFromArgsAsString(key, params);
        } else if (key.indexOf(',') > 0) {
            // <index | qualified name>,<format>[,<sub-format>]
            String[] components = key.split(DEFAULT_SEPARATOR);
            // Requires a comma after at least one character. More than three components fall
            // through and return the variable text unchanged.
            if (components.length <= 3) {
                Object value = null;
                try {
                    // A numeric first component is a 0-based position in params. Anything else is
                    // looked up by name. An out-of-range index is logged and leaves the value
                    // null.
                    int argIndex = Integer.parseInt(components[0]);
                    if (argIndex < 0 || argIndex >= params.length) {
                        _logger.error("Invalid argument index (" + argIndex
                            + ") in property '" + key + "'. Maximum allowed: "
                            + (params.length - 1 + " (0-based)."));
                    } else {
                        KeyAnyValue keyAnyValue = params[argIndex];
                        value = keyAnyValue != null ? keyAnyValue.getValue()
                            : null;
                    }
                } catch (NumberFormatException e) {
                    ValueResult valResult = valueFromArgs(components[0], params);
                    value = valResult != null && valResult.isFound()
                        ? valResult.getValue() : null;
                }
                // A missing or null argument returns the variable text without any format error.
                // Example: "0,I,l" with 1234567 gives "1,234,567" in an English locale.
                if (value != null) {
                    try {
                        String formatSpecStr = components.length >= 2
                                ? components[1] : null;
                        String subFormatSpecStr = components.length >= 3
                                ? components[2] : null;
                        FormatSpec formatSpec =
                                FormatSpec.fromFormatSpecString(formatSpecStr);
                        if (formatSpec == null) {
                            throw new ParseException("Invalid format spec: "
                                    + formatSpecStr);
                        }
                        return formatSpec.formatValue(
                                value, subFormatSpecStr, _locale);
                    } catch (ParseException e) {
                        _logger.error(
                                "Invalid message argument: " + key + ".", e);
                        // A bad format or sub-format returns the whole variable text, e.g. "0,Q".
                        return key;
                    }
                }
            }
        }

        return key;
    }

    /**
     * Search in args for a KeyAnyValue object that has a key equal to the key argument and return its value
     *
     * @param key
     *            the key to search for
     * @param args
     *            the search data structure
     * @return the value of the KeyAnyValue object that has a key to the key argument
     */
    private <T> ValueResult valueFromArgs(String key, T[] args) {
        if (args == null) {
            return ValueResult.NOT_FOUND;
        }

        // Only the first two segments are used. "a.b.c" matches argument "a" and then searches its
        // nested array for "b" alone.
        String[] keys = key.split("\\.");

        // Match the first key segment.
        for (T arg : args) {
            KeyAnyValue argKeyAnyValue = null;
            if (arg != null) {
                if (arg instanceof KeyAnyValue) {
                    argKeyAnyValue = (KeyAnyValue) arg;
                }

                if (argKeyAnyValue == null) {
                    continue;
                }

                // A match needs either the argument key equal to the whole key, or a dotted key
                // whose first segment equals the argument key.
                String vmodlKeyStr = getKey(argKeyAnyValue);
                // When possible we try to resolve the whole remaining key path
                // if the key segment is a match.
                if ((vmodlKeyStr.equals(key) || keys.length > 1)
                    && (vmodlKeyStr.equals(keys[0]) || vmodlKeyStr.equals(key))) {
                    Object argValue = getValue(argKeyAnyValue);
                    if (keys.length > 1 && argValue instanceof KeyAnyValue[]) {
                        // Recursive call for nested data objects.
                        return valueFromArgs(
                            keys[1], (KeyAnyValue[]) argValue);
                    }

                    // Return the value of the match, since in this case we have
                    // a single key.
                    Object vmodlValue = getValue(argKeyAnyValue);
                    // Found is reported even when the value is null, which separates "present but
                    // null" from absent.
                    return new ValueResult(true, vmodlValue);
                }
            }
        }

        return ValueResult.NOT_FOUND;
    }

    private String getKey(KeyAnyValue keyAnyValue) {
        if (keyAnyValue != null) {
            return keyAnyValue.getKey();
        }

        return null;
    }

    private Object getValue(KeyAnyValue keyAnyValue) {
        if (keyAnyValue != null) {
            return keyAnyValue.getValue();
        }

        return null;
    }

    /**
     * Converts different vmodl context value object types to string using the following rules:
     * <ol>
     * <li>If the value is a String, then the value of the string is returned.
     * <li>If the value is a List or a String array, then the value elements are joined using comma and the
     * resulting string is returned.
     * <li>In other cases the {@link Object#toString()} method is used.
     * </ol>
     *
     * @param value
     *            the value to convert
     *
     * @return String representation of the value
     */
    private static String valueToString(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            return (String) value;
        } else if (value instanceof List<?>) {
            // The cast is unchecked. joinList calls toString on each element, so non-String
            // elements still join.
            @SuppressWarnings({ "unchecked" })
            List<String> linkedList = (List<String>) value;
            return joinList(linkedList, DEFAULT_SEPARATOR);
        } else if (value instanceof String[]) {
            return joinList(
                    Arrays.asList((String[]) value), DEFAULT_SEPARATOR);
        }

        return value.toString();
    }

    /**
     * Joins the elements of a list; null elements are written as empty strings.
     *
     * @param input
     *            the list of values to join
     * @param separator
     *            the string separating values in the list
     * @return String with the values of the given list joined using the separator.
     */
    private static String joinList(List<?> input, String separator) {
        if (input == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < input.size(); i++) {
            if (i != 0) {
                builder.append(separator);
            }

            if (input.get(i) != null) {
                String valToString = input.get(i).toString();
                builder.append(valToString);
            }
        }

        return builder.toString();
    }

    /**
     * Used to indicates status about variable existence in args
     */
    private static class ValueResult {

        /**
         * One shared instance serves every miss.
         */
        private static final ValueResult NOT_FOUND = new ValueResult(false,
                null);
        private final boolean _found;
        private final Object _value;

        private ValueResult(boolean found, Object value) {
            this._found = found;
            this._value = value;
        }

        /**
         * Returns whether the key exists in args or not
         * @return Returns true it the key exists in args, otherwise false
         */
        private boolean isFound() {
            return _found;
        }

        /**
         * Returns the value associated with the key in args
         * @return Returns the value associated with the key in args, otherwise null
         */
        private Object getValue() {
            return _value;
        }
    }

    static class ParseException extends Exception {

        private static final long serialVersionUID = 1L;

        public ParseException(String message) {
            super(message);
        }
    }

    /**
     * FormatSpec
     *
     */
    enum FormatSpec {

        /**
         * Spec letters are matched case-insensitively, so "x" and "X" both select HEX.
         */
        CHARACTER("C") {
            @Override
            public String formatValue(Object value, String subFormatSpec, Locale locale) {
                return valueToString(value);
            }
        },
        INTEGER("I") {
            @Override
            public String formatValue(Object value, String subFormatSpec, Locale locale) throws ParseException {
                return value == null
                        ? null
                        : formatLong(toLong(value), subFormatSpec, locale);
            }
        },
        FLOATING("F") {

            private String formatBigDecimal(
                BigDecimal value, String subFormatSpec, Locale locale)
                        throws ParseException {
                // A floating value needs a sub-format: "s" gives plain digits, "m" gives
                // hundredths as a percentage, "l" gives locale grouping. Null or anything else
                // throws.
                if (SUBFORMAT_SPEC_SHORT.equalsIgnoreCase(subFormatSpec)) {
                    return value.toPlainString();
                } else if (SUBFORMAT_SPEC_MEDIUM.equalsIgnoreCase(subFormatSpec)) {
                    // Dividing by 100 always terminates, so divide without a MathContext cannot
                    // throw. Example: 2550 gives "25.5%".
                    return String.valueOf(value.divide(HUNDRED)) + '%';
                } else if (SUBFORMAT_SPEC_LONG.equalsIgnoreCase(subFormatSpec)) {
                    DecimalFormat formatter =
                            (DecimalFormat) NumberFormat
                                    .getNumberInstance(locale);
                    formatter.setGroupingUsed(true);
                    return formatter.format(value);
                }
                throw new ParseException("Invalid sub-format spec: " + subFormatSpec);
            }

            @Override
            public String formatValue(Object value, String subFormatSpec, Locale locale) throws ParseException {
                if (value == null) {
                    return null;
                } else if (value instanceof BigDecimal) {
                    return formatBigDecimal((BigDecimal) value, subFormatSpec, locale);
                } else if (value instanceof BigInteger) {
                    return formatBigDecimal(
                            new BigDecimal((BigInteger) value), subFormatSpec, locale);
                } else if (value instanceof Double || value instanceof Float) {
                    // Going through the value's text keeps its decimal form, so 0.1 stays 0.1
                    // instead of its binary expansion.
                    return formatBigDecimal(
                            new BigDecimal(((Number) value).toString()),
                            subFormatSpec,
                            locale);
                } else if (value instanceof Number) {
                    // Other Numbers pass through longValue.
                    return formatBigDecimal(
                            new BigDecimal(((Number) value).longValue()),
                            subFormatSpec,
                            locale);
                } else if (value instanceof String) {
                    try {
                        return formatBigDecimal(
                                new BigDecimal((String) value), subFormatSpec, locale);
                    } catch (NumberFormatException e) {
                        throw new ParseException("The string is not a number: " + value);
                    }
                }
                throw new ParseException("The value is not a number: " + value);
            }
        },
        DATE("D") {
            @Override
            public String formatValue(Object value, String subFormatSpec, Locale locale) throws ParseException {
                return formatCalendar(value, subFormatSpec, locale, true);
            }
        },
        TIME("T") {
            @Override
            public String formatValue(Object value, String subFormatSpec, Locale locale) throws ParseException {
                return formatCalendar(value, subFormatSpec, locale, false);
            }
        },
        HEX("x") {
            @Override
            public String formatValue(Object value, String subFormatSpec, Locale locale) throws ParseException {
                // HEX ignores the sub-format.
                return value == null
                        ? null
                        : ("0x" + toHexString(toLong(value)));
            }
        },;

        static final String SUBFORMAT_SPEC_SHORT = "s";
        static final String SUBFORMAT_SPEC_MEDIUM = "m";
        static final String SUBFORMAT_SPEC_LONG = "l";
        /**
         * "x" is accepted only by the integer formatter.
         */
        static final String SUBFORMAT_SPEC_HEX = "x";

        private static final BigDecimal HUNDRED = new BigDecimal(100);

        private final String _specString;

        FormatSpec(String specString) {
            this._specString = specString;
        }

        public String getFormatSpecString() {
            return _specString;
        }

        public static FormatSpec fromFormatSpecString(String formatSpecStr) {
            // A null or empty spec yields null, which the caller turns into a ParseException.
            if (StringUtil.isNullOrEmpty(formatSpecStr)) {
                return null;
            }

            for (FormatSpec formatSpec : FormatSpec.values()) {
                if (formatSpec._specString.equalsIgnoreCase(formatSpecStr)) {
                    return formatSpec;
                }
            }

            return null;
        }

        abstract public String formatValue(Object value, String subFormatSpec, Locale locale)
                throws ParseException;

        protected String formatCalendar(Object value, String subFormatSpec, Locale locale, boolean isDate)
                throws ParseException {
            if (value == null) {
                return null;
            }

            Date date = null;
            if (value instanceof Calendar) {
                date = ((Calendar) value).getTime();
            } else if (value instanceof Date) {
                date = (Date) value;
            }

            if (date == null) {
                throw new ParseException("The value is not a date: " + value);
            }

            int style;
            // Date and time styles accept only "s", "m" or "l". A null sub-format throws.
            if (SUBFORMAT_SPEC_SHORT.equalsIgnoreCase(subFormatSpec)) {
                style = DateFormat.SHORT;
            } else if (SUBFORMAT_SPEC_LONG.equalsIgnoreCase(subFormatSpec)) {
                style = DateFormat.LONG;
            } else if (SUBFORMAT_SPEC_MEDIUM.equalsIgnoreCase(subFormatSpec)) {
                style = DateFormat.MEDIUM;
            } else {
                throw new ParseException("Invalid sub-format spec: " + subFormatSpec);
            }

            DateFormat formatter;
            if (isDate) {
                formatter = DateFormat.getDateInstance(style, locale);
            } else {
                formatter = DateFormat.getTimeInstance(style, locale);
            }

            return formatter.format(date);
        }

        protected long toLong(Object value) throws ParseException {
            long longValue;
            // Number fractions are truncated. Strings must be plain decimal integers.
            if (value instanceof Number) {
                longValue = ((Number) value).longValue();
            } else if (value instanceof String) {
                try {
                    longValue = Long.parseLong((String) value);
                } catch (NumberFormatException e) {
                    throw new ParseException("The string is not an integer number: " + value);
                }
            } else {
                throw new ParseException("The value is not an integer number: " + value);
            }
            return longValue;
        }

        protected String toHexString(long longValue) {
            String result = Long.toHexString(longValue);
            // The width is trimmed to the smallest fitting type: -2 gives "FE", 255 gives "FF",
            // 300 gives "12C". Values outside int keep all 16 digits. Math.max guards strings
            // shorter than the width.
            if (longValue >= Byte.MIN_VALUE && longValue <= Byte.MAX_VALUE) {
                result = result.substring(Math.max(result.length() - 2, 0));
            } else if (longValue >= Short.MIN_VALUE && longValue <= Short.MAX_VALUE) {
                result = result.substring(Math.max(result.length() - 4, 0));
            } else if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                result = result.substring(Math.max(result.length() - 8, 0));
            }
            return result.toUpperCase();
        }

        protected String formatLong(long value, String subFormatSpec, Locale locale)
                throws ParseException {
            if (SUBFORMAT_SPEC_SHORT.equalsIgnoreCase(subFormatSpec)) {
                return String.valueOf(value);
            } else if (SUBFORMAT_SPEC_LONG.equalsIgnoreCase(subFormatSpec)) {
                // Integer instance with grouping, e.g. 1234567 gives "1,234,567" in an English
                // locale.
                DecimalFormat formatter =
                        (DecimalFormat) NumberFormat
                                .getIntegerInstance(locale);
                formatter.setGroupingUsed(true);
                return formatter.format(value);
            } else if (SUBFORMAT_SPEC_MEDIUM.equalsIgnoreCase(subFormatSpec)) {
                // Integer division truncates: 2550 gives "25%" and -150 gives "-1%".
                return String.valueOf(value / 100) + '%';
            } else if (SUBFORMAT_SPEC_HEX.equalsIgnoreCase(subFormatSpec)) {
                return "0x" + toHexString(value);
            }
            throw new ParseException("Invalid sub-format spec: " + subFormatSpec);
        }
    }
}
