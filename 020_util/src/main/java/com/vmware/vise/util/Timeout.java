package com.vmware.vise.util;

/**
 * A timeout in milliseconds; 0 means no timeout.
 */
public final class Timeout {

   /**
    * The timeout used where none is configured: 5 minutes.
    */
   public static final Timeout DEFAULT = new Timeout(5 * 60 * 1000L);

   private final long _millis;

   private Timeout(long millis) {
      _millis = millis;
   }

   /**
    * @throws IllegalArgumentException for a negative value
    */
   public static Timeout valueOf(long millis) {
      if (millis < 0) {
         throw new IllegalArgumentException("Negative timeout: " + millis);
      }
      return new Timeout(millis);
   }

   public long toMillis() {
      return _millis;
   }

   /**
    * @return the timeout in milliseconds, capped at Integer.MAX_VALUE
    */
   public int toIntMillis() {
      return (int) Math.min(_millis, Integer.MAX_VALUE);
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof Timeout && ((Timeout) obj)._millis == _millis;
   }

   @Override
   public int hashCode() {
      return Long.hashCode(_millis);
   }

   @Override
   public String toString() {
      return _millis + " ms";
   }
}
