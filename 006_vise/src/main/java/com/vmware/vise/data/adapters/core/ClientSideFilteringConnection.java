/*
 * Wraps another CoreQueryService so that filter predicates on the properties in a given map are
 * evaluated in memory instead of by the wrapped service. executeQuery splits the filter.
 * Predicates the wrapped service can run go into a rewritten query. That query also selects the
 * properties needed for local evaluation and drops paging and the total count. The returned rows
 * are then filtered, counted, paged and cut back to the caller's requested properties. An OR
 * filter with more than one predicate is not sent down at all and runs wholly in memory. getSchema
 * adds the in-memory properties to the wrapped service's schema.
 */
package com.vmware.vise.data.adapters.core;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.internal.provider.util.SchemaUtil;
import com.vmware.cis.data.internal.provider.util.filter.PredicateEvaluator;
import com.vmware.cis.data.internal.provider.util.property.PropertyByName;
import com.vmware.cis.data.internal.provider.util.property.PropertyByNameBackedByResourceItem;
import com.vmware.cis.data.internal.provider.util.property.ResourceItemPropertyByName;
import com.vmware.cis.data.internal.provider.util.property.ResourceItemPropertyValueByNameViaIndexMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Implements the client side filtering capabilities.
 */
public final class ClientSideFilteringConnection implements CoreQueryService {
   private final CoreQueryService _delegate;
   /**
    * Keys are the property names whose predicates run in memory; the PropertyInfo values are used
    * only by getSchema.
    */
   private final Map<String, QuerySchema.PropertyInfo> _clientSideFilterableProperties;

   public ClientSideFilteringConnection(CoreQueryService delegate,
         Map<String, QuerySchema.PropertyInfo> clientSideFilterableProperties) {
      Validate.notNull(delegate);
      Validate.notNull(clientSideFilterableProperties);

      _delegate = delegate;
      // A read-only view over the caller's map, not a copy.
      _clientSideFilterableProperties = Collections.unmodifiableMap(clientSideFilterableProperties);
   }

   @Override
   public ResultSet executeQuery(Query query) {
      Validate.notNull(query);

      // Skipping passes the query through unchanged, paging and total count included; that is only
      // valid because no predicate needs in-memory evaluation.
      if (skipQuery(query)) { // optimization: prevent extra query object creation
         return _delegate.executeQuery(query);
      }

      // Selects the caller's properties plus every property used by an in-memory predicate, e.g.
      // [name] with a filter on client-side "tag" gives [name, tag]. Limit -1, offset 0 and no
      // total count are needed because paging and counting are only correct after the local filter
      // has dropped rows.
      Query delegateQuery = Query.Builder.copyAndSelect(query, concatAndDedup(
            query.getProperties(), getClientSideFilterableProperties(query.getFilter())))
            .where(getExecutableFilter(query.getFilter()))
            .limit(-1)
            .offset(0)
            .withTotalCount(false)
            .build();
      ResultSet delegateResultSet = _delegate.executeQuery(delegateQuery);

      // filter-in-memory
      ResourceItemPropertyValueByNameViaIndexMap propertyByName =
            new ResourceItemPropertyValueByNameViaIndexMap(delegateResultSet.getProperties());
      // propertyByName indexes the columns of the widened result set, so predicates can read
      // columns the caller did not ask for. The total count that follows is the filtered size
      // before paging.
      List<ResourceItem> filtered =
            filter(getClientSideFilter(query.getFilter()), propertyByName, delegateResultSet.getItems());

      // note: better not by computed on based on the (page ∩ {resourceItems \ {null}}) set
      Integer totalCount = ((query.getWithTotalCount()) ? filtered.size() : null);

      // page
      List<ResourceItem> page = page(filtered, query.getOffset(), query.getLimit());

      // Rebuilds each paged item with only the caller's properties, in the caller's order, which
      // drops the extra filter columns.
      List<ResourceItem> items = adaptItems(page, propertyByName, query.getProperties());

      return new ResultSet(query.getProperties(), items, totalCount);
   }

