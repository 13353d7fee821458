/*
 * Resolves localized strings from the CommonMvc bundle and builds a parenthesized tagging label
 * from semicolon-separated label ids, each optionally prefixed by a bundle id and a colon. Labels
 * are looked up in caller-supplied resource maps keyed by bundle id, and any id that cannot be
 * resolved is shown as written.
 */
package com.vmware.vise.mvc.util;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonUtils {
   private static final Log _logger = LogFactory.getLog(CommonUtils.class);

   public static final String RESOURCE_BUNDLE = "CommonMvc";
   public static final String RESOURCE_BUNDLE_COMMON = "Common";

   public static final String SEMICOLON = ";";
   public static final String COLON = ":";

   /**
    * Looks the key up in the CommonMvc bundle, loaded through this class's class loader.
    */
   public static String text(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE, key, CommonUtils.class.getClassLoader());
   }

   public static String text(String key, String... args) {
      return ResourceUtil.getString(RESOURCE_BUNDLE, key, args, CommonUtils.class.getClassLoader());
   }

   /**
    * Example: labelIds "a:x;y" with maps {a:{x:"X"}, Common:{y:"Y"}} and empty separator and
    * bundle returns " (X, Y)". Returns null when labelIds is empty.
    */
   public static String getTaggingLabel(String labelIds, Map<String, Map<String, String>> resourceMaps,
         String labelIdSeparator, String defaultBundle) {
      ValidationUtil.paramsNotNull(resourceMaps);

      if (StringUtil.isNullOrEmpty(labelIds)) {
         return null;
      }

      if (StringUtil.isNullOrEmpty(labelIdSeparator)) {
         labelIdSeparator = ", ";
      }

      if (StringUtil.isNullOrEmpty(defaultBundle)) {
         defaultBundle = RESOURCE_BUNDLE_COMMON;
      }

      String separator = "";
      StringBuilder labelsString = new StringBuilder();

      // Empty segments, as in "x;;y", are skipped by the check below.
      String[] labelIdsSplit = labelIds.split(SEMICOLON);
      for (String labelId : labelIdsSplit) {
         if (!StringUtil.isNullOrEmpty(labelId)) {
            Map<String, String> resourceMap = null;
            String[] labelIdSplit = labelId.split(COLON);

            String key = null;
            String label = null;
            // An id with more than one colon, such as "a:b:c", matches neither branch, so it logs
            // a warning and keeps the raw id.
            if (labelIdSplit.length == 2) {
               // labelId = bundleId:key
               resourceMap = resourceMaps.get(labelIdSplit[0]);
               key = labelIdSplit[1];
            }  else if (labelIdSplit.length == 1) {
               // labelId = key
               // use the default resource map
               resourceMap = resourceMaps.get(defaultBundle);
               key = labelIdSplit[0];
            }

            if (resourceMap != null) {
               label = resourceMap.get(key);
            } else {
               _logger.warn(String.format("resourceMap is null for [labelId=%s]", labelId));
            }

            // Whether the map or the key is missing, the whole id is shown, including any bundle
            // prefix.
            if (label == null) {
               label = labelId;
            }

            labelsString.append(separator);
            labelsString.append(label);
            // The separator starts empty, so the first label gets no leading separator.
            separator = labelIdSeparator;
         }
      }

      String taggingLabel = null;
      // Input made only of semicolons leaves the builder empty, so the result is null.
      if (labelsString.length() > 0) {
         taggingLabel = " (" + labelsString.toString() + ")";
      }

      return taggingLabel;
   }
}
