package com.vmware.vise.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set that tells its elements apart by identity (==) rather than by equals.
 *
 * @param <E> the element type
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

   private final Map<E, Boolean> _map = new IdentityHashMap<E, Boolean>();

   @Override
   public boolean add(E element) {
      return _map.put(element, Boolean.TRUE) == null;
   }

   @Override
   public boolean contains(Object element) {
      return _map.containsKey(element);
   }

   @Override
   public boolean remove(Object element) {
      return _map.remove(element) != null;
   }

   @Override
   public void clear() {
      _map.clear();
   }

   @Override
   public Iterator<E> iterator() {
      return _map.keySet().iterator();
   }

   @Override
   public int size() {
      return _map.size();
   }
}
