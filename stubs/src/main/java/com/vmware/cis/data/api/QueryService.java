/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls. It builds the query from the fluent calls and hands
 * it to the data provider it was built for.
 */
package com.vmware.cis.data.api;

import com.vmware.cis.data.provider.DataProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Runs queries written as <code>select(...).from(...).where(...).fetch()</code>.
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
       * Asks for the total count of the result; this client does not page, so the total is
       * the number of items found.
       */
      public Select withTotalCount() {
         return this;
      }

      public From from(String... resourceModels) {
         return new From(_properties, Arrays.asList(resourceModels), null);
      }
   }

   /** A query whose resource models are set; it may get a condition and be fetched. */
   public final class From {
      private final List<String> _properties;
      private final List<String> _models;
      private final PropertyPredicate _filter;

      private From(List<String> properties, List<String> models, PropertyPredicate filter) {
         _properties = properties;
         _models = models;
         _filter = filter;
      }

      public From where(String property, PropertyPredicate.ComparisonOperator operator,
            Object comparableValue) {
         if (operator == PropertyPredicate.ComparisonOperator.IN
               && !(comparableValue instanceof Collection)) {
            throw new IllegalArgumentException("IN needs a collection of values");
         }
         return new From(_properties, _models,
               new PropertyPredicate(property, operator, comparableValue));
      }

      public From where(PropertyPredicate predicate) {
         return where(predicate.getProperty(), predicate.getOperator(),
               predicate.getComparableValue());
      }

      public ResultSet fetch() {
         return _provider.executeQuery(new Query(_properties, _models, _filter));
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
