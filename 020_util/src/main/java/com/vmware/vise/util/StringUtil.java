package com.vmware.vise.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Provides common String manipulation functionality
 */
public class StringUtil
{
	/**
	 * The new line string
	 */
	public static final String NEW_LINE = "\n";

	/**
	 * The empty string
	 */
	public static final String EMPTY = "";

	/**
	 * The default pad character
	 */
	public static final String DEFAULT_PAD_CHAR = " ";

	/**
	 * The default indentationSize used for Text Formatting
	 */
	public static final int DEFAULT_INDENTATION_SIZE = 3;

	/**
	 * An empty char array.
	 */
	public static final char[] EMPTY_CHAR_ARR = new char[0];

	/**
	 * The UTF-8 charset.
	 */
	public static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;

	/**
	 * Returns true if specified String is null or its length is zero
	 * 
	 * @param str
	 * @return true/false
	 */
	public static boolean isNullOrEmpty(String str)
	{
		// Returns true only for null or zero length, so a string of spaces is not empty here.
		return (null == str || 0 == str.length());
	}

	/**
	 * Returns null for an empty string, else the string itself.
	 * 
	 * @param str
	 * @return null if str is null or empty, else str
	 */
	public static String returnNullIfEmpty(String str)
	{
		return isNullOrEmpty(str) ? null : str;
	}

