/*
 * Stores, per service endpoint URL, either fixed AuthData or an AuthDataProvider that supplies it
 * on lookup, and tells registered listeners about each successful add or remove. Entries live in a
 * concurrent map, so reads and updates need no lock, while the listener list is a plain list
 * guarded by its own monitor. Each mutating method validates its arguments, changes the map, then
 * notifies listeners synchronously on the calling thread with an event built from the new or
 * removed element. get resolves a provider entry every time it is read, so the provider's answer
 * is never cached here.
 */
package com.vmware.vise.search.auth.internal;

import com.vmware.vise.search.auth.AuthData;
import com.vmware.vise.search.auth.AuthDataProvider;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Internal use only!<br/>
 * <pre>
 * The actual helper's implementation
 * To obtain a {@link AuthDataRegistry} from the current http session
 * use {@link AuthDataRegistryHelper} static methods.
 * </pre>
 */
public class AuthDataRegistryImpl implements AuthDataRegistryInternal {
   private static final Log _logger = LogFactory.getLog(AuthDataRegistryImpl.class);

   /**
    * ConcurrentHashMap rejects null keys and values; the argument checks in every public method
    * throw IllegalArgumentException before such a value could reach it.
    */
   private final ConcurrentMap<String, RegistryElement> _authDataMap =
         new ConcurrentHashMap<String, RegistryElement>();

   /**
    * Not thread-safe by itself: every access is synchronized on the list, and notification
    * iterates a copy, so a listener may add or remove listeners during a callback without a
    * ConcurrentModificationException.
    */
   private final List<AuthDataRegistryListener> _listeners = new ArrayList<AuthDataRegistryListener>();

   private enum EventType {
      ADD, REMOVE;
   }

   /**
    * The URL is used as the map key exactly as given, without trimming, so URLs differing only in
    * surrounding spaces are separate entries.
    */
   private void validateServiceEndpointUrl(String serviceEndpointUrl) {
      if (StringUtil.isNullOrWhitespace(serviceEndpointUrl)) {
         throw new IllegalArgumentException("The serviceEndpointUrl shouldn't be null or whitespace");
      }
   }

   @Override
   public void add(String serviceEndpointUrl, AuthData authData) {
      validateServiceEndpointUrl(serviceEndpointUrl);
      if (authData == null) {
         throw new IllegalArgumentException("The authData shouldn't be null");
      }
      RegistryElement registryElement = new RegistryElement(authData);
      // put silently replaces any earlier entry; listeners get only an ADD event for the new
      // element and no REMOVE for the replaced one.
      _authDataMap.put(serviceEndpointUrl, registryElement);
      notifyListeners(serviceEndpointUrl, registryElement, EventType.ADD);
   }

   @Override
   public void add(String serviceEndpointUrl, AuthDataProvider authDataProvider) {
      validateServiceEndpointUrl(serviceEndpointUrl);
      if (authDataProvider == null) {
         throw new IllegalArgumentException("The authDataProvider shouldn't be null");
      }
      RegistryElement registryElement = new RegistryElement(authDataProvider);
      _authDataMap.put(serviceEndpointUrl, registryElement);
      notifyListeners(serviceEndpointUrl, registryElement, EventType.ADD);
   }

   @Override
   public boolean addIfAbsent(String serviceEndpointUrl, AuthData authData) {
      validateServiceEndpointUrl(serviceEndpointUrl);
      if (authData == null) {
         throw new IllegalArgumentException("The authData shouldn't be null");
      }
      RegistryElement registryElement = new RegistryElement(authData);
      // putIfAbsent is atomic, so when two threads add for the same URL only one wins, and only
      // the winner notifies listeners.
      RegistryElement oldValue = _authDataMap.putIfAbsent(serviceEndpointUrl, registryElement);
      if (oldValue == null) {
         notifyListeners(serviceEndpointUrl, registryElement, EventType.ADD);
         return true;
      }
      return false;
   }

   @Override
   public boolean addIfAbsent(String serviceEndpointUrl, AuthDataProvider authDataProvider) {
      validateServiceEndpointUrl(serviceEndpointUrl);
      if (authDataProvider == null) {
         throw new IllegalArgumentException("The authDataProvider shouldn't be null");
      }
      RegistryElement registryElement = new RegistryElement(authDataProvider);
      RegistryElement oldValue = _authDataMap.putIfAbsent(serviceEndpointUrl, registryElement);
      if (oldValue == null) {
         notifyListeners(serviceEndpointUrl, registryElement, EventType.ADD);
         return true;
      }
      return false;
   }

   @Override
   public AuthData get(String serviceEndpointUrl) {
      validateServiceEndpointUrl(serviceEndpointUrl);
      RegistryElement registryElement = _authDataMap.get(serviceEndpointUrl);
      // An unknown URL yields null; a provider entry is asked on every call with this URL and its
      // answer, possibly null, is returned unchanged.
      if (registryElement == null) {
         return null;
      } else {
         AuthData authData = registryElement.getAuthData();
         if (authData != null) {
            return authData;
         } else {
            // The element constructors set exactly one of the two fields, so a null AuthData means
            // the provider is non-null here.
            return registryElement.getAuthDataProvider().getAuthData(serviceEndpointUrl);
         }
      }
   }

   @Override
   public boolean remove(String serviceEndpointUrl) {
      validateServiceEndpointUrl(serviceEndpointUrl);
      // Listeners receive the element actually taken out of the map.
      RegistryElement value = _authDataMap.remove(serviceEndpointUrl);
      if (value != null) {
         notifyListeners(serviceEndpointUrl, value, EventType.REMOVE);
         return true;
      }
      return false;
   }

