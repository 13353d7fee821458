package com.vmware.vise.search.impl;

import com.vmware.vise.search.metadata.MetadataDirectory;

import java.util.HashSet;
import java.util.Set;

/**
 * Inspects a query request's constraint tree to decide how the query should be processed.
 */
public class QueryAnalyzer {
   private final QueryRequest _queryRequest;
   private final QueryConstraintTargetVisitor _queryVisitor;
   /**
    * Null means not computed yet. The first result is cached and returned on every later call.
    */
   private Boolean _targetOnlyGlobalResources;
   
    /**
     * Create a query analyzer for trying to gain intelligence about how to process 
     * a query.
     * @param metadataDirectory          The metadata directory use for the provider spec.
     * @param queryRequest               The query request object whose structure we are 
     *                                   trying to gain information about.
     */
   public QueryAnalyzer(final MetadataDirectory metadataDirectory,
                        final QueryRequest queryRequest) {
      _queryRequest = queryRequest;
      _queryVisitor = new QueryConstraintTargetVisitor(metadataDirectory);
      _targetOnlyGlobalResources = null;
   }
   
   /**
    * True if the constraint in the query targets only objects
    * whose resource type is only a global resource. False otherwise.
    * 
    * @return True if the constraint in the query targets only objects
    * whose resource type is only a global resource. False otherwise.
    */
   public boolean constraintsOnlyGlobalResources() {
      if (_targetOnlyGlobalResources != null) {
         return _targetOnlyGlobalResources;
      }
      // A missing request, query spec or constraint counts as not global-only, and that answer is
      // cached too.
      if (_queryRequest != null &&
          _queryRequest.querySpec != null &&
          _queryRequest.querySpec.constraint != null) {
         // The visitor collects the search target of every constraint it visits.
         ConstraintVisitorUtils.acceptVisitorInPreorderTraversal(
               (ConstraintInternal)_queryRequest.querySpec.constraint, _queryVisitor);
      } else {
         _targetOnlyGlobalResources = false;
         return _targetOnlyGlobalResources;
      }
      // The visitor's targets are never cleared, so the cached result ensures the tree is
      // traversed only once.
      _targetOnlyGlobalResources = _queryVisitor.constraintsOnlyGlobalResources();
      return _targetOnlyGlobalResources;
   }
   
   /**
    * Collects distinct search target types and checks whether all of them are global resources.
    */
   private static class QueryConstraintTargetVisitor implements ConstraintVisitor {
      private final MetadataDirectory _metadataDirectory;
      private final Set<String> _targets = new HashSet<>();
      public QueryConstraintTargetVisitor(MetadataDirectory metadataDirectory) {
         _metadataDirectory = metadataDirectory;
      }

      public boolean constraintsOnlyGlobalResources() {
         // With no targets the answer is false, not a vacuous true.
         if (_targets.isEmpty()) {
            return false;
         } else {
            for (String target : _targets) {
                  // A single non-global target makes the result false.
                  if (!_metadataDirectory.getTypeDescriptor(target).isGlobalResource()) {
                     return false;
                  }
            }
            return true;
         }
      }
      
      @Override
      public void visitSimplePropertyConstraint(SimplePropertyConstraintInternal constraint) {
         _targets.add(constraint.getSearchTarget());
      }

      @Override
      public void visitObjectIdentityConstraint(ObjectIdentityConstraintInternal constraint) {
         _targets.add(constraint.getSearchTarget());
      }

      @Override
      public void visitRelationalConstraint(RelationalConstraintInternal constraint) {
         _targets.add(constraint.getSearchTarget());
      }

      /**
       * A composite constraint adds no target of its own.
       */
      @Override
      public void visitCompositeConstraint(CompositeConstraintInternal constraint) {
          // no-op
      }

      @Override
      public void visitDefaultConstraint(ConstraintInternal constraint) {
          _targets.add(constraint.getSearchTarget());
      }
   }
}
