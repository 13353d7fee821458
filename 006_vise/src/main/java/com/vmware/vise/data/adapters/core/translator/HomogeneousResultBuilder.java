package com.vmware.vise.data.adapters.core.translator;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.vise.data.adapters.core.translator.TranslationResult.Outcome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Builds filters for homogeneous predicate trees.
 */
final class HomogeneousResultBuilder {

   /**
    * Operator for this level of the tree. Only AND and OR are expected: the empty-tree and
    * constant-fold branches assert that anything other than AND is OR.
    */
   private final LogicalOperator _operator;
   /**
    * Tracked state to short-circuit on top-level sub-result.
    */
   private Outcome _knownOutcome;

   /**
    * Leaf predicates and subtrees collected under this builder's operator.
    */
   private List<PropertyPredicate> _leaves;
   private List<PredicateTree> _subTrees;

   /**
    * Construct a new result builder.
    */
   public HomogeneousResultBuilder(LogicalOperator operator) {
      _operator = operator;
      _knownOutcome = null;
      _leaves = new ArrayList<>();
      _subTrees = new ArrayList<>();
   }

   /**
    * Adds a member translation. Members added after the outcome is already
    * known are ignored.
    */
   public HomogeneousResultBuilder add(TranslationResult result) {
      // The outcome is folded in before the check below, so a short-circuiting member also stops
      // itself from being added. A neutral constant (MatchesAll under AND, MatchesNothing under
      // OR) sets nothing and adds no member, so it simply drops out.
      combineOutcome(result.getOutcome());
      if (_knownOutcome != null) {
         // no need to add any members
         return this;
      }
      if (result.getOutcome() == Outcome.Filter) {
         Filter filter = result.getFilter();
         // Criteria under the same operator flatten onto this level. Under another operator they
         // become a leaf-only subtree. For example, OR[a, b] added to an AND builder stays OR[a,
         // b]. Empty criteria would fail the PredicateTree size check.
         if (filter.getOperator() == _operator) {
            _leaves.addAll(filter.getCriteria());
         } else {
            _subTrees.add(new PredicateTree(
                  filter.getOperator(), null, filter.getCriteria()));
         }
      }
      return this;
   }

   /**
    * Adds a member translation, same as {@link #add(TranslationResult)}.
    */
   public HomogeneousResultBuilder add(CompositeTranslationResult result) {
      combineOutcome(result.getOutcome());
      if ((_knownOutcome == null) &&
            (result.getOutcome() == Outcome.Filter)) {
         // only a Filter outcome carries an expression to merge
         add(result.getExpression());
      }
      return this;
   }

   /**
    * Adds a member expression to the result tree. It is merged into this level
    * of the tree if it has the same logical operator or a single member;
    * otherwise it is kept as a separate subtree.
    */
   public HomogeneousResultBuilder add(PredicateTree child) {
      // An AND or OR of one member equals that member, so it can join this level whatever its
      // operator. For example, OR[x] added under AND becomes the leaf x.
      if ((_operator == child.getOperator()) || (child.size() == 1)) {
         /*
          * A tree with the same operator, or with a single member, can have its
          * leaves and sub-trees put directly on this level of the tree.
          */
         _leaves.addAll(child.getLeaves());
         _subTrees.addAll(child.getSubTrees());
      } else {
         /*
          * The member expression has the opposite operator and more than one
          * member, so it stays a separate subtree.
          */
         _subTrees.add(child);
      }
      return this;
   }

   /**
    * Attempts to build an optimized tree (i.e. bubbles up trivial expressions,
    * like single-item intersections).
    */
   public CompositeTranslationResult build() {
      if (_knownOutcome != null) {
         // combineOutcome only ever stores MatchesNothing or MatchesAll.
         assert _knownOutcome != Outcome.Filter;
         // return simple result - no bubbling up
         return new CompositeTranslationResult(_knownOutcome, null);
      }

      // No members remain when none were added or every one was a neutral constant. The result is
      // the operator's identity: AND of nothing matches all, OR of nothing matches nothing.
      if (isEmptyTree()) {
         return new CompositeTranslationResult(getOutcomeForEmptyTree(), null);
      } else {
         return getOptimizedResult();
      }
   }

