package com.vmware.vise.util.collection;

import com.vmware.vise.util.Merger;
import com.vmware.vise.util.Predicate;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for collections.
 */
public class CollectionUtil {

   /**
    * Returns a set containing only members from a given collection which
    * satisfy a given predicate.
    *
    * @param <T> collection element type.
    * @param collection elements to evaluate the predicate on; can be null, in
    *                   which case the method returns empty set.
    * @param predicate predicate to be evaluated on every element from the given
    *                  collection; note that non-<code>null</code> predicate
    *                  instance must be provided.
    * @return set of elements that satisfy the given predicate.
    */
   public static <T> Collection<T> filter(Collection<T> collection,
                                          Predicate<T> predicate) {
      // The predicate is checked before the collection, so a null predicate is rejected even when
      // the collection is null.
      if (predicate == null) {
         throw new IllegalArgumentException();
      }

      // A HashSet drops duplicates and loses input order. For a null collection the caller still
      // gets a new, mutable empty set.
      Set<T> matches = new HashSet<T>();
      if (collection == null) {
         return matches;
      }

      Iterator<T> iter = collection.iterator();
      while (iter.hasNext()) {
         T element = iter.next();
         if (predicate.evaluate(element)) {
            matches.add(element);
         }
      }

      return matches;
   }

   /**
    * Returns a list containing only members from a given collection which
    * satisfy a given predicate.
    *
    * @param <T> collection element type.
    * @param collection elements to evaluate the predicate on; can be null, in
    *                   which case the method returns empty list.
    * @param predicate predicate to be evaluated on every element from the given
    *                  collection; note that non-<code>null</code> predicate
    *                  instance must be provided.
    * @return list of elements that satisfy the given predicate.
    */
   public static <T> List<T> filterToList(Collection<T> collection,
                                          Predicate<T> predicate) {
      if (predicate == null) {
         throw new IllegalArgumentException();
      }

      // Unlike filter, the result keeps input order and duplicates.
      List<T> matches = new LinkedList<T>();
      if (collection == null) {
         return matches;
      }

      for (T element : collection) {
         if (predicate.evaluate(element)) {
            matches.add(element);
         }
      }
      return matches;
   }

   /**
    * Returns the common elements between the 2 given collections. Note that
    * this method doesn't remove duplicates.
    *
    * @param <T> collection element type
    * @param coll1 first collection, may be null.
    * @param coll2 second collection, may be null.
    * @return the elements that both collections have in common.
    */
   public static <T> Collection<T> intersection(Collection<T> coll1,
                                                Collection<T> coll2) {
      // If exactly one side is null, the other collection itself is returned, not a copy and not
      // an intersection. If both are null, the result is null. An empty collection is not treated
      // specially here.
      if (coll1 == null || coll2 == null) {
         return (coll1 == null) ? coll2 : coll1;
      }

      Collection<T> commonElements = new ArrayList<T>();
      // Only coll1 is turned into a set. Elements repeated in coll2 are repeated in the result, in
      // coll2's order. Example: coll1 [a, b] and coll2 [b, b, c] give [b, b]. If coll1 is already
      // a Set it is used as is, so lookups follow that set's own contains rules.
      Set<T> set1 = toSet(coll1);
      for (T element : coll2) {
         if (set1.contains(element)) {
            commonElements.add(element);
         }
      }
      return commonElements;
   }

   /**
    * Removes duplicate members from a given collection, preserving the
    * original order of the elements.
    *
    * @param collection list of elements which should be checked for duplicates
    * @return new list containing only unique elements from the given
    * collection preserving the original order of the elements.
    */
   public static <T> List<T> removeDuplicates(Collection<T> collection) {
      // With no comparator, duplicates are found by equals. With no merger, the first occurrence
      // is kept and later ones are dropped.
      return mergeDuplicates(collection, null, null);
   }

   /**
    * Removes duplicate members from a given collection, preserving the
    * original order of the elements. Uses the provided comparator to check
    * for duplicates.
    *
    * @param collection list of elements which should be checked for duplicates
    * @param comparator the comparator used to to determine whether 2
    * elements are duplicates
    * @return new list containing only unique elements from the given
    * collection preserving the original order of the elements.
    */
   public static <T> List<T> removeDuplicates(
                                          Collection<T> collection,
                                          Comparator<T> comparator) {
      return mergeDuplicates(collection, comparator, null);
   }

   /**
    * Iterates through a collection of elements, grouping elements together
    * based on equality. When equal elements are encountered, a merger is
    * invoked to try and combine the two.
    *
    * @param collection list of elements which may have duplicates
    * @param merger the merger used to combine two equal elements
    * @return new list containing merged elements from given collection,
    * preserving the original order of the first encountered element of a
    * given grouping.
    */
   public static <T> List<T> mergeDuplicates(Collection<T> collection,
                                             Merger<T> merger) {
      return mergeDuplicates(collection, null, merger);
   }

