package com.vmware.vise.util;

import java.util.Objects;

/**
 * An ordered pair of values. Two pairs are equal when both their elements are
 * equal, so pairs can be used as map keys.
 *
 * @param <F> the type of the first element
 * @param <S> the type of the second element
 */
public class Pair<F, S> {

   public final F first;

   public final S second;

   /**
    * Precomputed hash code, or 0 when it is computed on each call.
    */
   private final int _hashCode;

   public Pair(F first, S second) {
      this(first, second, false);
   }

   /**
    * @param cacheHashCode computes the hash code once, here; meant for pairs
    *    of immutable values that serve as map keys.
    */
   public Pair(F first, S second, boolean cacheHashCode) {
      this.first = first;
      this.second = second;
      _hashCode = cacheHashCode ? computeHashCode() : 0;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof Pair)) {
         return false;
      }
      Pair<?, ?> other = (Pair<?, ?>) obj;
      return Objects.equals(first, other.first)
            && Objects.equals(second, other.second);
   }

   @Override
   public int hashCode() {
      return _hashCode != 0 ? _hashCode : computeHashCode();
   }

   private int computeHashCode() {
      return 31 * (first == null ? 0 : first.hashCode())
            + (second == null ? 0 : second.hashCode());
   }

   @Override
   public String toString() {
      return "(" + first + ", " + second + ")";
   }
}
