package com.vmware.vise.reporting.service.data;

import java.io.Serializable;
import java.util.UUID;

/**
 * The identifier of a persisted reporting object.
 */
public final class Uri implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String _uid;

   private Uri(String uid) {
      _uid = uid;
   }

   /**
    * @return a new, unique Uri
    */
   public static Uri create() {
      return new Uri(UUID.randomUUID().toString());
   }

   /**
    * @return the Uri of the given string form
    */
   public static Uri fromString(String uri) {
      if (uri == null) {
         throw new IllegalArgumentException("uri");
      }
      return new Uri(uri);
   }

   public String getUid() {
      return _uid;
   }

   @Override
   public String toString() {
      return _uid;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof Uri && _uid.equals(((Uri) obj)._uid);
   }

   @Override
   public int hashCode() {
      return _uid.hashCode();
   }
}
