package com.vmware.vise.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import javax.annotation.Nullable;

/**
 * Contains utility functions for conversion between types.
 *
 */
public class ConversionUtil {

   /**
    * @see #bytes2chars(byte[], Charset).
    */
   @Nullable
   public static char[] bytes2chars(@Nullable byte[] bytes) {
      // The cast selects the Charset overload, where null means the JVM default.
      return bytes2chars(bytes, (Charset) null);
   }

   /**
    * @see #bytes2chars(byte[], Charset).
    * 
    * @param charsetName name of the charset used to decode; must be supported
    *        by the JVM.
    * @throws ConversionException on illegal charset name.
    */
   @Nullable
   public static char[] bytes2chars(@Nullable byte[] bytes,
         @Nullable String charsetName) {
      final Charset charset;
      try {
         // Bad names become ConversionException here, whereas chars2bytes(char[], String) lets the
         // charset exceptions escape.
         charset = charsetName != null ? Charset.forName(charsetName) : null;
      } catch (IllegalCharsetNameException | UnsupportedCharsetException ex) {
         throw new ConversionException("Illegal charset name: " + charsetName);
      }
      return bytes2chars(bytes, charset);
   }

   /**
    * Decodes the provided <i>bytes</i> to chars using the provided
    * <i>charset</i>.<br>
    * <i>Null</i> safe for both parameters.
    * 
    * @param bytes the bytes to be decoded to chars.
    * @param charset charset used to decode; if <i>null</i> the default JVM
    *        charset is used.
    * @return the chars against the provided bytes using the provided
    *         <i>charset</i>; if <i>bytes</i> is {@code null} then
    *         {@code null} is returned.
    * 
    * @throws ConversionException if an exception occurs during decoding.
    */
   @Nullable
   public static char[] bytes2chars(@Nullable byte[] bytes,
         @Nullable Charset charset) {
      if (bytes == null) {
         return null;
      }
      if (charset == null) {
         charset = Charset.defaultCharset();
      }
      final ByteBuffer inputBuffer = ByteBuffer.wrap(bytes);
      final CharsetDecoder decoder = charset
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT);
      try {
         final CharBuffer outputBuffer = decoder.decode(inputBuffer);
         final int charCount = outputBuffer.length();

         char[] chars = new char[charCount];
         // decode returns a flipped buffer, so position is 0 and the chars fill from index 0.
         outputBuffer.get(chars, outputBuffer.position(), charCount);
         return chars;
      } catch (Exception ex) {
         throw new ConversionException("Error while decoding bytes to chars. "
               + "Tried with charset '" + charset.toString() + "'.",
               ex);
      }
   }

   /**
    * @see #chars2bytes(char[], Charset).
    */
   @Nullable
   public static byte[] chars2bytes(@Nullable char[] chars) {
      return chars2bytes(chars, (Charset) null);
   }

   /**
    * @see #chars2bytes(char[], Charset).
    * 
    * @param charsetName name of the charset used to encode; must be supported
    *        by the JVM.
    * @throws IllegalCharsetNameException on illegal charset name.
    * @throws UnsupportedCharsetException on unsupported charset.
    */
   @Nullable
   public static byte[] chars2bytes(@Nullable char[] chars,
         @Nullable String charsetName) {
      // IllegalCharsetNameException and UnsupportedCharsetException from forName reach the caller
      // unwrapped.
      return chars2bytes(chars, charsetName != null ? Charset
            .forName(charsetName) : null);
   }

   /**
    * Encodes the provided <i>chars</i> to bytes using the provided
    * <i>charset</i>.<br>
    * <i>Null</i> safe for both parameters.
    * 
    * @param chars the chars to be encoded to bytes.
    * @param charset charset used to encode; if <i>null</i> the default JVM
    *        charset is used.
    * @return the byte array reprsenting the provided <i>chars</i> encoded
    *         using the provided <i>charset</i>; if <i>chars</i> is
    *         {@code null} then {@code null} is returned.
    * 
    * @throws ConversionException if an exception occurs during encoding.
    */
   @Nullable
   public static byte[] chars2bytes(@Nullable char[] chars,
         @Nullable Charset charset) {
      if (chars == null) {
         return null;
      }
      if (charset == null) {
         charset = Charset.defaultCharset();
      }
      final CharBuffer inputBuffer = CharBuffer.wrap(chars);
      final CharsetEncoder encoder = charset
            .newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT);
      try {
         final ByteBuffer outputBuffer = encoder.encode(inputBuffer);
         // Uses remaining, not capacity, because the encoder's buffer may be larger than the
         // encoded bytes.
         byte[] bytes = new byte[outputBuffer.remaining()];
         outputBuffer.get(bytes, outputBuffer.position(), bytes.length);
         return bytes;
      } catch (Exception ex) {
         throw new ConversionException("Error while encoding chars to bytes. "
               + "Tried with charset '" + charset.toString() + "'.",
               ex);
      }
   }
}
