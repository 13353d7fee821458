package com.vmware.vise.search.util;

/**
 * Represents a key-value pair where the key is of type {@code K}
 * and the value is of type {@code V}.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 *
 */
public class KeyValuePair<K, V> {

   private final K _key;
   private final V _value;
   /**
    * Computed once in the constructor from the final key and value.
    */
   private final int _hashCode;

   /**
    * Neither key nor value may be null, which lets equals and hashCode call them without null
    * checks.
    */
   public KeyValuePair(final K key, final V value) {
      if (key == null) {
         throw new IllegalArgumentException("key cannot be null.");
      }

      if (value == null) {
         throw new IllegalArgumentException("value cannot be null.");
      }

      _key = key;
      _value = value;
      _hashCode = computeHashCode();
   }

   public K getKey() {
      return _key;
   }

   public V getValue() {
      return _value;
   }

   @Override
   public boolean equals(Object obj) {
      boolean equal = false;
      if (obj instanceof KeyValuePair<?, ?>) {
         // The unchecked cast is never relied on for types, since only Object.equals is called on
         // the fields.
         @SuppressWarnings("unchecked")
         KeyValuePair<K, V> pair = (KeyValuePair<K, V>)obj;
         equal = _key.equals(pair._key) && _value.equals(pair._value);
      }
      return equal;
   }

   /**
    * Expands to 16337 + 31 * key hash + value hash, with int overflow wrapping.
    */
   private int computeHashCode() {
      final int seed = 17;
      final int prime = 31;

      int hash = seed;
      hash = prime * hash + _key.hashCode();
      hash = prime * hash + _value.hashCode();

      return hash;
   }

   @Override
   public int hashCode() {
      return _hashCode;
   }

}
