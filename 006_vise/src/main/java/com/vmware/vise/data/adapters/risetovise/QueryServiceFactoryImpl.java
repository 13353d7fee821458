/*
 * Builds QueryService instances backed by a vise DataService. Each call wraps a new
 * ViseDsBasedDataProvider, built from the data service and the reference service, in a
 * PropertyQualifyingDataProvider, and builds the service on top of it.
 */
package com.vmware.vise.data.adapters.risetovise;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;

import org.apache.commons.lang.Validate;

/**
 * Creates instances of {@link QueryService} interface implementation that delegates
 * calls to a vise data service
 */
public final class QueryServiceFactoryImpl implements QueryServiceFactory {
   private final DataService _viseDataService;
   private final ObjectReferenceService _referenceService;

   public QueryServiceFactoryImpl(DataService viseDataService,
         ObjectReferenceService referenceService) {

      Validate.notNull(viseDataService);
      Validate.notNull(referenceService);

      _viseDataService = viseDataService;
      _referenceService = referenceService;
   }

   @Override
   public QueryService getQueryService() {
      // A new provider chain and service are created on every call; nothing is cached between
      // calls.
      return QueryService.Builder.forProvider(
            new PropertyQualifyingDataProvider(
                  new ViseDsBasedDataProvider(_viseDataService, _referenceService))).build();
   }
}
