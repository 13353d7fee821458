package com.vmware.vise.common.api.filters.impl;

import com.vmware.cis.data.api.Filter;
import com.vmware.vise.common.api.filters.QueryFilterProvider;
import com.vmware.vise.common.api.filters.QueryFilterRegistry;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.service.ServiceListener;
import com.vmware.vise.util.service.ServiceRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the query filter providers exported on the service registry, by filter id; a provider
 * that goes away takes its ids with it.
 */
public class QueryFilterRegistryImpl implements QueryFilterRegistry {

   private static final Log _logger = LogFactory.getLog(QueryFilterRegistryImpl.class);

   private final Map<String, QueryFilterProvider> _providers =
         new ConcurrentHashMap<String, QueryFilterProvider>();

   public QueryFilterRegistryImpl(ServiceRegistry serviceRegistry) {
      ValidationUtil.paramsNotNull(serviceRegistry);
      serviceRegistry.registerServiceListener(QueryFilterProvider.class.getName(),
            new ServiceListener() {
               public void serviceAdded(Object service) {
                  QueryFilterProvider provider = (QueryFilterProvider) service;
                  for (String filterId : provider.getFilterIds()) {
                     if (_providers.put(filterId, provider) != null) {
                        _logger.warn("Query filter " + filterId + " is now built by " + provider);
                     }
                  }
               }

               public void serviceRemoved(Object service) {
                  _providers.values().removeIf(provider -> provider == service);
               }
            });
   }

   @Override
   public Filter get(String filterId, Object[] args) {
      QueryFilterProvider provider = filterId == null ? null : _providers.get(filterId);
      if (provider == null) {
         throw new IllegalArgumentException("Unknown query filter: " + filterId);
      }
      return provider.getFilter(filterId, args);
   }
}