   /**
    * @return true if the constraint tree doesn't have any constraints to evaluate.
    */
   private boolean isEmptyTree() {
      if (_subTrees.size() + _leaves.size() == 0) {
         return true;
      } else {
         return false;
      }
   }

   private Outcome getOutcomeForEmptyTree() {
      if (_operator == LogicalOperator.AND) {
         return Outcome.MatchesAll;
      } else {
         assert _operator == LogicalOperator.OR;
         return Outcome.MatchesNothing;
      }
   }

   /**
    * Null outcomes are ignored. The first short-circuiting outcome wins and later ones cannot
    * change it.
    */
   private void combineOutcome(Outcome outcome) {
      if (outcome == null) {
         return;
      }
      if (_knownOutcome != null) {
         // ignore constant-folding subsequent members after knowing the result
         return;
      }
      switch (outcome) {
      case Filter:
         break;

      // MatchesNothing short-circuits the entire intersection.
      case MatchesNothing:
         if (_operator == LogicalOperator.AND) {
            _knownOutcome = outcome;
         }
         break;

      // MatchesAll short-circuits the entire union.
      case MatchesAll:
         if (_operator == LogicalOperator.OR) {
            _knownOutcome = outcome;
         }
         break;

      default:
         // Any new Outcome value must get a case here, or every add of it fails.
         throw new IllegalStateException(
               "Internal error (incomplete implementation): unknown TranslationResult.Outcome " + outcome);
      }
   }

   private CompositeTranslationResult getOptimizedResult() {
      // optimize
      ClauseReducer reducer = new ClauseReducer(_operator);
      reducer.addAll(_leaves);

      List<PredicateTree> subTrees = new ArrayList<>(_subTrees.size());
      for (PredicateTree entry : _subTrees) {
         // After unpacking, a size-1 tree always holds exactly one leaf, so it joins the reducer's
         // leaves under this level's operator.
         PredicateTree subTree = unpackSingleNodeSubtree(entry);

         if (subTree.size() == 1) {
            assert subTree.getLeaves().size() == 1;
            // add single leaf predicates directly
            reducer.addAll(subTree.getLeaves());
         } else {
            subTrees.add(subTree);
         }
      }
      List<PropertyPredicate> reducedLeaves = reducer.getEquivalent();
      // A null from the reducer is read as the leaves folding to a constant. Under AND that means
      // nothing matches; under OR, everything.
      if (reducedLeaves == null) {
         // the leaves reduced to a constant
         if (_operator == LogicalOperator.AND) {
            return CompositeTranslationResult.empty();
         } else {
            assert _operator == LogicalOperator.OR;
            return CompositeTranslationResult.all();
         }
      }
      // A lone subtree with no leaves is returned as is, rather than wrapped in a one-member tree.
      if ((reducedLeaves.isEmpty()) && (subTrees.size() == 1)) {
         // just the single constraint group remains
         return CompositeTranslationResult.expression(subTrees.get(0));
      } else {
         // remaining predicates tree
         return CompositeTranslationResult.expression(
               new PredicateTree(_operator, subTrees, reducedLeaves));
      }
   }

   /**
    * Descends through single-member trees and returns the first tree that
    * either holds a single leaf or has a member count other than one.
    */
   private static PredicateTree unpackSingleNodeSubtree(PredicateTree entry) {
      // Every PredicateTree has at least one member, so the loop always ends. It returns either a
      // single-leaf tree or one with two or more members.
      while (entry.size() == 1) {
         if (entry.getLeaves().size() == 1) {
            // bottom node leaf is met
            return entry;
         }
         entry = entry.getSubTrees().get(0);
      }
      return entry;
   }

   /**
    * Holds an evaluation outcome and, for a Filter outcome, the corresponding
    * expression.
    */
   public static final class CompositeTranslationResult {
      private final Outcome _outcome;
      /**
       * Expression for a Filter outcome; null otherwise.
       */
      private final PredicateTree _expression;

      /**
       * The Filter factory requires an expression. build() uses this constructor directly only for
       * the constant outcomes, with a null expression.
       */
      private CompositeTranslationResult(Outcome outcome, PredicateTree expression) {
         _outcome = outcome;
         _expression = expression;
      }