   @Override
   public boolean remove(String serviceEndpointUrl,
         AuthData expectedValue) {
      validateServiceEndpointUrl(serviceEndpointUrl);
      if (expectedValue == null) {
         throw new IllegalArgumentException("The expectedValue shouldn't be null");
      }
      // Builds a probe element; ConcurrentMap.remove(key, value) compares with equals, so the
      // stored entry is removed only if it wraps an AuthData equal to expectedValue (same token
      // and private key), and a provider entry never matches.
      RegistryElement registryElement = new RegistryElement(expectedValue);
      boolean result = _authDataMap.remove(serviceEndpointUrl, registryElement);
      if (result) {
         notifyListeners(serviceEndpointUrl, registryElement, EventType.REMOVE);
      }
      return result;
   }

   @Override
   public boolean remove(String serviceEndpointUrl,
         AuthDataProvider expectedValue) {
      validateServiceEndpointUrl(serviceEndpointUrl);
      if (expectedValue == null) {
         throw new IllegalArgumentException("The expectedValue shouldn't be null");
      }
      RegistryElement registryElement = new RegistryElement(expectedValue);
      boolean result = _authDataMap.remove(serviceEndpointUrl, registryElement);
      if (result) {
         notifyListeners(serviceEndpointUrl, registryElement, EventType.REMOVE);
      }
      return result;
   }

   @Override
   public void addListener(AuthDataRegistryListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("The listener shouldn't be null");
      }
      synchronized(_listeners) {
         _listeners.add(listener);
      }
   }

   @Override
   public void removeListener(AuthDataRegistryListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("The listener shouldn't be null");
      }
      synchronized(_listeners) {
         _listeners.remove(listener);
      }
   }

   /**
    * The snapshot is taken under the lock so that listener calls run outside it; the shared empty
    * list avoids an allocation when nobody is listening.
    */
   private List<AuthDataRegistryListener> copyListeners() {
      synchronized(_listeners) {
         if (_listeners.isEmpty()) {
            return Collections.emptyList();
         }
         return new ArrayList<AuthDataRegistryListener>(_listeners);
      }
   }

   /**
    * Runs after the map change, so a listener already sees the updated registry; a single event
    * object is shared by all listeners.
    */
   private void notifyListeners(String serviceEndpointUrl, RegistryElement registryElement, EventType eventType) {
      List<AuthDataRegistryListener> listeners = copyListeners();
      AuthDataRegistryEvent event = new AuthDataRegistryEvent(this, serviceEndpointUrl, registryElement);
      for (AuthDataRegistryListener listener : listeners) {
         // A failing listener is logged and skipped, so the remaining listeners are still notified
         // and the caller's add or remove still succeeds.
         try {
            switch (eventType) {
               case ADD:
                  listener.authDataAdded(event);
                  break;
               case REMOVE:
                  listener.authDataRemoved(event);
                  break;
               // Unreachable with the two enum values; if reached, the catch below would log the
               // exception rather than propagate it.
               default:
                  throw new UnsupportedOperationException("Unsupported event type: " + eventType);
            }
         } catch(Exception ex) {
            _logger.error(AuthDataRegistryListener.class.getSimpleName() + " invocation failed", ex);
         }
      }
   }

   /**
    * Class that can hold directly the
    * {@link AuthData} or {@link AuthDataProvider}
    */
   static class RegistryElement {
      /**
       * Exactly one of these two fields is non-null, as enforced by the two constructors.
       */
      private final AuthData _authData;
      private final AuthDataProvider _authDataProvider;

      private volatile int _cachedHashCode;

      /**
       * Private, yet callable from the outer class because it is nested; it builds an element
       * holding fixed credentials.
       */
      private RegistryElement(AuthData authData) {
         if (authData == null) {
            throw new IllegalArgumentException("The " + AuthData.class.getSimpleName() + " shouldn't be null");
         }
         _authData = authData;
         _authDataProvider = null;
      }

      public RegistryElement(AuthDataProvider authDataProvider) {
         if (authDataProvider == null) {
            throw new IllegalArgumentException("The " + AuthDataProvider.class.getSimpleName() + " shouldn't be null");
         }
         _authDataProvider = authDataProvider;
         _authData = null;
      }

      public AuthData getAuthData() {
         return _authData;
      }

      public AuthDataProvider getAuthDataProvider() {
         return _authDataProvider;
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         // Requires the exact class, not a subclass; two elements are equal when their AuthData
         // fields and their provider fields are each equal or both null.
         if (RegistryElement.class.equals(obj.getClass())) {
            RegistryElement rhs = (RegistryElement)obj;
            return (_authData == null ? rhs._authData == null : _authData.equals(rhs._authData)) &&
                   (_authDataProvider == null ? rhs._authDataProvider == null : _authDataProvider.equals(rhs._authDataProvider));
         }
         return false;
      }

      @Override
      public int hashCode() {
         // Computed lazily from final fields, so racing threads store the same value; e.g.
         // AuthData with hash h and no provider gives 31*(31*17+h) = 16337+31h, wrapping on int
         // overflow, and a result of 0 is simply recomputed on each call.
         int result = _cachedHashCode;
         if (result == 0) {
            result = 17;
            result = 31 * result + ( _authData != null ? _authData.hashCode() : 0);
            result = 31 * result + ( _authDataProvider != null ? _authDataProvider.hashCode() : 0);
            _cachedHashCode = result;
         }
         return result;
      }
   }
}
