package com.vmware.vise.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * The id and version of a plug-in, package or bundle. Two pairs are equal
 * when both their id and version are.
 */
public final class IdVersionPair implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String _id;

   private final String _version;

   public IdVersionPair(String id, String version) {
      _id = id;
      _version = version;
   }

   public String getId() {
      return _id;
   }

   public String getVersion() {
      return _version;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof IdVersionPair)) {
         return false;
      }
      IdVersionPair other = (IdVersionPair) obj;
      return Objects.equals(_id, other._id) && Objects.equals(_version, other._version);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_id, _version);
   }

   @Override
   public String toString() {
      return _id + ":" + _version;
   }
}
