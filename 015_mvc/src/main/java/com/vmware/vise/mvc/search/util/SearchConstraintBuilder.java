package com.vmware.vise.mvc.search.util;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.FacetSpec;

/**
 * <code>SearchConstraintBuilder</code> tunes and configures constraints
 * with relevant maxResultsCount, propSpecs and facetSpecs depending
 * on the goal of the query to be used.
 */
public class SearchConstraintBuilder {

   // results are capped by default at 1000
   public final static int MAX_RESULTS_COUNT = 1000;

   /**
    * The base class never assigns these fields, so they stay 0 or null unless a subclass
    * constructor sets them. The getters return the stored references without copying.
    */
   protected int _maxResultsCount;
   protected Constraint _constraint;
   protected FacetSpec[] _facets;
   protected PropertySpec[] _propertySpecs;

   public int getMaxResultsCount() {
      return this._maxResultsCount;
   }

   public Constraint getConstraint() {
      return this._constraint;
   }

   public FacetSpec[] getFacets() {
      return this._facets;
   }

   public PropertySpec[] getPropertySpecs() {
      return this._propertySpecs;
   }
}
