/*
 * Collects ObjectModelProvider instances in registration order in a copy-on-write list, rejecting
 * null through ValidationUtil.paramsNotNull.
 */
package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;
import com.vmware.vise.util.ValidationUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe implementation of the {@link ObjectModelProviderRegistryInternal}
 * interface.
 */
public final class ObjectModelProviderRegistryImpl
      implements ObjectModelProviderRegistryInternal {

   private final CopyOnWriteArrayList<ObjectModelProvider> _objectModelProviders =
      new CopyOnWriteArrayList<>();



   @Override
   public void registerObjectModelProvider(ObjectModelProvider provider) {
      ValidationUtil.paramsNotNull(provider);
      this._objectModelProviders.add(provider);
   }

   @Override
   public List<ObjectModelProvider> getAllObjectModelProviders() {
      // Returns the live list itself: callers see later registrations, and CopyOnWriteArrayList
      // iterators walk a snapshot, so registering during a caller's iteration does not throw.
      return this._objectModelProviders;
   }
}