   /**
    * Returns true when there is no filter or no predicate names a client-side property. An OR
    * filter of only server-side properties is therefore also sent down intact.
    */
   private boolean skipQuery(Query query) {
      assert query != null;

      if (query.getFilter() == null) {
         return true;
      }

      for (PropertyPredicate predicate : query.getFilter().getCriteria()) {
         if (_clientSideFilterableProperties.containsKey(predicate.getProperty())) {
            return false;
         }
      }
      return true;
   }

   /**
    * Keeps the predicates on non-client-side properties, with the original operator; e.g. AND
    * [name = x, tag = y] with tag client-side gives AND [name = x]. Returns null for a
    * disjunction, since pushing down only some OR branches would remove rows that a local branch
    * should match, and null when every predicate is client-side.
    */
   private Filter getExecutableFilter(Filter originalFilter) {
      assert originalFilter != null;

      if (isDisjunction(originalFilter)) {
         return null;
      }

      List<PropertyPredicate> cs = new ArrayList<>(originalFilter.getCriteria().size());
      for (PropertyPredicate p : originalFilter.getCriteria()) {
         String property = p.getProperty();
         if (!_clientSideFilterableProperties.containsKey(property)) {
            cs.add(p);
         }
      }
      return cs.isEmpty() ? null : new Filter(cs, originalFilter.getOperator());
   }

   /**
    * Complement of getExecutableFilter: AND [name = x, tag = y] gives AND [tag = y], while a
    * disjunction is returned whole. The non-empty assertion rests on skipQuery having found at
    * least one client-side predicate.
    */
   private Filter getClientSideFilter(Filter originalFilter) {
      assert originalFilter != null;

      if (isDisjunction(originalFilter)) {
         return originalFilter;
      }

      List<PropertyPredicate> cs = new ArrayList<>(originalFilter.getCriteria().size());
      for (PropertyPredicate p : originalFilter.getCriteria()) {
         String property = p.getProperty();
         if (_clientSideFilterableProperties.containsKey(property)) {
            cs.add(p);
         }
      }
      assert !cs.isEmpty();
      return new Filter(cs, originalFilter.getOperator());
   }

   /**
    * For a disjunction every referenced property is needed, because the whole filter is evaluated
    * locally. Duplicates are left for concatAndDedup to remove.
    */
   private List<String> getClientSideFilterableProperties(Filter filter) {
      assert filter != null;

      boolean isDisjunction = isDisjunction(filter);
      List<String> result = new ArrayList<>(filter.getCriteria().size());
      for (PropertyPredicate p : filter.getCriteria()) {
         String property = p.getProperty();
         if (isDisjunction || _clientSideFilterableProperties.containsKey(property)) {
            result.add(property);
         }
      }
      return result;
   }

   /**
    * An OR with a single predicate is treated like AND, since the operator has no effect on one
    * predicate; this lets it be split like a conjunction.
    */
   private boolean isDisjunction(Filter filter) {
      assert filter != null;
      return filter.getCriteria().size() > 1 && LogicalOperator.OR.equals(filter.getOperator());
   }

   /**
    * LinkedHashSet keeps first-seen order, so the caller's properties stay first and in their
    * original order.
    */
   private List<String> concatAndDedup(List<String> first, List<String> second) {
      assert first != null;
      assert second != null;

      Set<String> set = new LinkedHashSet<>(first.size() + second.size());
      set.addAll(first);
      set.addAll(second);

      return new ArrayList<>(set);
   }

   /**
    * Keeps the matching items in their original order.
    */
   private List<ResourceItem> filter(Filter filter, ResourceItemPropertyByName propertyByName,
         List<ResourceItem> resourceItems) {

      assert filter != null;
      assert propertyByName != null;
      assert resourceItems != null;

      if (resourceItems.isEmpty()) {
         return Collections.emptyList();
      }

      List<ResourceItem> result = new ArrayList<>(resourceItems.size());
      for (ResourceItem resourceItem : resourceItems) {
         if (evalFilter(filter, new PropertyByNameBackedByResourceItem(resourceItem, propertyByName))) {
            result.add(resourceItem);
         }
      }
      return result;
   }

