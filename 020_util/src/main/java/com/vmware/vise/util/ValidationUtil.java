package com.vmware.vise.util;

/**
 * A class that contains util methods to simplify simple common validations.
 * Methods in this class are defensive -- i.e. they throw IllegalArgumentException 
 * for invalid input.
 */
public final class ValidationUtil
{
   /**
    * Validates that the specified parameters are not null.
    * @param objects The objects to check for null.
    * @throws IllegalArgumentException (a RuntimeException) if objects is null
    * or any objects are null.
    */
   public static void paramsNotNull(Object... objects)
   {
      // This is reached when the varargs array itself is null, e.g. a call with a bare null
      // argument.
      if (objects == null)
      {
         throw new IllegalArgumentException("Null argument args");
      }

      for (int i=0; i<objects.length; i++)
      {
         if (objects[i] == null)
         {
            // The index is the zero-based argument position; only the first null is reported.
            throw new IllegalArgumentException("Null param at index: " + i);
         }
      }
   }

   /**
    * Validates that the value is not null.
    * @param value The value to check.
    * @param message The message of the exception.
    * @return the value
    * @throws IllegalArgumentException (a RuntimeException) if value is null.
    */
   public static <T> T notNull(T value, String message)
   {
      if (value == null)
      {
         throw new IllegalArgumentException(message);
      }
      return value;
   }

   /**
    * Validates that no element of the array is null or whitespace only.
    * @param strs The array to check.
    * @param allowNullArray Whether a null array is accepted.
    * @throws IllegalArgumentException (a RuntimeException) if the array is
    * null and not allowed to be, or any element is null or whitespace only.
    */
   public static void noNullOrWhitespaceElements(String[] strs, boolean allowNullArray)
   {
      if (strs == null)
      {
         if (!allowNullArray)
         {
            throw new IllegalArgumentException("Null argument strs");
         }
         return;
      }

      for (int i=0; i<strs.length; i++)
      {
         if (StringUtil.isNullOrWhitespace(strs[i]))
         {
            throw new IllegalArgumentException("Null or whitespace string param at index: " + i);
         }
      }
   }

   /**
    * Validates that the specified parameters are not null and not
    * empty strings.
    * @param strs The objects to check for not null and not empty.
    * @throws IllegalArgumentException (a RuntimeException) if strs is null
    * or any String is null or the empty string.
    */
   public static void stringsNotNullOrEmpty(String... strs)
   {
      if (strs == null)
      {
         throw new IllegalArgumentException("Null argument strs");
      }

      for (int i=0; i<strs.length; i++)
      {
         // Whitespace-only strings pass; only null and zero length fail.
         if (StringUtil.isNullOrEmpty(strs[i]))
         {
            throw new IllegalArgumentException("Null or empty string param at index: " + i);
         }
      }
   }
}
