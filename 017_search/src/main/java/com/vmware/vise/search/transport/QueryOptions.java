package com.vmware.vise.search.transport;

import com.vmware.vise.util.CustomCloneable;

import java.util.Arrays;

/**
 * Options of a query sent to the query service.
 */
public class QueryOptions implements CustomCloneable {
   /** Name of the only provider (VC) the query is run on, or null. */
   public String targetSpecificProviderName;

   /** Uuid of the only provider (VC) the query is run on, or null. */
   public String targetSpecificProviderUuid;

   /** The providers to synchronize before the query runs, or null. */
   public String[] providersToSync;

   /** Whether the providers are synchronized before the query runs. */
   public boolean forceProviderSync;

   /** Whether the query runs on all services of the federation. */
   public boolean federated;

   @Override
   public QueryOptions getDeepCopy() {
      QueryOptions c = new QueryOptions();
      c.targetSpecificProviderName = this.targetSpecificProviderName;
      c.targetSpecificProviderUuid = this.targetSpecificProviderUuid;
      if (this.providersToSync != null) {
         c.providersToSync = Arrays.copyOf(this.providersToSync, this.providersToSync.length);
      }
      c.forceProviderSync = this.forceProviderSync;
      c.federated = this.federated;
      return c;
   }
}