   private static boolean evalFilter(Filter filter, PropertyByName propertyValueGetter) {
      assert filter != null;
      assert propertyValueGetter != null;

      switch (filter.getOperator()) {
      // short-circuiting trades off cost of prefetching list of properties against potential of saving some extra
      // testing
      case AND:
         return evalConjunction(filter.getCriteria(), propertyValueGetter);
      case OR:
         return evalDisjunction(filter.getCriteria(), propertyValueGetter);
      default:
         // Only AND and OR are handled; any other operator fails the whole query.
         throw new IllegalStateException("Unsupported logical operator " + filter.getOperator());
      }
   }

   private static boolean evalConjunction(List<PropertyPredicate> predicates, PropertyByName propertyValueGetter) {

      assert predicates != null;
      assert propertyValueGetter != null;

      for (PropertyPredicate p : predicates) {
         if (!evalPredicate(p, propertyValueGetter)) {
            return false;
         }
      }
      return true;
   }

   private static boolean evalDisjunction(List<PropertyPredicate> predicates, PropertyByName propertyValueGetter) {

      assert predicates != null;
      assert propertyValueGetter != null;

      for (PropertyPredicate p : predicates) {
         if (evalPredicate(p, propertyValueGetter)) {
            return true;
         }
      }
      return false;
   }

   /**
    * A multi-valued property matches if any one element satisfies the predicate; e.g. the value
    * [a, b] with "equals b" matches. An empty array or collection never matches.
    */
   private static boolean evalPredicate(PropertyPredicate predicate, PropertyByName propertyValueGetter) {
      assert predicate != null;
      assert propertyValueGetter != null;

      Object o = propertyValueGetter.getValue(predicate.getProperty());
      for (Object element : asCollection(o)) {
         if (PredicateEvaluator.eval(predicate, element)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Arrays and collections are spread into their elements. Any other value, null included,
    * becomes a one-element list, so a null value is still passed to the evaluator.
    */
   private static Collection<?> asCollection(Object o) {
      // The Model API supports only arrays. Model API Objects can be arrays as well, but should never contain other
      // arrays.
      if (o instanceof Object[]) {
         return Arrays.asList((Object[]) o);
      } else if (o instanceof Collection<?>) {
         return (Collection<?>) o;
      }
      return Collections.singletonList(o);
   }

   /**
    * Returns subList views of the filtered list, not copies. Example: 10 items, offset 8, limit 5
    * returns items 8 and 9.
    */
   private static <T> List<T> page(List<T> items, int offset, int limit) {
      assert items != null;
      assert offset >= 0;

      if (items.isEmpty()) {
         return items;
      }

      // unlimited
      if (limit < 0) {
         return offset >= items.size() ? Collections.<T>emptyList() : items.subList(offset, items.size());
      }

      // 0 limit or offset past the end
      if (limit == 0 || offset >= items.size()) {
         return Collections.emptyList();
      }

      // Clamps the end index so that subList never reads past the list size.
      if (offset + limit >= items.size()) {
         return items.subList(offset, items.size());
      }

      return items.subList(offset, offset + limit);
   }

   private static List<ResourceItem> adaptItems(List<ResourceItem> resourceItems,
         ResourceItemPropertyByName propertyValueGetter, List<String> actualProperties) {

      assert resourceItems != null;
      assert propertyValueGetter != null;
      assert actualProperties != null;

      List<ResourceItem> result = new ArrayList<>(resourceItems.size());
      for (ResourceItem i : resourceItems) {
         result.add(adaptItem(new PropertyByNameBackedByResourceItem(i, propertyValueGetter), actualProperties));
      }
      return result;
   }

   /**
    * A property the delegate did not return is still given a slot, so each value's position
    * matches actualProperties.
    */
   private static ResourceItem adaptItem(PropertyByName propertyValueGetter, List<String> actualProperties) {
      assert propertyValueGetter != null;
      assert actualProperties != null;

      List<Object> values = new ArrayList<>(actualProperties.size());
      for (String property : actualProperties) {
         values.add(propertyValueGetter.getValue(property));
      }

      return new ResourceItem(values);
   }

   @Override
   public QuerySchema getSchema() {
      // The client-side properties become visible in the schema even if the wrapped service does
      // not define them.
      return SchemaUtil.merge(_delegate.getSchema(), QuerySchema.forProperties(_clientSideFilterableProperties));
   }
}
