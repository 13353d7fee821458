package com.vmware.vise.util;

import com.google.common.base.Equivalence;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.vmware.vise.util.reflection.ReflectionUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static utility methods pertaining to {@code Object[]} primitives that are not
 * already found in either {@link Arrays} or {@link ObjectArrays}.
 * 
 *
 */
public class ArrayUtil {
   
   /**
    * Shared zero-length array handed to Collection.toArray so it allocates a Class array of the
    * right size. Sharing it is harmless because a zero-length array has nothing to change.
    */
   public static final Class<?>[] EMPTY_CLASS_ARR = new Class<?>[0];
   
   /**
    * Converts an array to an {@code ArrayList}.
    */
   public static <T> ArrayList<T> toArrayList(T[] array) {
      // The Arrays.asList view is copied into a new ArrayList so the result can grow and does not
      // write through to the source array. A null array yields an empty list.
      return (array == null) ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array)); 
   }
   
   /**
    * Returns true if array is not null and contains object
    * Returns false otherwise
    */
   public static Boolean contains(Object object, Object[] array) {
      // Scans the whole array with equals. A null object matches a null element.
      return array != null
            && indexOf(array, object, 0, array.length) >= 0;
   }
   
   /**
    * Converts a {@code collection} of type {@code T} to a {@code T} array.
    * @param collection The collection of object to be converted.
    * @param clazz The clazz needed for the creation of the array with the corresponding type.
    * @return Returns a {@code T} array of objects or {@code null} if the parameter is null or empty.
    */
   @SuppressWarnings("unchecked")
   public static <T> T[] toArrayOrNull(Collection<T> collection, Class<T> clazz) {
      if (collection == null) {
         return null;
      }
      // An empty collection gives null here, whereas toArray gives an empty array.
      return (collection.size() > 0) ? toArray(collection, clazz) : null;
   }
   
   /**
    * A null collection yields a zero-length array of clazz. The presized array lets
    * Collection.toArray fill it rather than allocate another.
    */
   @SuppressWarnings("unchecked")
   public static <T> T[] toArray(Collection<T> collection, Class<T> clazz) {
      if (collection == null) {
         return (T[]) Array.newInstance(clazz, 0);
      }
      return collection.toArray((T[]) Array.newInstance(clazz, collection.size()));
   }
   
   /*
    * Convert an array to a set. Null safe.
    */
   public static <T> Set<T> toSet(T[] array) {
      // A HashSet does not keep order. Duplicates collapse, and a null element is kept as one null
      // entry.
      final Set<T> set = new HashSet<>();
      if (array == null) {
         return set;
      }
      for (final T item : array) {
         set.add(item);
      }
      return set;
   }
   
   /**
    * Checks if there is an element satisfying the given predicate.
    * 
    * @param array
    *           the array to check for null and iterate.
    * @param p
    *           cannot be null.
    * @return true if there is an element satisfying the predicate,
    * false if array is null or there is no such element.
    * 
    * @throws IllegalArgumentException
    *            on a null predicate.
    */
   public static <T> boolean contains(final T[] array,
            final Predicate<T> p) {
      // The predicate is checked first, so a null predicate throws even when the array is null.
      if (p == null) {
         throw new IllegalArgumentException("Illegal predicate.");
      }
      if (array == null) {
         return false;
      }
      for (final T t : array) {
         if (p.evaluate(t)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Null safe check for empty list.
    * 
    * @param list
    *           to check.
    * @return true if {@code list} is {@code null} or has no elements,
    *         {@code false} otherwise.
    */
   public static <T> boolean isNullOrEmpty(List<T> list) {
      return list == null ? true : list.size() == 0;
   }
   
   /**
    * Null safe check for empty array
    */
   public static <T> boolean isNullOrEmpty(T[] array) {
      return array == null ? true : array.length == 0;
   }
   
   /**
    * Reverses the elements in the array
    */
   public static <T>void reverse(T[] array) {
      if (array == null || array.length < 2) {
         return;
      }
      int startIndex = array.length - 1;
      // Swaps each index with its mirror. For length 5 it swaps (0,4) and (1,3), and the middle
      // index 2 stays put.
      for (int i = 0; i < array.length / 2; i++) {
         T temp = array[startIndex];
         array[startIndex] = array[i];
         array[i] = temp;
         startIndex--;
      }
   }

   /**
    * Returns the first index of {@code value} in {@code array} within the
    * range [start, end), or -1 if it is not there.
    */
   private static <T, E extends T> int indexOf(@Nonnull T[] array, @Nullable E value,
         @Nonnegative int start, @Nonnegative int end) {
      // Callers must keep 0 <= start <= end <= array.length, since nothing here checks bounds.
      for (int i = start; i < end; i++) {
         // Equality is decided by value.equals, not by the array element's equals.
         if (value == null ? array[i] == null :
               value.equals(array[i])) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Removes all (if exists) {@code elements} from the {@code array}.
    */
   @SafeVarargs
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static <T> T[] removeAll(@Nonnull T[] array, @Nonnull T... elements) {
      // With nothing to remove, the same instance is returned rather than a copy.
      if (elements.length == 0) {
         return array;
      }
      return removeAll(array, new InArrayPredicate<T>(
            Equivalence.equals(), elements));
   }

   /**
    * Removes all (if exists) {@code elements} from the {@code array}.
    */
   public static <T> T[] removeAll(@Nonnull T[] array,
         @Nonnull Collection<? extends T> elements) {
      // Membership is tested through elements.contains via Predicates.in.
      if (elements.size() == 0) {
         return array;
      }
      return removeAll(array, Predicates.in(elements));
   }

   /**
    * Removes all elements from {@code array} which satisfies {@code predicate}.
    * If the resultant array is empty, the result can be
    * discarded/reused/modified.
    */
   public static <T> T[] removeAll(@Nonnull T[] array,
         @Nonnull com.google.common.base.Predicate<T> predicate) {
      Preconditions.checkNotNull(array);
      Preconditions.checkNotNull(predicate);
      final int len = array.length;
      // An empty input is returned as is, so callers may get their own instance back.
      if (len == 0) {
         return array;
      }
      // The copy is made only on the first removal. If nothing matches, the original instance is
      // returned, so callers must not assume a fresh array.
      T[] copy = null;
      int copyIndex = 0;
      for (int i = 0; i < len; i++) {
         final T element = array[i];
         final boolean remove = predicate.apply(element);
         if (remove) {
            if (copy == null) {
               // At least one element is being removed, so len - 1 is the largest possible result
               // size.
               copy = createArray(array, len - 1);
               if (i > 0) {
                  // Elements before the first removal are all kept and copied in one step.
                  System.arraycopy(array, 0, copy, 0, i);
               }
               copyIndex = i;
            }
            continue;
         }
         if (copy != null) {
            copy[copyIndex++] = element;
         }
      }
      if (copy != null) {
         // Example: removing b and d from [a,b,c,d] gives copy length 3 but copyIndex 2, so the
         // result is trimmed to [a,c]. Removing only b fills all 3 slots and needs no trim.
         if (copyIndex < copy.length) {
            copy = Arrays.copyOf(copy, copyIndex);
         }
         return copy;
      }
      return array;
   }

   /**
    * Retains all (if it is already in the {@code array}) {@code elements} from
    * the {@code array}.
    */
   @SafeVarargs
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static <T> T[] retainAll(@Nonnull T[] array, @Nonnull T... elements) {
      if (elements.length == 0) {
         // With no elements to retain, the result is a new empty array of the input's component
         // type.
         return createArray(array, 0);
      }
      return retainAll(array, new InArrayPredicate<T>(
            Equivalence.equals(), elements));
   }

   /**
    * Retains all (if it is already in the {@code array}) {@code elements} from
    * the {@code array}.
    */
   public static <T> T[]
         retainAll(@Nonnull T[] array,
               @Nonnull Collection<? extends T> elements) {
      if (elements.size() == 0) {
         return createArray(array, 0);
      }
      return retainAll(array, Predicates.in(elements));
   }

   /**
    * Retains all elements from {@code array} which satisfies {@code predicate}.
    */
   public static <T> T[] retainAll(@Nonnull T[] array,
         @Nonnull final com.google.common.base.Predicate<T> predicate) {
      // Retaining is removing the complement. When every element is retained, the input instance
      // itself comes back.
      return removeAll(array, Predicates.<T>not(predicate));
   }

   @SuppressWarnings("unchecked")
   private static <T> T[] createArray(@Nonnull T[] array,
         @Nonnegative int resultSize) {
      // Keeps the input's runtime component type, so a String[] input gives a String[] result and
      // the cast to T[] holds.
      final Class<?> type = array.getClass();
      return type == Object[].class
            ? (T[]) new Object[resultSize]
            : (T[]) Array.newInstance(type.getComponentType(),
                  resultSize);
   }

   /**
    * Removes duplicate values from the array, keeping the first occurrence
    * of each value in its original order.
    */
   public static <T> T[] removeDuplicates(@Nullable T[] array) {
      // Defaults to the set-based path.
      return removeDuplicates(array, false, true);
   }

   /**
    * Removes duplicate values from the array, keeping the first occurrence
    * of each value in its original order. If {@code useSet} is true a new
    * array is built through a set; otherwise the values are compacted within
    * the array, and if {@code inPlace} is false the work continues in a new
    * array from the first duplicate on.
    */
   @SuppressWarnings("unchecked")
   public static <T> T[] removeDuplicates(@Nullable T[] array,
         final boolean inPlace, boolean useSet) {
      final int len;
      // Null or single-element arrays are returned unchanged, as the same instance.
      if (array == null || (len = array.length) < 2) {
         return array;
      }
      if (useSet) {
         // LinkedHashSet keeps first-occurrence order. It relies on equals together with hashCode,
         // while the compaction path below uses equals alone.
         Set<T> set = new LinkedHashSet<T>(array.length);
         for (T item : array) {
            set.add(item);
         }
         T[] outputArray = (T[]) java.lang.reflect.Array
               .newInstance(array.getClass()
                     .getComponentType(),
                     set.size());
         set.toArray(outputArray);
         return outputArray;
      }
      
      // Invariant: array[0..dstIndex) holds distinct values in first-seen order, and index 0 is
      // always kept. Each step scans that prefix, so the work is quadratic.
      int dstIndex = 1;
      boolean dupsFound = false;
      T current;
      int i;
      // Before the first duplicate, dstIndex equals i and each write puts an element back where it
      // was. The input is therefore untouched until then, which lets the not-in-place mode switch
      // to a new array.
      for (i = 1; i < len; i++) {
         current = array[i];
         if (indexOf(array, current, 0, dstIndex) < 0) {
            array[dstIndex++] = current;
         }
         else if (!inPlace) {
            dupsFound = true;
            break;
         }
      }
      if (dupsFound) {
         T[] newArray = (T[]) java.lang.reflect.Array
               .newInstance(array.getClass()
                     .getComponentType(),
                     array.length - 1);
         System.arraycopy(array, 0, newArray, 0, dstIndex);
         // continue after the first duplicate found
         for (i++; i < len; i++) {
            current = array[i];
            if (indexOf(newArray, current, 0, dstIndex) < 0) {
               newArray[dstIndex++] = current;
            }
         }
         array = newArray;
      }
      // Example, in place: [a,b,a,c] compacts to [a,b,c,c] with dstIndex 3, and [a,b,c] is
      // returned. The caller's array keeps the leftover tail.
      return dstIndex >= array.length ? array
            : Arrays.copyOf(array, dstIndex);
   }

   /**
    * Sorts the array with the provided comparator and removes duplicate
    * values. If {@code inPlace} is false the input array is copied first.
    */
   public static <T> T[] removeDuplicates(@Nullable T[] array,
         @Nonnull Comparator<? super T> cmp, boolean inPlace) {
      // The comparator is checked even when the array is null.
      Preconditions.checkNotNull(cmp);
      final int len;
      if (array == null || (len = array.length) < 2) {
         return array;
      }
      if (!inPlace) {
         // Copies first so the caller's array is not sorted.
         array = Arrays.copyOf(array, array.length);
      }
      Arrays.sort(array, cmp);
      T prev = array[0];
      int dstIndex = 1;
      for (int i = 1; i < len; i++) {
         final T current = array[i];
         // Only neighbours after sorting are compared with equals, so the result is in comparator
         // order. For example, [c,a,c,b] becomes [a,b,c]. Duplicates vanish only if cmp places
         // equal values next to each other.
         if (current == null ? prev != null : !current.equals(prev)) {
            prev = current;
            array[dstIndex++] = current;
         }
      }
      return dstIndex >= array.length ? array
            : Arrays.copyOf(array, dstIndex);
   }
   
   /**
    * Adds a list of items of type T to a collection of to items of type T.
    * 
    * @param to target collection to which the items will be added
    * @param from source array containing the items to be copied
    */
   @SuppressWarnings("unchecked")
   public static <T> void append(List<T> to, Object[] from) {
      if (to == null || from == null || from.length == 0) {
         return;
      }
      
      for (Object obj : from) {
         // The unchecked cast does not check elements against T. A wrong type fails later, where
         // an element is read as T.
         to.add((T) obj);
      }
   }
   
   /**
    * Adds a collection of items of type T to a collection of to items of type T.
    * 
    * @param to target collection to which the items will be added
    * @param from source collection containing the items to be copied
    */   
   @SuppressWarnings("unchecked")
   public static <T, E> void append(List<T> to, List<E> from) {
      if (to == null || from == null || from.isEmpty()) {
         return;
      }

      for (Object obj : from) {
         to.add((T) obj);
      }
   }

   /**
    * Appends item to the array
    * 
    * @param array - array to which the item will be appended
    * @param item - object to be added to the array
    * @return array with added item
    * @throws IllegalArgumentException if the array parameter is null
    */
   @SuppressWarnings("unchecked")
   public static <T> T[] append(T[] array, T item) {
      if (array == null) {
         throw new IllegalArgumentException("Target array is null.");
      }

      // Arrays.copyOf keeps the runtime component type and always returns a new array one slot
      // longer.
      final T[] to = Arrays.copyOf(array, array.length + 1);
      to[array.length] = item;
      return to;
   }
   
   /**
    * Are two arrays equivalent. Duplicates are ignored.
    */
   public static boolean areEquivalent(Object[] first, Object[] second) {
      // The same reference, including both null, counts as equivalent.
      if (first == second) {
         return true;
      }
      
      if (first == null || second == null) {
         // we did not pass the check above
         return false;
      }
      // Compares distinct values only, so [a,a,b] is equivalent to [b,a]. Equal set sizes plus
      // containsAll means the sets are equal.
      Set<Object> firstSet = new HashSet<Object>(first.length);
      for (Object o : first) {
         firstSet.add(o);
      }
      Set<Object> secondSet = new HashSet<Object>(second.length);
      for (Object o : second) {
         secondSet.add(o);
      }
      if (firstSet.size() != secondSet.size()) {
         return false;
      }
      return firstSet.containsAll(secondSet);
   }
   
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static <T> T[] intersection(T[] first, T[] second, Class<T> type) {
      if (type == null) {
         throw new IllegalArgumentException(
               "The array type should not be null.");
      }
      if (first == null || second == null || first.length == 0
            || second.length == 0) {
         return (T[]) Array.newInstance(type, 0);
      }
      List<T> intersection = new LinkedList<T>();
      for (T f : first) {
         // Keeps the order and duplicates of first. For example, first [x,x,y] with second [x]
         // gives [x,x].
         boolean add = contains(f, second);
         if (add) {
            intersection.add(f);
         }
      }
      T[] typeArray = (T[]) Array.newInstance(type, intersection.size());
      return intersection.toArray(typeArray);
   }
   
   /**
    * If arr is null, returns a new empty array of the specified clazz.
    * Else returns arr.
    */
   @SuppressWarnings("unchecked")
   public static <T> T[] toSafe(T[] arr, Class<T> clazz) {
      if (arr != null){
         return arr;
      }
      return (T[]) java.lang.reflect.Array
            .newInstance(clazz, 0);
   }
   
   /**
    * Returns the first item's type in the array
    * or null if the array is empty or null
    */
   public static Class<?> getFirstItemType(Object[] arr){
      if (arr == null || arr.length == 0){
         return null;
      }
      // The first element must be non-null, or getClass throws NullPointerException.
      return arr[0].getClass();
   }
   
   
   /**
    * Collects the general types of the array values
    * and returns the most narrow type to which all
    * of the values can be assigned.<br>
    * The types in the array are checked using
    * ReflectionUtil#getCommonSuperclass if
    * useSupertypes is false or
    * ReflectionUtil#getCommonSupertypes if useSupertypes is true<br>
    * If the values in the array are not all of the same type
    * and useSupertypes == false then the returned type will be
    * at most java.lang.Object;
    * The returned value if useSupertypes == true may be a common class
    * or interface.<br>
    * If the array is empty ( length == 0 ) then the component type
    * of the array is returned<br>
    * If the array is not null but contains a single null element
    * the component type of the array is returned.
    * If arr == null null is returned.<br>
    * @param arr - the array to check 
    * @param useSupertypes - pass true if the result may be a common
    * class or interface
    * @return the most narrow general type for the array
    */
	public static Class<?> getNearestCommonType(@Nullable Object[] arr, boolean useSupertypes) {
      if (arr == null) {
         return null;
      }
      if (arr.length == 0) {
         return arr.getClass().getComponentType();
      }
      if (arr.length == 1) {
         Object value = arr[0];
         // A single value gives its own runtime class, even when narrower than the component type.
         // For example, Object[]{"x"} gives String.
         return value != null ? value.getClass() : arr.getClass()
               .getComponentType();
      }
      Class<?> general = null;
      Set<Class<?>> valueTypes = new HashSet<Class<?>>(arr.length);
      for (Object value : arr) {
         // Nulls are skipped because null can be assigned to any reference type.
         if (value == null) {
            // null can be assigned to any of the classes
            // so ignore it
            continue;
         }
         valueTypes.add(value.getClass());
      }
      Class<?>[] typesToCheck = valueTypes.toArray(EMPTY_CLASS_ARR);
      if (useSupertypes) {
         List<Class<?>> superTypes = ReflectionUtil
               .getCommonSupertypes(typesToCheck);
         if (superTypes.size() > 0) {
            // Only the first supertype reported by ReflectionUtil is used.
            general = superTypes.get(0);
         }
      }
      else {
         general = ReflectionUtil.getCommonSuperclass(typesToCheck);
      }
      if (general == null) {
         // When no common type is found, it falls back to the array's declared component type.
         general = arr.getClass().getComponentType();
      }
      return general;
   }
	
	@SuppressWarnings("unchecked")
   public static <T> T[] getTypedArray(Object[] arr, Class<T> type) {
      // Every element must be assignable to type, or System.arraycopy throws ArrayStoreException.
      // A null arr throws NullPointerException.
      T[] typedArray = (T[]) java.lang.reflect.Array
            .newInstance(type, arr.length);
      System.arraycopy(arr, 0, typedArray, 0, arr.length);
      return typedArray;
   }
	
   /**
    * Creates an array which component type is the most narrow general type of
    * the values in the source array. The value in the source array are copied
    * to the returned array<br/> If the passed source array is null returns null
    * See javadoc for #getNearestCommonType
    * 
    * @param arr
    *           - the source array
    * @return and array of the most narrow general type from the source values
    */
   public static Object getTypedArray(Object[] arr) {
      return getTypedArray(arr, false);
   }

   /**
    * Creates an array which component type is the most narrow general type of
    * the values in the source array. The value in the source array are copied
    * to the returned array<br/> If the passed source array is null returns null
    * See javadoc for #getNearestCommonType
    * 
    * @param arr
    *           - the source array
    * @param useSupertypes
    *           - if true the it will base the check of common supertypes (may
    *           be classes or interfaces)<br/> if false it will base the check
    *           on getCommonSuperclass
    * @return and array of the most narrow general type from the source values
    */
   public static Object getTypedArray(@Nullable Object[] arr,
         boolean useSupertypes) {
      if (arr == null) {
         return null;
      }
      // The returned type is Object because the component type is only known at run time.
      Class<?> componentType = getNearestCommonType(arr, useSupertypes);
      return getTypedArray(arr, componentType);
   }

	@SuppressWarnings("unchecked")
	public static <T> T[] toTypedArray(List<?> src, Class<T> clazz) {
		// A null list gives null here, whereas toArray gives an empty array.
		if (src == null) {
			return null;
		}
		else {
			return src.toArray((T[])Array.newInstance(clazz, src.size()));
		}
	}
}
