/*
 * Parses a UTF-8 .vmsg file of key=value lines into a map of CatalogEntry objects keyed by message
 * key. loadCatalog reads each physical line, joins backslash-continued lines through
 * processLineWrapping, and splits the result with convertLineToKeyValue, keeping only the first
 * definition of each key. A signature entry with the expected value must appear somewhere in the
 * file, otherwise the whole load is rejected. Every failure path logs an error and returns null
 * rather than throwing.
 */
package com.vmware.vise.vim.commons.i18n;

import com.vmware.vim.binding.vim.KeyValue;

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
 * Util for loading vmsg message files into a catalog.
 */
public class CatalogFileUtil {
   private static final String FILE_EXTENSION = ".vmsg";
   private static final String VALIDATION_KEY = "signature";
   private static final String VALIDATION_VALUE = "sIgNaTuRe";
   private static final Log _logger = LogFactory.getLog(CatalogFileUtil.class);

   /**
    * Returns null on a wrong extension, a missing or mismatching signature, or any exception while
    * reading. A null filename fails in endsWith before the try block, so that exception propagates
    * to the caller.
    */
   public static Map<String, CatalogEntry> loadCatalog(String filename) {
      Map<String, CatalogEntry> catalogEntryByKey =
            new HashMap<String, CatalogEntry>();

      // check extension before loading
      if (!filename.endsWith(FILE_EXTENSION)) {
         _logger.error("The message file " + filename
               + " doesn't have a valid extension, vmsg");
         return null;
      }

      BufferedReader input = null;
      try {
         File file = new File(filename);
         InputStreamReader isr = new InputStreamReader(new FileInputStream(file),
               "UTF-8");
         input = new BufferedReader(isr);
         String lineBuf = null;
         // Stays false until a signature line is read, so a file with no signature line is
         // rejected even if every other line parses.
         boolean isValid = false;

         while ((lineBuf = input.readLine()) != null) {
            lineBuf = processLineWrapping(lineBuf, input);
            KeyValue resource = convertLineToKeyValue(lineBuf);
            if (resource == null) {
               continue;
            }
            if (!VALIDATION_KEY.equals(resource.key)) {
               // First definition wins: a later line with the same key is silently ignored rather
               // than overwriting the earlier value.
               if (!catalogEntryByKey.containsKey(resource.key)) {
                  CatalogEntry entry = new CatalogEntry(resource.key,
                        resource.value);
                  catalogEntryByKey.put(resource.key, entry);
               }
            } else {
               // A wrong signature stops reading at once and rejects the file, even if an earlier
               // signature line matched; the signature line may appear anywhere among the entries.
               if (!VALIDATION_VALUE.equals(resource.value)) {
                  isValid = false;
                  break;
               } else {
                  isValid = true;
               }
            }
         }
         if (!isValid) {
            _logger.error("Failed to load message file " + filename
                  + " due to missing signature.");
            return null;
         }
         return catalogEntryByKey;
      } catch (Exception e) {
         _logger.error("Error when parsing vmsg file: " + filename, e);
         return null;
      } finally {
         // Closing the BufferedReader also closes the wrapped reader and file stream.
         if (input != null) {
            try {
               input.close();
            } catch (IOException e) {
               // Ignore
            }
         }
      }
   }

   /**
    * Returns null for blank lines, '#' comments and lines with no '='. Example: the line  a =
    * "x=y\n"  gives key "a" and value x=y followed by a real newline, since only the first '='
    * splits and the quotes are stripped.
    */
   private static KeyValue convertLineToKeyValue(String lineBuf) {
      lineBuf = lineBuf.trim();
      if (lineBuf.length() == 0 || lineBuf.startsWith("#")) {
         return null;
      }
      // we will use only the first occurrence to split
      int idx = lineBuf.indexOf('=');
      if (idx == -1) {
         return null;
      }
      String key = lineBuf.substring(0, idx);
      String value = lineBuf.substring(idx + 1);
      key = key.trim();
      value = value.trim();

      // remove the quotes
      if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
         value = value.substring(1, value.length() - 1);
      }

      // replace the "\n" with actual new line symbol
      value = value.replace("\\n", "\n");
      KeyValue keyValue = new KeyValue();
      keyValue.key = key;
      keyValue.value = value;
      return keyValue;
   }

   /**
    * The method deal with the line wrap case, e.g. string with "\" at the end
    * of line.
    */
   private static String processLineWrapping(String lineBuf,
         BufferedReader input) throws IOException {
      if (!lineBuf.endsWith("\\")) {
         // don't need wrapping, just return
         return lineBuf;
      }
      StringBuilder sb = new StringBuilder();

      // Remove the trailing '\'
      sb.append(lineBuf.substring(0, lineBuf.length() - 1));

      String wrapLineBuf = null;
      while ((wrapLineBuf = input.readLine()) != null) {
         wrapLineBuf = wrapLineBuf.trim();
         if (wrapLineBuf.length() == 0 || wrapLineBuf.startsWith("#")) {
            continue;
         }
         int endIndex = wrapLineBuf.length();
         boolean wrapLine = wrapLineBuf.endsWith("\\");
         if (wrapLine) {
            endIndex--;
         }
         sb.append(wrapLineBuf.substring(0, endIndex));
         if (!wrapLine) {
            break;
         }
      }
      return sb.toString();
   }
}
