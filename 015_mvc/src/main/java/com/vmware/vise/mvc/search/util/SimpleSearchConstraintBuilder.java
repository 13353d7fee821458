package com.vmware.vise.mvc.search.util;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.FacetSpec;

import java.util.List;
import java.util.Map;

/**
 * <code>SimpleSearchConstraintBuilder</code> tunes and configures consistent
 * property-based constraints and property specs required for a
 * particular search process.
 */
public class SimpleSearchConstraintBuilder extends SearchConstraintBuilder {

   public SimpleSearchConstraintBuilder(final String searchText,
                                        final Map<String, List<String>> searchProperties) {
      // create compound constraint containing multiple types and properties
      this._constraint =
            SearchUtil.createSearchConstraintForProperties(searchProperties,
                                                           Comparator.TEXTUALLY_MATCHES,
                                                           searchText);
      // cap the number of results returned
      this._maxResultsCount = MAX_RESULTS_COUNT;

      // facet spec contains information we will use to generate
      // groups (SearchTypes)
      this._facets = new FacetSpec[] {SearchUtil.createFacetSpecRequestType()};
      // no property specs are requested; the facets provide the
      // data needed for the results
      this._propertySpecs = new PropertySpec[0];
   }
}