      public Outcome getOutcome() {
         return _outcome;
      }

      public PredicateTree getExpression() {
         return _expression;
      }

      public static CompositeTranslationResult empty() {
         return new CompositeTranslationResult(Outcome.MatchesNothing, null);
      }

      public static CompositeTranslationResult all() {
         return new CompositeTranslationResult(Outcome.MatchesAll, null);
      }

      public static CompositeTranslationResult expression(PredicateTree expression) {
         Validate.notNull(expression, "Argument `expression' is required");
         return new CompositeTranslationResult(Outcome.Filter, expression);
      }

      @Override
      public boolean equals(Object obj) {
         boolean result;
         if (obj instanceof CompositeTranslationResult) {
            CompositeTranslationResult that = (CompositeTranslationResult) obj;
            result = (_outcome == that._outcome) &&
                  ObjectUtils.equals(_expression, that._expression);
         } else {
            result = false;
         }
         return result;
      }

      @Override
      public int hashCode() {
         return new HashCodeBuilder(17, 31)
               .append(_outcome)
               .append(_expression)
               .toHashCode();
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append(getClass().getSimpleName()).append(": ");
         if (_outcome != Outcome.Filter) {
            sb.append(_outcome).append("()");
         } else {
            sb.append("expression ").append(_expression);
         }
         return sb.toString();
      }
   }

   /**
    * A filter that stores both predicates (non-composite filters) and
    * composite filters under the same logical operator.
    */
   public static final class PredicateTree {
      private final LogicalOperator _operator;

      /**
       * List of property predicates to evaluate.
       */
      private final List<PropertyPredicate> _leaves;

      private final List<PredicateTree> _subTrees;

      public PredicateTree(
            LogicalOperator operator,
            List<PredicateTree> subTrees,
            List<PropertyPredicate> leaves) {
         super();
         Validate.notNull(operator);
         _operator = operator;
         // Null lists become empty lists. Given lists are stored by reference, so later changes to
         // them show through this tree.
         _leaves = (leaves == null) ? Collections.<PropertyPredicate>emptyList() : leaves;
         _subTrees = (subTrees == null) ? Collections.<PredicateTree>emptyList() : subTrees;
         // An empty tree is rejected. Callers represent "no members" by a MatchesAll or
         // MatchesNothing outcome instead.
         Validate.isTrue(size() > 0, "At least one subTree or leaf is required.");
      }

      public LogicalOperator getOperator() {
         return _operator;
      }

      public List<PropertyPredicate> getLeaves() {
         return _leaves;
      }

      public List<PredicateTree> getSubTrees() {
         return _subTrees;
      }

      public int size() {
         return _leaves.size() + _subTrees.size();
      }

      @Override
      public boolean equals(Object obj) {
         boolean result;
         if (this == obj) {
            result = true;
         } else if (obj instanceof PredicateTree) {
            PredicateTree that = (PredicateTree) obj;
            // List equality is order-sensitive: AND[a, b] and AND[b, a] are not equal.
            result = (_operator == that._operator) &&
                  _leaves.equals(that._leaves) &&
                  _subTrees.equals(that._subTrees);
         } else {
            result = false;
         }
         return result;
      }

      @Override
      public int hashCode() {
         return new HashCodeBuilder(17, 31)
               .append(_operator)
               .append(_leaves)
               .append(_subTrees)
               .toHashCode();
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         predicateTreeToString(sb, 1, this);
         return sb.toString();
      }

      private static void predicateTreeToString(StringBuilder sb, int indent, PredicateTree pt) {
         // Each nesting level adds two spaces. For example, depth 2 indents by four spaces.
         String indentStr = StringUtils.repeat("  ", indent);
         sb.append("PredicateTree(").append(pt.getOperator()).append(")[\n");
         for (PropertyPredicate leaf : pt.getLeaves()) {
            sb.append(indentStr).append(leaf).append(",\n");
         }
         for (PredicateTree pt2 : pt.getSubTrees()) {
            sb.append(indentStr);
            predicateTreeToString(sb, indent + 1, pt2);
            sb.append(",\n");
         }
         sb.append(indentStr).append("]");
      }
   }
}
