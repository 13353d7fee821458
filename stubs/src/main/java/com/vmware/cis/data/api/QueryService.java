/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls. It builds the query from the fluent calls and hands
 * it to the data provider it was built for.
 */
package com.vmware.cis.data.api;

import com.vmware.cis.data.provider.DataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Runs queries written as
 * <code>select(...).from(...).where(...).orderBy(...).offset(..).limit(..).fetch()</code>.
 */
public final class QueryService {
   private final DataProvider _provider;

   private QueryService(DataProvider provider) {
      if (provider == null) {
         throw new IllegalArgumentException("Data provider is required");
      }
      _provider = provider;
   }

   public Select select(String... properties) {
      return new Select(Arrays.asList(properties));
   }

   public Select select(List<String> properties) {
      return new Select(properties);
   }

   /** The select clause of a query. */
   public final class Select {
      private final List<String> _properties;

      private Select(List<String> properties) {
         _properties = properties;
      }

      /**
       * Asks for the total count of the result; this client always gives it.
       */
      public Select withTotalCount() {
         return this;
      }

      public From from(String... resourceModels) {
         return new From(_properties, Arrays.asList(resourceModels), null,
               Collections.<SortCriterion>emptyList(), 0, -1);
      }
   }

   /**
    * A query whose resource models are set; it may get a condition, sort keys and a page, and be
    * fetched.
    */
   public final class From {
      private final List<String> _properties;
      private final List<String> _models;
      private final Filter _filter;
      private final List<SortCriterion> _sortCriteria;
      private final int _offset;
      private final int _limit;

      private From(List<String> properties, List<String> models, Filter filter,
            List<SortCriterion> sortCriteria, int offset, int limit) {
         _properties = properties;
         _models = models;
         _filter = filter;
         _sortCriteria = sortCriteria;
         _offset = offset;
         _limit = limit;
      }

      public From where(String property, PropertyPredicate.ComparisonOperator operator,
            Object comparableValue) {
         return where(new PropertyPredicate(property, operator, comparableValue));
      }

      public From where(PropertyPredicate predicate) {
         return where(LogicalOperator.AND, Collections.singletonList(predicate));
      }

      /**
       * Selects the resources that match the predicates, joined by the operator.
       */
      public From where(LogicalOperator operator, List<PropertyPredicate> predicates) {
         for (PropertyPredicate predicate : predicates) {
            if (predicate.getOperator() == PropertyPredicate.ComparisonOperator.IN
                  && !(predicate.getComparableValue() instanceof Collection)) {
               throw new IllegalArgumentException("IN needs a collection of values");
            }
         }
         return where(new Filter(predicates, operator));
      }

      public From where(Filter filter) {
         return new From(_properties, _models, filter, _sortCriteria, _offset, _limit);
      }

      public From orderBy(List<SortCriterion> sortCriteria) {
         return new From(_properties, _models, _filter,
               new ArrayList<SortCriterion>(sortCriteria), _offset, _limit);
      }

      /**
       * Skips the first resources of the result.
       */
      public From offset(int offset) {
         if (offset < 0) {
            throw new IllegalArgumentException("Negative offset: " + offset);
         }
         return new From(_properties, _models, _filter, _sortCriteria, offset, _limit);
      }

      /**
       * Returns at most this many resources; a negative limit returns all.
       */
      public From limit(int limit) {
         return new From(_properties, _models, _filter, _sortCriteria, _offset, limit);
      }

      public ResultSet fetch() {
         return _provider.executeQuery(new Query(_properties, _models, _filter, _sortCriteria,
               _offset, _limit));
      }
   }

   /** Builds a query service over a data provider. */
   public static final class Builder {
      private final DataProvider _provider;

      private Builder(DataProvider provider) {
         _provider = provider;
      }

      public static Builder forProvider(DataProvider provider) {
         return new Builder(provider);
      }

      public QueryService build() {
         return new QueryService(_provider);
      }
   }
}
