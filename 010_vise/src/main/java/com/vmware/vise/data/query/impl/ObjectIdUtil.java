/*
 * Rewrites object IDs so that "/" never appears in them, and back again. Encoding always writes
 * the double-encoded form "%252F", while decoding accepts both "%2F" and "%252F".
 */
package com.vmware.vise.data.query.impl;

public class ObjectIdUtil {
   /**
    * Opaque IDs delimiter.
    */
   private static final String ID_SEGMENT_DELIMITER = "/";

   private static final String ID_SEGMENT_DELIMITER_ENCODED1 = "%2F";
   private static final String ID_SEGMENT_DELIMITER_ENCODED2 = "%252F";

   public static String encodeObjectId(String objectId) {

      if (objectId != null) {
         return objectId.replace(ID_SEGMENT_DELIMITER, ID_SEGMENT_DELIMITER_ENCODED2);
      } else {
         return objectId;
      }
   }

   public static String decodeObjectId(String objectId) {
      if (objectId != null) {
         // Null passes through unchanged. "%2F" is replaced first, which leaves "%252F" intact, so
         // "a%252Fb" still becomes "a/b" on the second replace.
         return objectId.replace(ID_SEGMENT_DELIMITER_ENCODED1, ID_SEGMENT_DELIMITER).replace(
               ID_SEGMENT_DELIMITER_ENCODED2, ID_SEGMENT_DELIMITER);
      } else {
         return objectId;
      }
   }
}
