package com.vmware.vise.vim.data.adapters.common;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.search.SearchService;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.TypeDescriptor;
import com.vmware.vise.util.ValidationUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tells from the search metadata whether the inventory service can answer a query.
 */
public class SearchMetadataQueryCriteria {
   private static final String UNSUPPORTED_STATUS = "unsupported";

   private final SearchService _searchService;

   public SearchMetadataQueryCriteria(SearchService searchService) {
      ValidationUtil.paramsNotNull(searchService);
      _searchService = searchService;
   }

   /**
    * @return the search metadata
    */
   public MetadataDirectory getMetadataDirectory() {
      return _searchService.getMetadataDirectory();
   }

   /**
    * @return true if every type that the query's constraint targets (nested and related
    *    constraints included) has no search metadata, or metadata with the status
    *    "unsupported"; false for a query without constraint or target types
    */
   public boolean consistsOnlyOfUnsupportedTypes(QuerySpec querySpec) {
      if (querySpec == null || querySpec.resourceSpec == null) {
         return false;
      }
      Set<String> types = new LinkedHashSet<String>();
      collectTargetTypes(querySpec.resourceSpec.constraint, types);
      if (types.isEmpty()) {
         return false;
      }
      MetadataDirectory metadata = getMetadataDirectory();
      for (String type : types) {
         if (metadata.hasDescriptor(type)) {
            TypeDescriptor descriptor = metadata.getTypeDescriptor(type);
            if (descriptor == null
                  || !UNSUPPORTED_STATUS.equalsIgnoreCase(descriptor.getStatus())) {
               return false;
            }
         }
      }
      return true;
   }

   private static void collectTargetTypes(Constraint constraint, Set<String> types) {
      if (constraint == null) {
         return;
      }
      if (constraint.targetType != null) {
         types.add(constraint.targetType);
      }
      if (constraint instanceof CompositeConstraint) {
         Constraint[] nested = ((CompositeConstraint) constraint).nestedConstraints;
         if (nested != null) {
            for (Constraint c : nested) {
               collectTargetTypes(c, types);
            }
         }
      } else if (constraint instanceof RelationalConstraint) {
         collectTargetTypes(((RelationalConstraint) constraint).constraintOnRelatedObject, types);
      }
   }
}
