package com.vmware.vise.search.util;

/**
 * String helpers of the query generator.
 */
public final class Strings {

   private Strings() {
   }

   /**
    * @return true if the string is null or has no characters
    */
   public static boolean isNullOrEmpty(String value) {
      return value == null || value.isEmpty();
   }

   /**
    * Joins the parts with the separator; null parts are written as "null".
    */
   public static String join(String separator, String... parts) {
      return parts == null ? "" : String.join(separator, parts);
   }

   /**
    * Removes the character from both ends of the value, as often as it occurs there.
    */
   public static String trim(String value, char ch) {
      if (value == null) {
         return null;
      }
      int start = 0;
      int end = value.length();
      while (start < end && value.charAt(start) == ch) {
         start++;
      }
      while (end > start && value.charAt(end - 1) == ch) {
         end--;
      }
      return value.substring(start, end);
   }

   /**
    * @return the value with its first character in upper case
    */
   public static String capFirstChar(String value) {
      if (isNullOrEmpty(value)) {
         return value;
      }
      return Character.toUpperCase(value.charAt(0)) + value.substring(1);
   }

   /**
    * @return the text between the first <code>open</code> character and the next
    *    <code>close</code> character after it, or null if there is no such pair
    */
   public static String firstQuotedWord(String value, char open, char close) {
      if (value == null) {
         return null;
      }
      int start = value.indexOf(open);
      if (start < 0) {
         return null;
      }
      int end = value.indexOf(close, start + 1);
      if (end < 0) {
         return null;
      }
      return value.substring(start + 1, end);
   }
}
