/*
 * Carries a value together with an optional provider model class and a read-only collection of
 * exceptions, so a result can travel with the failures met while producing it. Every other
 * constructor delegates to the three-argument one, which fills in the defaults.
 */
package com.vmware.vise.search;

import java.util.Collection;
import java.util.Collections;

public class ValueEx<T> {
   private final T _value;
   private final Class<?> _providerModel;
   private final Collection<? extends Exception> _exceptions;

   public ValueEx(T value) {
      this(value, null, (Collection<? extends Exception>) null);
   }

   public ValueEx(T value, Class<?> providerModel) {
      this(value, providerModel, (Collection<? extends Exception>) null);
   }

   public ValueEx(T value, Class<?> providerModel,
         Exception exception) {
      // Collections.singleton keeps a null exception as one null element, not as an empty
      // collection.
      this(value, providerModel, Collections.singleton(exception));
   }

   public ValueEx(T value, Exception exception) {
      this(value, null, Collections.singleton(exception));
   }

   public ValueEx(T value, Collection<? extends Exception> exceptions) {
      this(value, null, exceptions);
   }

   public ValueEx(T value, Class<?> providerModel,
         Collection<? extends Exception> exceptions) {
      _value = value;
      _providerModel = providerModel;
      // A null collection becomes an empty list, so getExceptions never returns null; a non-null
      // one is wrapped as a read-only view, not copied, so later changes to the caller's
      // collection still show through.
      if (exceptions != null) {
         _exceptions = Collections.unmodifiableCollection(exceptions);
      } else {
         _exceptions = Collections.emptyList();
      }
   }

   public T getValue() {
      return _value;
   }

   public Class<?> getProviderModel() {
      return _providerModel;
   }

   public Collection<? extends Exception> getExceptions() {
      return _exceptions;
   }
}
