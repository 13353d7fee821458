package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.DataProviderAdapter;

/**
 * A registered data adapter and the types it was registered for.
 */
public final class DataAdapterInfo {
   /** The adapter. */
   public final DataProviderAdapter adapter;
   /** The types; empty for a dynamic adapter. */
   public final String[] types;

   DataAdapterInfo(DataProviderAdapter adapter, String[] types) {
      this.adapter = adapter;
      this.types = types;
   }

   @Override
   public String toString() {
      return adapter.getClass().getName();
   }
}
