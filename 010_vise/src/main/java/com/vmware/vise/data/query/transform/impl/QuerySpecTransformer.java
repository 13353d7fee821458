/*
 * Transforms a query spec by passing its resource spec and result spec through pluggable
 * transformers registered by kind: constraint, property spec and ordering criteria. The query is
 * cloned first. The resource spec's constraint goes through the registered constraint transformers
 * on each node of a constraint tree, then through a fixed property value substitution over the
 * whole constraint. Property specs in both resource specs and facet specs go through the property
 * spec transformers. Each step returns a result carrying data, a transformed flag and an error;
 * the flags are OR'ed, the errors merged, and new spec objects are built only when something
 * changed.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.FacetSpec;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.impl.ConstraintTree;
import com.vmware.vise.data.query.transform.TransformUtil;
import com.vmware.vise.data.query.transform.TransformationException;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.data.query.transform.TreeTransformer;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.collection.Node;
import com.vmware.vise.util.collection.Tree;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QuerySpecTransformer facilitates the process of transformation of query spec.
 *
 * The facilitation is achieved by allowing transformer(s) to register their
 * Constraints, PropertySpecs and OrderingCriterias implementations on per
 * basis.
 *
 * Having said that, this implementation is only concerned with the
 * transformation of ResourceSpec and ResultSpec. It will not reformat the
 * resourceKind and selectStatement properties of the QuerySpec.
 *
 */
