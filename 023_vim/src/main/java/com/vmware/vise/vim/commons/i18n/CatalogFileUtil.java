package com.vmware.vise.vim.commons.i18n;

import com.vmware.vise.util.Pair;
import com.vmware.vise.util.io.StreamUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util methods for a Java properties serialized using UTF encoding.
 */
public class CatalogFileUtil {

   private static final Log _logger = LogFactory.getLog(CatalogFileUtil.class);

   private static final String FILE_EXTENSION = ".vmsg";

   private static final String VALIDATION_KEY = "signature";

   private static final String VALIDATION_VALUE = "sIgNaTuRe";

   /**
    * @param filePath the path to the message file
    * @return the keys and values of the catalog file serialized using UTF encoding.
    *         If an error occurs, null is returned.
    */

   public static Map<String, CatalogEntry> loadCatalog(String filePath) {

      Map<String, CatalogEntry> messages = new HashMap<String, CatalogEntry>();

      // This check runs before the try block, so a null path throws here instead of returning
      // null.
      if (!filePath.endsWith(FILE_EXTENSION)) {
         _logger.error("The message file " + filePath + " doesn't have a valid extension, vmsg");
         return null;
      }

      FileInputStream propertyFileRead = null;
      InputStreamReader inputReader = null;
      BufferedReader inputStream = null;
      boolean validationFound = false;

      try {
         File propertyFile = new File(filePath);

         propertyFileRead = new FileInputStream(propertyFile);
         inputReader = new InputStreamReader(propertyFileRead, "UTF-8");
         inputStream = new BufferedReader(inputReader);

         String inputLineString = null;

         while ((inputLineString = inputStream.readLine()) != null) {

            // Wrapped lines are joined before parsing, so a value spread over several lines
            // becomes one key=value pair.
            inputLineString = processLineWrapping(inputLineString, inputStream);
            Pair<String, String> pair = convertLineToPair(inputLineString);
            if (pair == null) {
               continue;
            }

            // If this is the signature property, do not put it in
            if (!VALIDATION_KEY.equals(pair.first)) {
               // If the same key is repeated, the first entry is kept.
               if (!messages.containsKey(pair.first)) {
                  CatalogEntry entry = new CatalogEntry(pair.first, pair.second);
                  messages.put(pair.first, entry);
               }
            } else {
               // The signature may appear anywhere in the file. A wrong value stops reading at
               // once and the whole file is rejected, even if the right value came earlier.
               if (VALIDATION_VALUE.equals(pair.second)) {
                  validationFound = true;
               } else {
                  validationFound = false;
                  break;
               }
            }
         }

         // A file without the exact signature yields null, even if every other line parsed.
         if (!validationFound) {
            _logger.error("Failed to load message file " + filePath
                  + " due to missing signature.");
            return null;
         }
         return messages;
      } catch (Exception e) {
         _logger.error("Error when parsing vmsg file: " + filePath, e);
         return null;
      } finally {
         StreamUtil.close(inputStream);
         StreamUtil.close(inputReader);
         StreamUtil.close(propertyFileRead);
      }
   }

   /**
    * Convert a string like key=value into a Pair of key and value
    */
   private static Pair<String, String> convertLineToPair(String line) {
      String inputLineString = line.trim();

      // Skip empty lines or commented lines
      if (inputLineString.length() == 0 || inputLineString.startsWith("#")) {
         return null;
      }

      // The split is on the first '=', so values may contain '='. For example, a = "x=y" gives key
      // "a" and value "x=y".
      int pos = inputLineString.indexOf('=');
      // No valid line
      if (pos == -1) {
         return null;
      }

      String key = inputLineString.substring(0, pos);
      String value = inputLineString.substring(pos + 1);

      key = key.trim();
      value = value.trim();

      if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
         // Remove the quotes
         value = value.substring(1, value.length() - 1);
      }
      // Convert the \n characters inside the value into real end of line
      value = value.replace("\\n", "\n");

      return new Pair<String, String>(key, value);
   }

   /**
    * Verify if the current line is wrapped and process it,
    * but also consume the next line until the real end of line
    */
   private static String processLineWrapping(String inputLineString, BufferedReader inputStream)
         throws IOException {

      // Only the first line's last character is checked, so a space after the backslash turns
      // wrapping off. Continuation lines are trimmed and have their backslash removed, so "k=ab\"
      // followed by "  cd" gives "k=abcd".
      if (!inputLineString.endsWith("\\")) {
         // No wrapping detected, we can return directly
         return inputLineString;
      }

      StringBuilder sb = new StringBuilder();
      sb.append(inputLineString.substring(0, inputLineString.length() - 1));
      String tmpLine = null;
      while ((tmpLine = inputStream.readLine()) != null) {
         tmpLine = tmpLine.trim();
         // Skip empty and commented continuation lines
         if (tmpLine.length() == 0) {
            continue;
         } else if (tmpLine.startsWith("#")) {
            continue;
         }

         // If the continuation line ends with \, we must read the next line
         boolean continuation = false;
         int endStringIndex = tmpLine.length();
         if (tmpLine.endsWith("\\")) {
            endStringIndex--;
            continuation = true;
         }

         String line = tmpLine.substring(0, endStringIndex);
         sb.append(line);

         // Also don't forget, multiple continuation lines
         if (!continuation) {
            break;
         }
      }
      return sb.toString();
   }
}