   /**
    * Iterates through a collection of elements, grouping elements together
    * based on equality (or compared as equal, if provided a comparator). When
    * equal elements are encountered, a merger is invoked to try and combine
    * the two.
    *
    * @param collection list of elements which may have duplicates
    * @param merger the merger used to combine two equal elements. If no merger
    * is provided, the first encountered element of a given grouping is
    * preserved and all subsequent duplicates are ignored
    * @return new list containing merged elements from given collection,
    * preserving the original order of the first encountered element of a
    * given grouping.
    */
   public static <T> List<T> mergeDuplicates(Collection<T> collection,
                                             Comparator<T> comparator,
                                             Merger<T> merger) {
      // A null collection gives null, not an empty list, unlike filter.
      if (collection == null) {
         return null;
      }

      List<T> result = new ArrayList<T>();
      for (T item : collection) {
         // Each item is searched linearly in the result list, so cost grows with the number of
         // items times the number of distinct elements.
         int idx = -1;
         if (comparator != null) {
            int resultLength = result.size();
            for (int i = 0; i < resultLength; ++i) {
               // The new item is passed first and the kept element second.
               if (comparator.compare(item, result.get(i)) == 0) {
                  idx = i;
                  break;
               }
            }
         } else {
            // indexOf compares with equals and also matches null elements.
            idx = result.indexOf(item);
         }

         if (idx < 0) {
            result.add(item);
         } else if (merger != null) {
            // The merged value replaces the first occurrence in place, so each group keeps the
            // position of its first element. The merger receives (kept, new) in that order.
            // Example: [a1, b, a2] gives [merge(a1, a2), b].
            result.set(idx, merger.merge(result.get(idx), item));
         }
      }

      return result;
   }

   /**
    * Returns a set that contains the union of 2 given collections. Note that
    * this method removes duplicates.
    *
    * @param <T> collection element type
    * @param coll1 first collection, may be null or empty
    * @param coll2 second collection, may be null or empty
    * @return a set of elements that include all elements that are in the first
    * set or in the second set.
    */
   public static <T> Set<T> union(Collection<T> coll1,
                                  Collection<T> coll2) {
      // Here the result comes from toSet, so it may be the immutable empty set or the caller's own
      // Set instance rather than a new HashSet. Two null or empty inputs give the immutable empty
      // set.
      if (coll1 == null || coll1.size() == 0) {
         return toSet(coll2);
      }

      if (coll2 == null || coll2.size() == 0) {
         return toSet(coll1);
      }

      Set<T> result = new HashSet<T>();
      result.addAll(coll1);
      result.addAll(coll2);
      return result;
   }

   /**
    * Returns a set of the elements of the first collection that are not
    * contained in the second collection.
    */
   public static <T> Set<T> minus(Collection<T> coll1,
                                  Collection<T> coll2) {
      // A null or empty coll1 gives the immutable empty set, whatever coll2 holds.
      if (coll1 == null || coll1.size() == 0) {
         return Collections.emptySet();
      }

      if (coll2 == null || coll2.size() == 0) {
         // If coll1 is already a Set, that same instance is returned.
         return toSet(coll1);
      }

      Set<T> result = new HashSet<T>();
      Iterator<T> iter = coll1.iterator();
      while (iter.hasNext()) {
         T element = iter.next();
         // Membership uses coll2's own contains, which for a List is a linear scan per element.
         if (!coll2.contains(element)) {
            result.add(element);
         }
      }

      return result;
   }

   /**
    * Returns a <code>set</code> that contains only unique elements from a
    * given <code>collection</code>.
    *
    * @param <T> collection element type
    * @param collection elements to be contained in set; can be null or empty
    * @return <code>set</code> containing unique elements from a given
    * <code>collection</code>. If collection is null or empty, the method
    * returns an immutable empty set.
    */
   @SuppressWarnings("unchecked")
   public static <T> Set<T> toSet(Collection<T> collection) {
      // The returned empty set is immutable, so callers must not add to it.
      if (collection == null || collection.size() == 0) {
         return Collections.emptySet();
      }

      // An existing Set is returned without copying, so changes made through the result reach the
      // caller's set. The cast only narrows the declared type and cannot fail at runtime.
      if (collection instanceof Set<?>) {
         return (Set<T>) collection;
      }

      Set<T> result = new HashSet<T>();
      result.addAll(collection);
      return result;
   }

   /**
    * Checks if a supplied {@link Collection} is <code>null</code> or empty.
    *
    * @param collection a {@link Collection}
    * @return <code>true</code> if the {@link Collection} is <code>null</code>
    * or empty.
    */
   public static boolean isNullOrEmpty(Collection<?> collection) {
      return collection == null || collection.isEmpty();
   }

   /**
    * Populates a supplied inverse mapping with the inverse entries of a
    * supplied mapping.
    *
    * <strong>Note:</strong> this method will not work if multiple keys from
    * the <code>map</code> are mapped to the same value.
    *
    * @param map a mapping from which inverse entries will be created. May not
    *    be <code>null</code>
    * @param inverseMap supplied empty mapping to which inverse entries will be
    *    added. May not be <code>null</code>
    * @throws IllegalArgumentException if <code>map</code> or
    *    <code>inverseMap</code> are <code>null</code>, or if the supplied
    *    <code>inverseMap</code> isn't empty, or if the supplied
    *    <code>map</code> has multiple keys mapped to the same value.
    * @param <K> the type of the keys of the input <code>map</code> and the
    *    element type of the values of the supplied <code>inverseMap</code>
    * @param <V> the type of the values of the input <code>map</code> and the
    *    element type of the keys of the supplied <code>inverseMap</code>
    */
   public static <K, V> void populateInverseMap(final Map<K, V> /*k -> v*/ map,
                                         final Map<V, K> /*v <- k*/ inverseMap) {
      ValidationUtil.paramsNotNull(map, inverseMap);
      // The map must start empty so that a non-null result from put can only mean a duplicate
      // value, never a leftover entry.
      if (!inverseMap.isEmpty()) {
         throw new IllegalArgumentException("Inverse map must be empty.");
      }

      /*
       * Populate inverseMap
       */
      for (Map.Entry<K, V> e : map.entrySet()) {
         V value = e.getValue();
         // put returns the key previously stored for this value. A non-null result means two keys
         // share the value. When this throws, inverseMap is already partly filled and holds the
         // later key for that value.
         if (inverseMap.put(value, e.getKey()) != null) {
            throw new IllegalArgumentException(
                  "Found duplicate mapping for value: " + value);
         }
      }
   }
}
