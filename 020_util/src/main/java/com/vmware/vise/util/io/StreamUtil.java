package com.vmware.vise.util.io;

import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A collection of utility methods that might be used for dealing with streams:
 * <li>close - low level close, ignoring any exception and just logging them.
 * <li>toByteArray - very fast approach for converting an input stream to a byte
 * array. Use it only when you plan to expose the information as byte[] and when
 * the single thread is used for reading from the stream. Relies on
 * BufferedInputStream::read().
 * <li>toString - converts an input stream to String
 * <li>fetchStreamIntoStringAndReturnEquivalentStream - transforms an input
 * stream to String and also returns an equivalent input stream. This might be
 * useful for logging the stream contents (in low-level code) before further
 * processing of the stream.
 */
public class StreamUtil {
   private static final Log _logger = LogFactory.getLog(StreamUtil.class);

   /**
    * Closes the specified Closeable class. It doesn't throw any checked
    * exceptions, they are just logged.
    *
    * @param closeable
    */
   public static void close(Closeable closeable) {
      if (closeable == null) {
         return;
      }
      try {
         closeable.close();
      } catch (IOException e) {
         _logger.error("Failed to close " + closeable.getClass().getName(), e);
      }
   }

   /**
    * XMLStreamReader is not a Closeable, so it needs its own overload. Its close() throws
    * XMLStreamException rather than IOException, so any Exception is caught and logged here.
    */
   public static void close(XMLStreamReader streamReader) {
      if (streamReader == null) {
         return;
      }
      try {
         streamReader.close();
      } catch(Exception e) {
         _logger.error("Failed to close " + streamReader.getClass().getName(), e);
      }
   }

   /**
    * Converts the specified input stream to a string and closes it. Reads the
    * stream line by line. Lines in the result string are joined with '\n' char.
    *
    * <li>If the input stream has no lines, the outcome is null.
    *
    * @param inputStream
    * @param encoding
    * @return
    * @exception IOException
    */
   public static String toString(InputStream inputStream, String encoding)
         throws IOException, UnsupportedEncodingException {
      if (inputStream == null) {
         throw new IllegalArgumentException("Must pass-in non-null inputStream");
      }

      /*
       * IOException if the charset encoding is not supported
       */
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream, encoding);

      BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

      StringBuilder strBuilder = new StringBuilder(2000);

      // Catch any IO exception from here, close the reader stuff and then
      // rethrow the exception
      try {
         String line = null;
         // readLine() strips '\n', '\r' and "\r\n". Lines are rejoined with '\n' only, so
         // "a\r\nb\r\n" becomes "a\nb" once the last separator is dropped below.
         while ((line = bufferedReader.readLine()) != null) {
            strBuilder.append(line);
            strBuilder.append('\n');
         }

      } finally {
         // The reader wrappers and the source stream are closed whether or not reading threw.
         // Close failures are only logged, so a read exception still propagates unchanged.
         StreamUtil.close(bufferedReader);
         StreamUtil.close(inputStreamReader);
         StreamUtil.close(inputStream);
      }