	/**
	 * Splits a string at each occurrence of the delimiter (taken literally)
	 * and trims the parts; empty parts are left out.
	 * For example "a, b,,c " split at "," gives {"a", "b", "c"}.
	 * 
	 * @param str
	 * @param delimiter
	 * @return the trimmed parts, or null if str is null
	 */
	public static String[] splitAndTrim(String str, String delimiter)
	{
		if (str == null) {
			return null;
		}
		List<String> parts = new ArrayList<String>();
		for (String part : str.split(Pattern.quote(delimiter))) {
			String trimmed = part.trim();
			if (trimmed.length() > 0) {
				parts.add(trimmed);
			}
		}
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Parses a boolean, ignoring case and surrounding whitespace.
	 * 
	 * @param str
	 * @param defaultValue returned when str is neither "true" nor "false"
	 * @return the parsed value, or defaultValue
	 */
	public static boolean parseBoolean(String str, boolean defaultValue)
	{
		if (str != null) {
			String value = str.trim();
			if ("true".equalsIgnoreCase(value)) {
				return true;
			}
			if ("false".equalsIgnoreCase(value)) {
				return false;
			}
		}
		return defaultValue;
	}

	/**
	 * Determine if a string is null or composed entirely of whitespace.
	 * 
	 * @param str
	 * @return true/false
	 */
	public static boolean isNullOrWhitespace(String str)
	{
		// trim() strips every char up to and including ' ', so control characters count as
		// whitespace here. Non-ASCII spaces such as the no-break space do not.
		return (null == str || 0 == str.trim().length());
	}

	/**
	 * Removes the word up to the last instance of the specified
	 * split/delimiting character
	 * 
	 * @param name
	 * @param splitUpWith
	 * @return The newly formatted name
	 */
	public static Pair<String, String> removeLastWord(
			String name,
			char splitUpWith)
	{
		if (null == name)
		{
			return null;
		}
		// Splits only at the last delimiter, so "a.b.c" with '.' gives ("a.b", "c").
		int index = name.lastIndexOf(splitUpWith);

		if (index == -1)
		{
			// With no delimiter, the whole name goes in the second slot and the first slot is
			// empty.
			return new Pair<String, String>("", name);
		}
		else if (index == name.length() - 1)
		{
			// A trailing delimiter gives an empty second part, e.g. "a.b." gives ("a.b", "").
			return new Pair<String, String>(name.substring(0, index), "");
		}
		else
		{
			return new Pair<String, String>(
					name.substring(0, index),
					name.substring(index + 1));
		}
	}

	/**
	 * Replaces whitespace from and interior trailing and leading whitespace
	 * with single space and returns the resulting string. Returns null if input
	 * is null.
	 * 
	 * @param str
	 * @return
	 */
	public static String stripExcessWhitespace(String str)
	{
		if (null == str)
		{
			return null;
		}

		// Trimming first keeps the ends from becoming a single space, so "  a \t b  " becomes "a
		// b".
		return str.trim().replaceAll("[\\s]+", " ");
	}

	/**
	 * Replaces the word starting at specified index of String
	 * 
	 * @param orig
	 * @param start
	 * @param wordToReplace
	 * @param newWord
	 * @return The new string
	 */
	public static String replaceWord(
			String orig,
			int start,
			String wordToReplace,
			String newWord)
	{
		ValidationUtil.paramsNotNull(orig, wordToReplace, newWord);
		// Only the length of wordToReplace is used; the text at start is not checked against it.
		// start must be within 0..orig.length(), or substring throws. For example, ("foo bar", 4,
		// "bar", "baz") gives "foo baz".
		String origFront = orig.substring(0, start);
		String origBack = orig.substring(start + wordToReplace.length());

		return origFront + newWord + origBack;
	}

	/**
	 * Returns the getIndexedString value of the wished string name to be added
	 * to a list of Strings. The method uses ArrayList, because we want the List
	 * to be dynamic.
	 * 
	 * @param list
	 * @param wishedName
	 * @param separator
	 * @return
	 */
	public static String getIndexedString(
			ArrayList<String> list,
			String wishedName,
			String separator)
	{
		if (isNullOrEmpty(wishedName))
		{
			throw new IllegalArgumentException(
					"Default name cannot be null or empty.");
		}

		if (ArrayUtil.isNullOrEmpty(list))
		{
			return wishedName;
		}

		if (null == separator)
		{
			separator = "";
		}

		String actualName = wishedName;
		Boolean isUnique = false;
		int counter = 1;
		// Matching ignores case, and every clash restarts the scan with the next counter. With
		// list ["Name", "name-1"] and separator "-", the result is "Name-2".
		while (!isUnique)
		{
			isUnique = true;
			for (String item : list)
			{
				if (item.equalsIgnoreCase(actualName))
				{
					actualName = wishedName + separator + counter;
					counter++;
					isUnique = false;
					break;
				}
			}
		}

		return actualName;
	}

	/**
	 * Escapes the target character in the given string where the escape
	 * character is also escaped.
	 * 
	 * @param s
	 *            the string to be escaped.
	 * @param escapeChar
	 *            the escape character.
	 * @param targetChar
	 *            the target to escape.
	 * @param escapeForTargetChar
	 *            the character to use with escapeChar to escape the targetChar.
	 * @return the escaped string or null if s is null.
	 */
	public static String escape(
			String s,
			final char escapeChar,
			final char targetChar,
			final char escapeForTargetChar)
	{
		// These checks run before the null check, so bad character choices throw even when s is
		// null. Distinct characters keep the output decodable.
		if (escapeChar == targetChar)
		{
			throw new IllegalArgumentException(
					"escapeChar should not be the same as targetChar.");
		}

		if (escapeChar == escapeForTargetChar)
		{
			throw new IllegalArgumentException(
					"escapeChar should not be the same as escapeForTargetChar.");
		}

		if (s == null)
		{
			return null;
		}

		return escape(
				s,
				escapeChar,
				new CharacterMapper()
				{
					public char map(char c)
					{
						if (c == targetChar)
							return escapeForTargetChar;
						else
							return '\0';
					}
				});
	}

	/**
	 * Escapes the characters in the given string where the charMapper returns
	 * '\0' for characters that should not be escaped. The behavior is
	 * undefined if the mapper is inconsistent.
	 * 
	 * @param s
	 *            the string to be escaped.
	 * @param escapeChar
	 *            the escape character.
	 * @param mapper
	 *            the mapper used to escape.
	 * @return the escaped string or null if s is null.
	 */
	public static String escape(
			String s,
			char escapeChar,
			CharacterMapper mapper)
	{
		if (mapper == null)
		{
			throw new IllegalArgumentException(
					"charMapper should not be null.");
		}

		if (s == null)
		{
			return null;
		}

		int len = s.length();
		// The extra 10 is only the starting capacity; the builder grows as needed.
		StringBuilder sb = new StringBuilder(len + 10); // leave a little room
														// for escaping
		for (int i = 0; i < len; i++)
		{
			char c = s.charAt(i);
			// The escape character is tested before the mapper, so it is always doubled. With
			// escape '\', target ',' and replacement 'c', "a,b\" becomes "a\cb\\".
			if (c == escapeChar)
			{
				sb.append(escapeChar).append(escapeChar);
				continue;
			}

			char mapChar = mapper.map(c);
			// '\0' means "leave unescaped", so a mapper can never produce a NUL replacement.
			if (mapChar != '\0')
			{
				sb.append(escapeChar).append(mapChar);
				continue;
			}

			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Unescapes the given string where the escape character is also escaped,
	 * replacing the escapeForTargetChar with the targetChar.
	 * 
	 * @param s
	 *            the string to unescape.
	 * @param escapeChar
	 *            the character to escape escapeChar or targetChar.
	 * @param targetChar
	 *            the target we want to unescape.
	 * @param escapeForTargetChar
	 *            the escape for the targetChar.
	 * @return the unescaped string or null if s is null.
	 * @throws ParseException
	 *             if there is an invalid escape sequence.
	 */
	public static String unescape(
			String s,
			final char escapeChar,
			final char targetChar,
			final char escapeForTargetChar)
			throws ParseException
	{
		if (s == null)
		{
			return null;
		}

		return unescape(
				s,
				escapeChar,
				new CharacterMapper()
				{
					public char map(char c)
					{
						if (c == escapeForTargetChar)
							return targetChar;
						else
							return '\0';
					}
				});
	}

	/**
	 * Unescapes the given string where the escape character is also escaped,
	 * replacing the escapeForTargetChar with the targetChar.
	 * 
	 * @param s
	 *            the string to unescape.
	 * @param escapeChar
	 *            the character to escape escapeChar or targetChar.
	 * @param mapper
	 *            the mapper to unescape.
	 * @return the unescaped string or null if s is null.
	 * @throws ParseException
	 *             if there is an invalid escape sequence.
	 */
	public static String unescape(
			String s,
			char escapeChar,
			CharacterMapper mapper)
			throws ParseException
	{
		if (mapper == null)
		{
			throw new IllegalArgumentException(
					"The CharacterMapper should not be null.");
		}

		if (s == null)
		{
			return null;
		}

		int i = 0;
		int len = s.length(), last = len - 1;
		StringBuilder sb = new StringBuilder(len);
		while (i < len)
		{
			char c = s.charAt(i);
			// A lone escape character at the very end is kept as is rather than rejected.
			if (c != escapeChar || i >= last)
			{
				sb.append(c);
				i++;
				continue;
			}

			c = s.charAt(i + 1);
			if (c == escapeChar)
			{
				sb.append(escapeChar);
			}
			else
			{
				char mapChar = mapper.map(c);
				if (mapChar == '\0')
				{
					// The error offset is the index of the escape character that starts the bad
					// pair.
					throw new ParseException(
							"Unrecognized escape sequence: " + escapeChar + c,
							i);
				}
				sb.append(mapChar);
			}

			// Consumes both characters of the escape pair.
			i += 2;
		}
		return sb.toString();
	}

	/**
	 * CharacterMapper is used by StringUtil to escape or unescape a
	 * string given a list of characters to map to another.
	 */
	public interface CharacterMapper
	{
		/**
		 * Maps the character to another character.  Returns '\0' if no mapping exists.
		 * @param c the character to map.
		 * @return the mapped character or '\0' if no mapping exists.
		 */
		char map(char c);
	}

	/**
	 * Describes where the proper padding gets
	 * inserted relative to the current content.
	 */
	public enum PadType
	{
		PAD_LEFT,
		PAD_RIGHT
	}

	/**
	 * Describes how the length of the padding
	 * is computed.
	 */
	public enum LengthType
	{
		/**
		 * Indicates that the desired
		 * length is the overall length (i.e. content + padding).
		 */
		OVERALL_LENGTH,
		/**
		 * Indicates that the desired
		 * length is the length of the padding only; the overall
		 * length will be content + padding.
		 */
		PADDING_LENGTH;
	}

	/**
	 * Pads the text using the description supplied by
	 * padType, length, and lengthType using the characters provided
	 * by padChars (cycled through if more than one character and as
	 * needed).
	 * @param padType the type of padding.
	 * @param text the text to be padded.
	 * @param length the length of the padding or of the overall contents if so determined by
	 * lengthType.  If the length is less than the length of the content
	 * and lengthType is OVERALL_LENGTH, the padded text will be the same as
	 * the content.
	 * @param lengthType describes if the length value indicates the desired length
	 * of the padding or if it indicates the desired length of the contents.
	 * @param padChars the characters to be used for the padding.  If left unspecified
	 * or if this parameter is the empty string, the space (' ') character will be used
	 * by default. If this contains more than one character, they will be cycled through until
	 * the desired pad length is reached.
	 * @returns the padded text or null if text is null.  If length == 0, this function returns
	 * text.
	 */
	public static String pad(
			PadType padType,
			String text,
			int length,
			LengthType lengthType,
			String padChars)
	{
		if (text == null)
		{
			return null;
		}

		if (StringUtil.isNullOrEmpty(padChars))
		{
			padChars = DEFAULT_PAD_CHAR;
		}

		if (padType == null)
		{
			padType = PadType.PAD_RIGHT;
		}

		if (lengthType == null)
		{
			lengthType = LengthType.OVERALL_LENGTH;
		}

		int textlen = text.length();
		int padlen; // the length of the needed padding.
		int desiredLength; // the length of the content + padding (needed for capacity)
		if (lengthType == LengthType.OVERALL_LENGTH)
		{
			// OVERALL_LENGTH never truncates; text at least as long as length comes back
			// unchanged.
			if (length <= textlen)
			{
				return text;
			}

			padlen = length - textlen;
			desiredLength = length;
		}
		else
		{
			// Here length is the pad count itself. pad(PAD_LEFT, "7", 3, PADDING_LENGTH, "0")
			// gives "0007", while OVERALL_LENGTH gives "007".
			padlen = length;
			desiredLength = textlen + padlen;
		}

		if (padlen == 0)
		{
			return text;
		}

		StringBuilder sb = new StringBuilder(desiredLength);
		if (padType == PadType.PAD_LEFT)
		{
			appendPadding(sb, padlen, padChars);
			sb.append(text);
		}
		else
		// PAD_RIGHT
		{
			sb.append(text);
			appendPadding(sb, padlen, padChars);
		}

		return sb.toString();
	}

	/**
	 * Appends padLen characters using the specified padding characters padChars to src.
	 * @param src the StringBuilder to use for appending padding.
	 * @param padLen the number of characters to append that make up the padding.
	 * @param padChars the characters used to create the padding.  If this parameter
	 * is unspecified or is the empty string a default padding character will be appended.
	 * If this string is longer than one character, it will be cycled through until the
	 * desired padding length is reached.
	 */
	public static void appendPadding(
			StringBuilder src,
			int padLen,
			String padChars)
	{
		// A zero or negative length and a null builder are silent no-ops.
		if (src == null || padLen <= 0)
		{
			return;
		}

		if (StringUtil.isNullOrEmpty(padChars))
		{
			padChars = DEFAULT_PAD_CHAR;
		}

		char[] charArr = new char[padLen];
		if (padChars.length() == 1)
		{
			char padChar = padChars.charAt(0);
			Arrays.fill(charArr, padChar);
		}
		else
		{
			int len = padChars.length(); // > 1
			// The cycle always starts at padChars[0]. For example, padLen 5 with "ab" appends
			// "ababa".
			for (int i = 0; i < padLen; i++)
			{
				charArr[i] = padChars.charAt(i % len);
			}
		}

		src.append(charArr);
	}

	/**
	 * Gets a padding string of the proper length derived by using characters provided
	 * by padChars (cycled through if more than one character and as
	 * needed).
	 * @param length the desired length of the padding returned; if 0, this function
	 * returns an empty string; if negative, an IllegalArgumentException will be thrown.
	 * @param padChars the characters to be used for the padding.  If left unspecified
	 * or if this parameter is the empty string, the space (' ') character will be used
	 * by default. If this contains more than one character, they will be cycled through until
	 * the desired pad length is reached.
	 * @return the appropriately sized padding String.
	 */
	public static String getPadding(int length, String padChars)
	{
		// Unlike appendPadding, which ignores a negative length, this method rejects it.
		if (length < 0)
		{
			throw new IllegalArgumentException(
					"The padding length should be >= 0");
		}

		if (length == 0)
		{
			return EMPTY;
		}

		StringBuilder sb = new StringBuilder(length);
		appendPadding(sb, length, padChars);
		return sb.toString();
	}
}
