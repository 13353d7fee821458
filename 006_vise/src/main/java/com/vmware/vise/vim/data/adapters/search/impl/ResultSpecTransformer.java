/*
 * Converts a data-layer result spec and its requested properties into a search ResponseSpec.
 * toResponseSpec is the public entry and calls the private helpers: requested properties and
 * facets each become a search PropertySpec, pagination is mapped, and ordering properties are
 * copied with their sort type narrowed to ascending or descending. The class holds no state.
 */
package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.search.FacetSpec;
import com.vmware.vise.search.OrderingCriteria;
import com.vmware.vise.search.OrderingPropertySpec;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

public class ResultSpecTransformer {

   public ResponseSpec toResponseSpec(String implicitProviderType,
         PropertySpec[] reqProps, ResultSpec rspec) {
      // A null result spec is replaced by an empty one, so pagination, ordering and facets fall to
      // their defaults below.
      if (rspec == null) {
         rspec = new ResultSpec();
      }

      ResponseSpec responseSpec = new ResponseSpec();

      // properties to retrieve
      responseSpec.propertiesToRetrieve =
            new com.vmware.vise.search.PropertySpec[reqProps.length];
      // reqProps must be non-null; each entry keeps its index, and an entry without its own type
      // takes implicitProviderType.
      for (int i = 0; i < reqProps.length; i++) {
         com.vmware.vise.search.PropertySpec prop =
               toPropertySpec(reqProps[i], implicitProviderType);
         responseSpec.propertiesToRetrieve[i] = prop;
      }

      // pagination
      responseSpec.maxResultsCount =
            (rspec.maxResultCount != null) ? rspec.maxResultCount.intValue() : -1;
      // A missing max count becomes -1. The zero-based offset is shifted to one-based, so offset
      // 20 is sent as 21 and a missing offset is sent as 1.
      int offset = (rspec.offset != null) ? rspec.offset.intValue() : 0;
      responseSpec.offset = offset + 1; // index-1 offset

      // ordering criteria
      if (rspec.order != null
            && !ArrayUtil.isNullOrEmpty(rspec.order.orderingProperties)) {
         // Ordering criteria are built only when at least one ordering property exists; otherwise
         // responseSpec.orderingCriteria is left unset.
         OrderingCriteria ordCrit = new OrderingCriteria();
         ordCrit.applicableProperties =
               new OrderingPropertySpec[rspec.order.orderingProperties.length];
         for (int i = 0; i < rspec.order.orderingProperties.length; i++) {
            com.vmware.vise.data.query.OrderingPropertySpec orderingProp =
                  rspec.order.orderingProperties[i];
            com.vmware.vise.search.OrderingPropertySpec orProp =
                  new OrderingPropertySpec();
            orProp.providerType = orderingProp.type;
            orProp.properties = orderingProp.propertyNames;
            orProp.relationship = orderingProp.relation;
            orProp.sortType = getSortType(orderingProp.orderingType);
            ordCrit.applicableProperties[i] = orProp;
         }
         responseSpec.orderingCriteria = ordCrit;
      }

      responseSpec.facets = transformFacets(rspec.facets);

      return responseSpec;
   }

   private FacetSpec[] transformFacets(com.vmware.vise.data.query.FacetSpec[] rsFacets) {
      // Null or empty facets yield an empty array rather than null.
      if (rsFacets == null || rsFacets.length == 0) {
         return new FacetSpec[0];
      }

      List<FacetSpec> list = new ArrayList<FacetSpec>(rsFacets.length);
      for (com.vmware.vise.data.query.FacetSpec pfacet :  rsFacets) {
         list.add(transformFacet(pfacet));
      }

      return list.toArray(new FacetSpec[0]);
   }

   private FacetSpec transformFacet(com.vmware.vise.data.query.FacetSpec pfacet) {
      FacetSpec facet = new FacetSpec();
      // Facets pass no implicit type, so a facet property without its own type keeps a null
      // provider type.
      facet.propSpec = toPropertySpec(pfacet.propSpec, null);
      return facet;
   }

   private static SortType getSortType(SortType orderingTypeVal) {
      // Any value other than DESCENDING, including null, maps to ASCENDING.
      SortType response = SortType.ASCENDING;
      if (orderingTypeVal == SortType.DESCENDING) {
         response = SortType.DESCENDING;
      }
      return response;
   }

   private com.vmware.vise.search.PropertySpec toPropertySpec(PropertySpec prop, String implicitType) {
      com.vmware.vise.search.PropertySpec result = new com.vmware.vise.search.PropertySpec();
      result.providerType = (prop.type != null) ? prop.type : implicitType;
      result.relationship = prop.relation;
      // propertyNames must be non-null; the names are copied into a new array, so the result does
      // not share the source array.
      result.properties = new String[prop.propertyNames.length];
      for (int i = 0; i < prop.propertyNames.length; i++) {
         String pname = prop.propertyNames[i];
         result.properties[i] = pname;
      }
      return result;
   }

}