      // A stream with no bytes gives null, not "". A stream holding only one line terminator gives
      // "" because its single '\n' is removed below.
      if (strBuilder.length() == 0) {
         return null;
      }
      // Drops the '\n' appended after the last line, so "a\nb\n" and "a\nb" both yield "a\nb".
      strBuilder.deleteCharAt(strBuilder.length() - 1);
      return strBuilder.toString();
   }

   /**
    * Converts the specified inputStream to byte array and returns a pair
    * containing the outcome.
    * <p>
    * The method never returns null. It'll always return a pair. If an IOException
    * has happened, it's returned as a second in the pair. The first in the pair
    * is a byte array that contains the data read until the IOException has been
    * thrown.
    *
    * Sample usage
    * <pre>
    * public byte[] getBytes(InputStream inputStream) throws IOException {
    *    Pair<byte[],IOException> pair = StreamUtil.toByteArrayInternal(inputStream);
    *    byte[] bytes = pair.first;
    *    IOException ex = pair.second;
    *    if (ex != null) {
    *       // <bytes> holds the data read before the failure.
    *       throw ex;
    *    }
    *    return bytes;
    * }
    * </pre>
    *
    * @param inputStream
    * @return
    */
   private static Pair<byte[], IOException> toByteArrayInternal(
         InputStream inputStream) {
      if (inputStream == null) {
         throw new IllegalArgumentException("Must pass-in non-null inputStream");
      }
      /*
       * We use a very simple approach to decouple converting bytes to int vs.
       * 'deconverting' . The read() method is reuesed for conversion due to its
       * efficiency.
       */
      BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

      ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream(2000);

      // This start time is used only to add the elapsed milliseconds to an InterruptedIOException
      // message.
      long startTimeInNanoOfSeconds = System.nanoTime();

      int intValue;

      try {
         // read() returns 0..255 for a byte and -1 at end of stream, so the loop copies every
         // byte, including zero bytes.
         while ((intValue = bufferedInputStream.read()) >= 0) {
            byteArrayOut.write(intValue);
         }

         return new Pair<byte[], IOException>(byteArrayOut.toByteArray(), null);
      } catch (IOException ex) {

         if (ex instanceof InterruptedIOException) {
            // Integer division truncates: 2,999,999 ns elapsed gives 2 ms.
            long timeEllapsedInMilliseconds = (System.nanoTime() - startTimeInNanoOfSeconds) / 1000000;

            String messageAppendix = " [milliseconds: "
                  + timeEllapsedInMilliseconds + "]";
            // From here on, ex refers to whatever replaceMessage returns, and that object is what
            // goes into the pair.
            ex = ExceptionUtil.replaceMessage(ex, ex.getMessage() + messageAppendix);
         }

         // Return the pair containing whatever has been read
         return new Pair<byte[], IOException>(byteArrayOut.toByteArray(), ex);
      } finally {
         // Both the buffer and the caller's stream are closed on success and on failure. The
         // caller must not read the stream afterwards.
         StreamUtil.close(bufferedInputStream);
         StreamUtil.close(inputStream);
      }

   }

   /*
    * Converts the specified input stream to byte array and closes it. Throws
    * IOException if any.
    *
    * @param inputStream
    * @return
    * @exception IOException
    */
   public static byte[] toByteArray(InputStream inputStream) throws IOException {
      Pair<byte[], IOException> pair = StreamUtil.toByteArrayInternal(inputStream);
      IOException ex = pair.second;

      // On failure the partially read bytes are discarded and only the exception reaches the
      // caller.
      if (ex != null) {
         throw ex;
      }

      return pair.first;
   }

   /**
    * Converts the specified inputStream to string and returns a structure with
    * that string and an equivalent InputStream over the read bytes.
    * <p>
    * Error handling: if an exception occurs when reading the stream, the string
    * contains the data read until then and the exception is kept in the result.
    * <p>
    * This is a useful construct for logging or printing the stream content and
    * then passing an equivalent stream to a processing rotine.
    *
    * @param inputStream
    * @param charSetName
    * name of existing character set
    * @return StreamResult
    */
   public static StreamResult fetchStreamIntoStringAndReturnEquivalentStream(
         InputStream inputStream, String charSetName) throws UnsupportedEncodingException {

      // The source stream is fully consumed and closed here. A read failure is not thrown; it is
      // carried in the result instead.
      Pair<byte[], IOException> pair = StreamUtil.toByteArrayInternal(inputStream);
      byte[] bytes = pair.first;
      IOException ioException = pair.second;

      String string = null;

      // An empty read leaves the string null. Only an unsupported charset name makes this method
      // throw.
      if ((bytes != null) && (bytes.length > 0)) {
         /**
          * throws UnsupportedEncodingException
          */
         string = new String(bytes, charSetName);
      }

      // The returned stream replays exactly the bytes read, including the partial data when a read
      // failed.
      ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);

      return new StreamResult(byteInput, string, ioException);
   }

   /**
    * A trivial structure that is used as return structure by
    * fetchStreamIntoStringAndReturnEquivalentStream() method.
    */
   public static class StreamResult {

      private final InputStream _inputStream;
      private final String _streamContent;
      private final IOException _exception;

      /**
       * Creates the structure that indicates that input stream has been fetched
       * into a string.
       *
       * @param equivalentInputStream
       * NOT NULL
       * @param streamContent
       * (NULL if empty stream)
       * @param ioException
       * (NULL if reading the stream was successful)
       */
      public StreamResult(InputStream equivalentInputStream, String streamContent, IOException ioException) {
         // Only the replay stream is mandatory. The content and the exception may both be null.
         if (equivalentInputStream == null) {
            throw new IllegalArgumentException("The inputStream shouldn't be null");
         }
         this._inputStream = equivalentInputStream;
         this._streamContent = streamContent;
         this._exception = ioException;
      }

      public InputStream getInputStream() {
         return this._inputStream;
      }

      public String getStreamContent() {
         return this._streamContent;
      }

      public IOException getException() {
         return this._exception;
      }
   }

}
