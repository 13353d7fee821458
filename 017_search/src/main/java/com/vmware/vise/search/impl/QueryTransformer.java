/*
 * Rewrites a QueryRequest by passing its query spec and its response spec through separate sets of
 * registered transformers, and builds a new request only when one of them changed. The query's
 * constraint is turned into a ConstraintTree, and a TreeTransformer applies every registered
 * constraint transformer to each node. Property specs and ordering criteria each go through their
 * own transformer set. Errors from both halves are merged into one composite error and returned
 * with the data, so a caller gets a usable request even when some transformer failed. Transformers
 * must be registered before transform is called if they are to take part.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.OrderingCriteria;
import com.vmware.vise.search.PropertySpec;
import com.vmware.vise.search.QuerySpec;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.util.IdentityHashSet;
import com.vmware.vise.util.collection.Node;
import com.vmware.vise.util.collection.Tree;
import com.vmware.vise.util.transform.TransformUtil;
import com.vmware.vise.util.transform.TransformationException;
import com.vmware.vise.util.transform.Transformer;
import com.vmware.vise.util.transform.TreeTransformer;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Query transformer for {@link QueryRequest}.
 */
public final class QueryTransformer implements Transformer<QueryRequest> {
	private static final Log _logger = LogFactory
			.getLog(QueryTransformer.class);
	/**
	 * Run by QuerySpecTransformer on the constraint held by each node of the constraint tree.
	 */
	private final Set<Transformer<Constraint>> _constraintTransformers = new IdentityHashSet<Transformer<Constraint>>();

	/**
	 * Registers a transformer of constraints
	 */
	public void registerConstraintTransformer(
			Transformer<Constraint> transformer) {
		_constraintTransformers.add(transformer);
	}

	/**
	 * Unregisters a transformer of constraints
	 */
	public void unregisterConstraintTransformer(
			Transformer<Constraint> transformer) {
		_constraintTransformers.remove(transformer);
	}

	/**
	 * Run by ResponseSpecTransformer on ResponseSpec.propertiesToRetrieve.
	 */
	private Set<Transformer<PropertySpec[]>> _propertySpecTransformers = new IdentityHashSet<Transformer<PropertySpec[]>>();

	/**
	 * Registers a transformer of PropertySpec[]
	 */
	public void registerPropertySpecTransformer(
			Transformer<PropertySpec[]> transformer) {
		_propertySpecTransformers.add(transformer);
	}

	/**
	 * Unregisters a transformer of PropertySpec[]
	 */
	public void unregisterPropertySpecTransformer(
			Transformer<PropertySpec[]> transformer) {
		_propertySpecTransformers.remove(transformer);
	}

	/**
	 * Run by ResponseSpecTransformer on ResponseSpec.orderingCriteria.
	 */
	private Set<Transformer<OrderingCriteria>> _ocTransformers = new IdentityHashSet<Transformer<OrderingCriteria>>();

	/**
	 * Registers a transformer of order by
	 */
	public void registerOrderTransformer(
			Transformer<OrderingCriteria> transformer) {
		_ocTransformers.add(transformer);
	}

	/**
	 * Unregisters a transformer of order by
	 */
	public void unregisterOrderTransformer(
			Transformer<OrderingCriteria> transformer) {
		_ocTransformers.remove(transformer);
	}

	@Override
	public Result<QueryRequest> transform(final QueryRequest input) {
		// QuerySpecTransformer also rejects a null constraint, so a request without one ends in
		// IllegalArgumentException as well.
		if (input.querySpec == null || input.responseSpec == null) {
			throw new IllegalArgumentException("Invalid input query.");
		}

		QueryRequest output = input;

		// The two halves are transformed independently, so an error reported for one does not stop
		// the other from running.
		Result<QuerySpec> qsTransResult = new QuerySpecTransformer()
				.transform(input.querySpec);
		Result<ResponseSpec> rsTransResult = new ResponseSpecTransformer()
				.transform(input.responseSpec);

		// Errors from both halves are combined, so a single returned error can describe failures
		// in either spec.
		TransformationException error = TransformUtil.getCompositeError(
				qsTransResult.getError(), rsTransResult.getError());

		// Only create a new instance if the input has actually changed
		if (qsTransResult.isTransformed() || rsTransResult.isTransformed()) {
			output = new QueryRequest(qsTransResult.getData(),
					rsTransResult.getData());
		}

		// The transformed flag comes from instance identity, so it is true only when a new request
		// was built. If only the response spec changed, the new request holds the original
		// QuerySpec instance and a new ResponseSpec.
		return new Result<QueryRequest>(output, output != input, error);
	}

