package com.vmware.vise.search.vapi;

import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vise.util.ValidationUtil;

/**
 *
 * Utility class that knows how to traverse a property path.
 */
public class PropertyPathUtil {
   /**
    * The delimiter which separates the path segments in a given property path
    */
   public static final String PROPERTY_PATH_DELIMITER = "/";

   /**
    * Given a property path and a {@link StructType}, this method will traverse
    * the property path and return the type corresponding to the last path segment.
    * The traversal of the property path is done with respect to {@link StructType}s
    * and respects Optionals by skipping the "val" path segment and treating the next
    * segment as child of the Optional type.
    *
    * @param propertyPath a property path whose segments are separated by delimiter
    * @param rmType the {@link StructType} which is the payload of a given provider value
    * @return the type corresponding to the last path segment of the given property path
    */
   public static Type getPropertyType(String propertyPath, StructType rmType) {
      // Split the property path using the predefined delimiter
      ValidationUtil.paramsNotNull(propertyPath, rmType);
      // A leading delimiter yields an empty first segment, which is looked up as a field name like
      // any other.
      String[] pathSegments = propertyPath.split(PROPERTY_PATH_DELIMITER);

      // Traverse segments and descend into nested types
      Type nestedType = rmType;
      for (String segment : pathSegments) {
         // An Optional is unwrapped whether or not the segment is "val". For "vm/val/name", "val"
         // only unwraps and is skipped, and "vm/name" reaches the same field.
         if (nestedType instanceof OptionalType) {
            nestedType = ((OptionalType) nestedType).getElementType();
            if ("val".equals(segment)) {
               continue;
            }
         }
         // References are resolved before the list and struct checks, otherwise a referenced
         // struct would fall through to the exception.
         if (nestedType instanceof TypeReference) {
            nestedType = ((TypeReference) nestedType).resolve();
         }
         // The segment that meets a list is not matched against a field. It only steps into the
         // element type, so a list takes one segment of its own.
         if (nestedType instanceof ListType) {
            nestedType = ((ListType) nestedType).getElementType();
         } else if (nestedType instanceof StructType) {
            nestedType = ((StructType) nestedType).getFieldByJavaName(segment);
         } else {
            throw
               new IllegalArgumentException(String.format(
                        "Invalid property path: '%1$s' provided for type: %2$s",
                        propertyPath, rmType));
         }
      }
      // When the last segment lands on an Optional, the Optional itself is returned.
      return nestedType;
   }
}
