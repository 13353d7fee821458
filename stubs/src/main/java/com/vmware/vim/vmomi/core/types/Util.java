// Stands in for the management server's client binding (outside code): helpers on binding annotations.
package com.vmware.vim.vmomi.core.types;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers on the annotations of binding classes.
 */
public class Util {
   /** The annotations by their type. */
   public static Map<Class<? extends Annotation>, Annotation> mapAnnotations(
         Annotation[] annotations) {
      Map<Class<? extends Annotation>, Annotation> map =
            new HashMap<Class<? extends Annotation>, Annotation>();
      if (annotations != null) {
         for (Annotation a : annotations) {
            map.put(a.annotationType(), a);
         }
      }
      return map;
   }

   /** A property is a list when it carries an annotation named "list", else it is single. */
   public static VmodlField.CollectionType computeCollectionType(
         Map<Class<? extends Annotation>, Annotation> annotations) {
      for (Class<? extends Annotation> c : annotations.keySet()) {
         if (c.getSimpleName().equals("list")) {
            return VmodlField.CollectionType.LIST;
         }
      }
      return VmodlField.CollectionType.NONE;
   }
}
