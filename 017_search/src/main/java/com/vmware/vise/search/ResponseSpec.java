/*
 * Describes how search results come back: the page (offset and maxResultsCount), the properties
 * and facets to compute, and their ordering. getDeepCopy copies both arrays element by element
 * through each element's own deep copy.
 */
package com.vmware.vise.search;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.util.CustomCloneable;

public final class ResponseSpec implements CustomCloneable {
   // start index to return the result objects from
   public int offset;
   public int maxResultsCount;
   public PropertySpec[] propertiesToRetrieve;
   
   // each element represents a different facet to be computed
   @optional
   public FacetSpec[] facets;
   
   public OrderingCriteria orderingCriteria;
   
   @Override
   public ResponseSpec getDeepCopy() {
      ResponseSpec c = new ResponseSpec();
      c.offset = this.offset;
      c.maxResultsCount = this.maxResultsCount;
      c.propertiesToRetrieve = getPropertySpecsCopy();
      c.facets = getFacetSpecsCopy();
      // orderingCriteria is assigned by reference, so the copy and the original share one
      // instance.
      c.orderingCriteria = this.orderingCriteria;
      return c;
   }
   
   private PropertySpec[] getPropertySpecsCopy() {
      if (this.propertiesToRetrieve == null) {
         return null;
      }
      
      // The copy keeps the source length and its null slots at the same indexes; for example, [a,
      // null] becomes [copy of a, null].
      PropertySpec[] pspecs = new PropertySpec[this.propertiesToRetrieve.length];
      for (int i = 0; i < this.propertiesToRetrieve.length; i++) {
         PropertySpec ps = this.propertiesToRetrieve[i];
         if (ps == null) {
            pspecs[i] = null;
         } else {
            pspecs[i] = ps.getDeepCopy();
         }
      }
      return pspecs;
   }
   
   private FacetSpec[] getFacetSpecsCopy() {
      // A null facets array, allowed because it is optional, stays null in the copy.
      if (this.facets == null) {
         return null;
      }
      
      FacetSpec[] fspecs = new FacetSpec[this.facets.length];
      for (int i = 0; i < this.facets.length; i++) {
         FacetSpec fs = this.facets[i];
         if (fs == null) {
            fspecs[i] = null;
         } else {
            fspecs[i] = fs.getDeepCopy();
         }
      }
      return fspecs;
   }
   
}