public final class QuerySpecTransformer
         implements Transformer<QuerySpec, QuerySpec> {
   private final Logger _logger =
         LoggerFactory.getLogger(DataTransformerImpl.class);

   /**
    * Runs after the per-node transformers on every constraint, on the root constraint, and is not
    * part of any registry, so it cannot be unregistered.
    */
   private final PropertyValueSubstitutionTransformer
               _propertyValueSubstitutionTransformer =
                     new PropertyValueSubstitutionTransformer();

   /**
    * Constraint tranformers/convertors
    */

   private final Set<Transformer<Constraint, Constraint>>
               _constraintTransformers =
                     new LinkedHashSet<Transformer<Constraint, Constraint>>();

   /**
    * Registrations live in a LinkedHashSet, so transformers keep their insertion order and adding
    * the same instance twice has no effect; the other two registries behave the same way.
    */
   public void registerConstraintTransformer(
         Transformer<Constraint, Constraint> transformer) {
      this._constraintTransformers.add(transformer);
   }

   public void unregisterConstraintTransformer(
         Transformer<Constraint, Constraint> transformer) {
      this._constraintTransformers.remove(transformer);
   }

   /**
    * PropertySpec transformers/convertors
    */

   private final Set<Transformer<PropertySpec, PropertySpec>>
               _propertySpecTransformers =
                     new LinkedHashSet<Transformer<PropertySpec, PropertySpec>>();

   public void registerPropertySpecTransformer(
         Transformer<PropertySpec, PropertySpec> transformer) {
      this._propertySpecTransformers.add(transformer);
   }

   public void unregisterPropertySpecTransformer(
         Transformer<PropertySpec, PropertySpec> transformer) {
      this._propertySpecTransformers.remove(transformer);
   }

   /**
    * OrderingCriteria transformers/convertors
    */

   private final Set<Transformer<OrderingCriteria, OrderingCriteria>>
               _orderingCriteriaTransformers =
                     new LinkedHashSet<Transformer<OrderingCriteria, OrderingCriteria>>();

   public void registerOrderingTransformer(
         Transformer<OrderingCriteria, OrderingCriteria> transformer) {
      this._orderingCriteriaTransformers.add(transformer);
   }

   public void unregisterOrderingTransformer(
         Transformer<OrderingCriteria, OrderingCriteria> transformer) {
      this._orderingCriteriaTransformers.remove(transformer);
   }

   @Override
   public Result<QuerySpec> transform(QuerySpec query) {
      /*
       * No real transformation applied on class members other than
       * resourceSpec and resultSpec.
       */
      try {
         // The transformers work on the clone, and the original query is returned as is when
         // nothing was transformed.
         QuerySpec nonTransformed = query.clone();

         ResourceSpecTransformer rst = new ResourceSpecTransformer();
         // A null resource spec or constraint throws IllegalArgumentException here, which the
         // catch below does not handle, so it leaves this method.
         Result<ResourceSpec> rsr =
               rst.transform(nonTransformed.resourceSpec);

         ResultSpecTransformer rstt = new ResultSpecTransformer();
         Result<ResultSpec> rsrt =
               rstt.transform(nonTransformed.resultSpec);

         boolean isTransformationExecuted =
               rsr.isTransformed() || rsrt.isTransformed();

         // Errors from both halves are merged even when neither half reported a transformation, so
         // the result can carry an error alongside unchanged data.
         TransformationException error =
               TransformUtil.getCompositeError(rsr.getError(), rsrt.getError());

         QuerySpec transformedQuery = query;
         if (isTransformationExecuted) {
            ResourceSpec transformedRS = rsr.getData();
            // Built from the clone, then given a prefixed name and the two transformed specs; a
            // query named q produces one named transformed-q.
            transformedQuery = new QuerySpec(nonTransformed);
            /*
             * This naming is not incrementally stable.
             */
            transformedQuery.name = "transformed-" + nonTransformed.name;
            transformedQuery.resourceSpec = transformedRS;
            // If only the resource spec changed, this still gets a usable result spec, since
            // ResultSpecTransformer hands back its input when it changes nothing.
            transformedQuery.resultSpec = rsrt.getData();
         }

         return new Result<QuerySpec>(transformedQuery, isTransformationExecuted,
                     error);
      } catch (CloneNotSupportedException e) {
         // A failed clone is logged and the original query is returned as untransformed, so no
         // transformer runs.
         _logger.warn("Error has occurred while transforming query: "
               + query.name, e);
         return new Result<QuerySpec>(query);
      }
   }

   public class ResourceSpecTransformer
            implements Transformer<ResourceSpec, ResourceSpec> {

      @Override
      public Result<ResourceSpec> transform(ResourceSpec resource) {
         // Both the spec and its constraint must be present; a spec without a constraint is
         // rejected rather than passed through.
         if (resource == null || resource.constraint == null)
            throw new IllegalArgumentException("Invalid input query.");

         Result<Constraint> csr = transformConstraint(resource.constraint);
         Result<PropertySpec[]> rsp =
               transformPropertySpecs(resource.propertySpecs);

         ResourceSpec updatedRS = resource;
         TransformationException error =
               TransformUtil.getCompositeError(csr.getError(), rsp.getError());
         boolean isTransformationExecuted =
               csr.isTransformed() || rsp.isTransformed();

         // When either part changed, a fresh ResourceSpec is filled with the transformed
         // constraint and property specs, leaving the input spec untouched.
         if (isTransformationExecuted) {
            updatedRS = new ResourceSpec();
            updatedRS.constraint = csr.getData();
            updatedRS.propertySpecs = rsp.getData();
         }

         return new Result<ResourceSpec>(updatedRS, isTransformationExecuted,
                     error);
      }

      private Result<Constraint> transformConstraint(Constraint constraint) {
         if (constraint == null)
            return new Result<Constraint>(null);

         Result<Tree<Constraint>> tree = executePerNodeTransformers(constraint);
         // The per-tree substitution runs on the root's data after the per-node pass, so it sees
         // the constraints already produced by the registered transformers.
         Result<Constraint> rct =
               executePerTreeTransformers(tree.getData().getRoot().getData());

         boolean isTransformationExecuted =
               tree.isTransformed() || rct.isTransformed();

         TransformationException error =
               TransformUtil.getCompositeError(tree.getError(), rct.getError());

         // The substitution result's data is used even when only the per-node pass changed
         // something, because the substitution transformer returns the constraint it was given
         // when it finds nothing to replace.
         return new Result<Constraint>(rct.getData(), isTransformationExecuted,
                     error);
      }

      /*
       * The pluggable constraint transformers are not designed to work on top
       * of constraint tree. However, there is one more transformer that has to
       * work on the whole constraint structure as such.
       */
      private Result<Constraint> executePerTreeTransformers(
            Constraint constraint) {

         return _propertyValueSubstitutionTransformer.transform(constraint);
      }

      private Result<Tree<Constraint>> executePerNodeTransformers(
            Constraint constraint) {
         // The constraint is wrapped in a ConstraintTree so that TreeTransformer can hand each
         // node to the per-node transformer below.
         ConstraintTree constraintTree = new ConstraintTree(constraint);

         Transformer<Node<Constraint>, Node<Constraint>> perNodeTransformer =
               new Transformer<Node<Constraint>, Node<Constraint>>() {
                  @Override
                  public Result<Node<Constraint>> transform(
                        Node<Constraint> node) {

                     // Each node's constraint is passed with the whole constraint registry to
                     // TransformUtil.executeTransformers, and that call's flag and error are
                     // carried onto the node result.
                     Result<Constraint> consumerTransformationResult =
                           TransformUtil.executeTransformers(
                                 _constraintTransformers, node.getData());
                     Constraint tc = consumerTransformationResult.getData();
                     // A new node is created for every visited node, even when nothing changed,
                     // holding whatever data the transformers returned.
                     Node<Constraint> updatedNode =
                           new ConstraintTree.ConstraintNode(tc);

                     return new Result<Node<Constraint>>(updatedNode,
                                 consumerTransformationResult.isTransformed(),
                                 consumerTransformationResult.getError());
                  }
               };

         TreeTransformer<Constraint> constraintTreeTransformer =
               new TreeTransformer<Constraint>(perNodeTransformer);

         return constraintTreeTransformer.transform(constraintTree);
      }

      private Result<PropertySpec[]> transformPropertySpecs(
            PropertySpec[] propertySpecs) {

         PropertySpec[] transformedPropSpecs = null;
         TransformationException error = null;
         boolean isTransformationExecuted = false;

         // A null or empty array is returned as given, unflagged and with no error.
         if (! ArrayUtil.isNullOrEmpty(propertySpecs)) {
            transformedPropSpecs = new PropertySpec[propertySpecs.length];

            for (int i = 0; i < propertySpecs.length; i++) {
               PropertySpec propertySpec = propertySpecs[i];
               Result<PropertySpec> result =
                     TransformUtil.executeTransformers(
                           _propertySpecTransformers, propertySpec);

               // Errors are folded in one element at a time, so problems from every property spec
               // end up in the single composite error.
               error =
                     TransformUtil.getCompositeError(error, result.getError());

               if (result.isTransformed()) {
                  PropertySpec temp = result.getData();
                  transformedPropSpecs[i] = temp;
                  isTransformationExecuted = true;
               } else {
                  transformedPropSpecs[i] = propertySpecs[i];
               }
            }
         }

         // If no element changed, the scratch copy is dropped and the caller gets the original
         // array; for [a, b] with only b transformed, the caller instead gets the new array [a,
         // b'].
         if (! isTransformationExecuted) {
            transformedPropSpecs = propertySpecs;
         }

         return new Result<PropertySpec[]>(transformedPropSpecs,
               isTransformationExecuted, error);
      }
   }

   public class ResultSpecTransformer
            implements Transformer<ResultSpec, ResultSpec> {

      @Override
      public Result<ResultSpec> transform(ResultSpec input) {
         // A missing result spec is allowed and reported as untransformed, unlike a missing
         // resource spec.
         if (input == null)
            return new Result<ResultSpec>(null, false);

         // The ordering criteria is passed on as is, even when null, to the ordering transformers.
         Result<OrderingCriteria> rfo =
               TransformUtil.executeTransformers(_orderingCriteriaTransformers,
                     input.order);

         Result<FacetSpec[]> rfs = transformFacetSpecs(input.facets);

         ResultSpec result = input;
         boolean isTransformationExecuted =
               rfo.isTransformed() || rfs.isTransformed();

         TransformationException error =
               TransformUtil.getCompositeError(rfo.getError(), rfs.getError());

         if (isTransformationExecuted) {
            // The rebuilt spec copies offset and maxResultCount from the input and takes the
            // transformed order and facets.
            result = new ResultSpec();
            result.offset = input.offset;
            result.maxResultCount = input.maxResultCount;
            result.order = rfo.getData();
            result.facets = rfs.getData();
         }

         return new Result<ResultSpec>(result, isTransformationExecuted, error);
      }

      private Result<FacetSpec[]> transformFacetSpecs(FacetSpec[] facets) {
         FacetSpec[] transformed = null;
         boolean isTransformationExecuted = false;
         TransformationException error = null;

         // Null or empty facet arrays come back unchanged and unflagged.
         if (facets != null && facets.length > 0) {
            transformed = new FacetSpec[facets.length];

            for (int i = 0; i < facets.length; i++) {
               FacetSpec toTransformFacet = facets[i];

               // Facets reuse the property spec transformers on their propSpec, so a transformer
               // registered for property specs also affects facets.
               Result<PropertySpec> result =
                     TransformUtil.executeTransformers(
                           _propertySpecTransformers, toTransformFacet.propSpec);

               error =
                     TransformUtil.getCompositeError(error, result.getError());

               if (result.isTransformed()) {
                  // A transformed facet becomes a new FacetSpec with only propSpec set, taken from
                  // the transformer's output.
                  FacetSpec resultItem = new FacetSpec();
                  resultItem.propSpec = result.getData();
                  transformed[i] = resultItem;
                  isTransformationExecuted = true;
               } else {
                  transformed[i] = facets[i];
               }
            }
         }

         // As with property specs, the original array is returned when no facet changed.
         if (! isTransformationExecuted) {
            transformed = facets;
         }

         return new Result<FacetSpec[]>(transformed, isTransformationExecuted,
               error);
      }
   }
}