	private final class QuerySpecTransformer
			implements Transformer<QuerySpec> {
		@Override
		public Result<QuerySpec> transform(QuerySpec querySpec) {
			if (querySpec == null || querySpec.constraint == null) {
				// per contract, Result<data> should never be null
				// but the caller should make sure not to pass null here
				throw new IllegalArgumentException("Invalid input query.");
			}

			// Every constraint reaching this point must be a ConstraintInternal, or the cast
			// throws ClassCastException.
			ConstraintInternal constraint = (ConstraintInternal) querySpec.constraint;

			// convert constraint to a tree for easier processing
			ConstraintTree constraints = new ConstraintTree(constraint);

			// Adapts the constraint transformers to tree nodes: it runs the whole set on one
			// node's constraint and passes the transformed flag and the error on, so the
			// TreeTransformer can tell whether the tree changed.
			Transformer<Node<ConstraintInternal>> constraintTransformer = new Transformer<Node<ConstraintInternal>>() {
				@Override
				public Result<Node<ConstraintInternal>> transform(
						Node<ConstraintInternal> input) {
					Result<ConstraintInternal> cTransResult = TransformUtil
							.executeTransformers(_constraintTransformers,
									input.getData());
					ConstraintInternal outConstraints = cTransResult.getData();
					// A new node is created even when nothing changed, so change is signalled only
					// by the flag and never by node identity.
					Node<ConstraintInternal> transformedCNode = new ConstraintTree.ConstraintNode(
							outConstraints);
					return new Result<Node<ConstraintInternal>>(
							transformedCNode, cTransResult.isTransformed(),
							cTransResult.getError());
				}
			};

			TreeTransformer<ConstraintInternal> treeTransformer = new TreeTransformer<ConstraintInternal>(
					constraintTransformer);

			Tree<ConstraintInternal> constraintsTree = constraints;
			Result<Tree<ConstraintInternal>> result = treeTransformer
					.transform(constraintsTree);

			// Default output for no-transform
			QuerySpec output = querySpec;

			if (result.isTransformed()) {
				// QuerySpec instances are never merged, so there should be
				// exactly one top-level constraint here
				output = new QuerySpec();
				// The root node's data becomes the top-level constraint of the new spec.
				output.constraint = result.getData().getRoot().getData();

				// Options and name are copied from the original, so the constraint is the only
				// field set from the transformation.
				output.options = querySpec.options;
				output.name = querySpec.name;

				// The guard keeps both specs from being converted to strings when trace logging is
				// off.
				if (_logger.isTraceEnabled()) {
					String originalInput = SpecUtil.toString(querySpec);
					String transformedOutput = SpecUtil.toString(output);

					_logger.trace("A " + querySpec.getClass().getSimpleName()
							+ " was transformed. The original was:\n"
							+ originalInput + "\n\nand was transformed to:\n"
							+ "\n" + transformedOutput);
				}
			}

			return new Result<QuerySpec>(output, output != querySpec,
					result.getError());
		}
	}

	private final class ResponseSpecTransformer
			implements Transformer<ResponseSpec> {
		@Override
		public Result<ResponseSpec> transform(final ResponseSpec input) {
			if (input == null) {
				throw new IllegalArgumentException("Invalid input query.");
			}

			// Both transformer sets always run, even when the first one reports an error.
			Result<PropertySpec[]> propSpecResult = TransformUtil
					.executeTransformers(_propertySpecTransformers,
							input.propertiesToRetrieve);
			Result<OrderingCriteria> ocResult = TransformUtil
					.executeTransformers(_ocTransformers,
							input.orderingCriteria);

			// Default output for no-transform
			ResponseSpec output = input;

			// still need to check whether any transformation has been performed
			// on the PropertySpecs in case their properties ordering has been
			// changed
			boolean transformed = ocResult.isTransformed()
					|| propSpecResult.isTransformed();

			TransformationException error = TransformUtil.getCompositeError(
					ocResult.getError(), propSpecResult.getError());

			// Only create a new instance if the input has actually changed
			if (transformed) {
				// Offset, maxResultsCount and facets are carried over unchanged; only the property
				// specs and ordering criteria come from the transformer results.
				output = new ResponseSpec();
				output.offset = input.offset;
				output.maxResultsCount = input.maxResultsCount;
				output.propertiesToRetrieve = propSpecResult.getData();
				output.orderingCriteria = ocResult.getData();
				output.facets = input.facets;

				if (_logger.isTraceEnabled()) {
					String originalInput = SpecUtil.toString(input);
					String transformedOutput = SpecUtil.toString(output);

					_logger.trace("A " + input.getClass().getSimpleName()
							+ " was transformed. The original was:\n"
							+ originalInput + "\n\nand was transformed to:\n"
							+ "\n" + transformedOutput);
				}
			}

			// Unlike the query spec path, the flag here is the computed boolean rather than an
			// identity comparison.
			return new Result<ResponseSpec>(output, transformed, error);
		}

	}
}
