/*
 * Sits in front of another DataProvider and rewrites property names written in vISE form into DS
 * 2.0 form in the select list, filter and sort criteria. It then renames the result's columns back
 * to the names the caller asked for. Detection depends on fixSilently returning the very same
 * String instance when a name needs no change. Every check here therefore compares references with
 * == or != rather than equals. A query with nothing to fix is passed through untouched. When only
 * the filter or sort changed, the result is returned as is, since its column names already match
 * the request.
 */
package com.vmware.vise.data.adapters.risetovise;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.SortCriterion;
import com.vmware.cis.data.internal.provider.util.ResourceItemUtil;
import com.vmware.cis.data.internal.util.QueryCopy;
import com.vmware.cis.data.provider.DataProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DS 2.0 {@link DataProvider} that translates invalid properties from a DS
 * 2.0 query to valid ones by expected format. If the invalid property is
 * detected before the execution of the DS 2.0 query it is replaced with the
 * valid property. If the invalid property is returned in the result the valid
 * property is swapped back with the invalid property. This will restore all of
 * the original, invalid properties from the DS 2.0 query back in the resulting
 * resource items.
 */
final class ViseDsPropertyFormatToleratingDataProvider implements DataProvider {

   private static final Logger _logger = LoggerFactory.getLogger(
      ViseDsPropertyFormatToleratingDataProvider.class);

   private final DataProvider _dataProvider;

   // Property formats of the vISE DataService and their DS 2.0 equivalents.

   private static final String VISE_INSTANCE_UUID = "serverGuid";
   /**
    * Only the exact name serverGuid maps to this; no prefix or path form is recognised.
    */
   private static final String RISE_INSTANCE_UUID = "@instanceUuid";

   private static final String VISE_LEN_SUFFIX = "/_length";
   private static final String RISE_LEN_SUFFIX = "/length";

   private static final char VISE_PROP_PATH_DELIM = '.';
   private static final char RISE_PROP_PATH_DELIM = '/';

   /**
    * Same character as the DS 2.0 path delimiter; dots before the first slash are treated as part
    * of a model name.
    */
   private static final char MODEL_DELIM = '/';

   /**
    * Constructs an instance of {@link ViseDsPropertyFormatToleratingDataProvider}
    * @param dataProvider The {@link DataProvider} that executes the queries with
    * properties in valid format.
    */
   public ViseDsPropertyFormatToleratingDataProvider(DataProvider dataProvider) {
      assert dataProvider != null;
      _dataProvider = dataProvider;
   }

   @Override
   public ResultSet executeQuery(Query query) {
      assert query != null;

      List<String> properties = fixSelect(query.getProperties());

      Filter filter = fix(query.getFilter());
      List<SortCriterion> sortCriteria = fix(query.getSortCriteria());

      // Each fix method returns its input object when nothing needs changing, so identity equality
      // on all three means the query is forwarded as is.
      if (properties == query.getProperties()
         && filter == query.getFilter()
         && sortCriteria == query.getSortCriteria()) {
         return _dataProvider.executeQuery(query);
      }

      // The copy keeps everything else of the original query and swaps in the rewritten select
      // list, filter and sort criteria.
      Query fixedQuery = QueryCopy.copyAndSelect(query, properties)
         .where(filter)
         .orderBy(sortCriteria)
         .build();

      ResultSet result = _dataProvider.executeQuery(fixedQuery);

      // Only select-list rewrites change the result's column names; filter and sort rewrites are
      // invisible in the result.
      if (properties == query.getProperties()) {
         return result;
      }

      return restorePropertyNames(result, query.getProperties(), properties);
   }

   @Override
   public QuerySchema getSchema() {
      return _dataProvider.getSchema();
   }

   /********** Property Fix **********/

   private static List<String> fixSelect(List<String> properties) {
      assert properties != null;

      if (!shouldFixSelect(properties)) {
         return properties;
      }

      // Once any name needs a fix, the whole list is rebuilt. Names that need none keep their
      // value, and positions line up one to one with the original list, which restorePropertyNames
      // relies on.
      List<String> fixedProperties = new ArrayList<String>(properties.size());
      for (String prop : properties) {
         fixedProperties.add(fix(prop));
      }

      return fixedProperties;
   }

   private static boolean shouldFixSelect(List<String> properties) {
      assert properties != null;
      for (String prop : properties) {
         if (shouldFix(prop)) {
            return true;
         }
      }

      return false;
   }

   private static Filter fix(Filter filter) {
      // A null filter counts as nothing to fix and is returned unchanged, so the rebuilt query
      // keeps no filter.
      if (!shouldFix(filter)) {
         return filter;
      }

      List<PropertyPredicate> fixedCriteria = new ArrayList<PropertyPredicate>(filter.getCriteria().size());
      for (PropertyPredicate pred : filter.getCriteria()) {
         fixedCriteria.add(fix(pred));
      }

      // Every predicate is copied, including unaffected ones, and the operator is kept.
      return new Filter(fixedCriteria, filter.getOperator());
   }

   private static PropertyPredicate fix(PropertyPredicate pred) {
      assert pred != null;
      // Only the property name changes; operator, comparable value and case flag are carried over.
      return new PropertyPredicate(fix(pred.getProperty()),
         pred.getOperator(),
         pred.getComparableValue(),
         pred.isIgnoreCase());
   }

   private static boolean shouldFix(Filter filter) {
      if (filter == null) {
         return false;
      }

      for (PropertyPredicate pred : filter.getCriteria()) {
         if (shouldFix(pred.getProperty())) {
            return true;
         }
      }

      return false;
   }

   private static List<SortCriterion> fix(List<SortCriterion> sortCriteria) {
      assert sortCriteria != null;

      if (!shouldFix(sortCriteria)) {
         return sortCriteria;
      }

      List<SortCriterion> fixedSortCriteria = new ArrayList<SortCriterion>(sortCriteria.size());
      for (SortCriterion sort : sortCriteria) {
         fixedSortCriteria.add(fix(sort));
      }

      return fixedSortCriteria;
   }

   private static SortCriterion fix(SortCriterion sort) {
      assert sort != null;
      // Direction and case flag are kept; only the property name is rewritten.
      return new SortCriterion(fix(sort.getProperty()), sort.getSortDirection(), sort.isIgnoreCase());
   }

   private static boolean shouldFix(List<SortCriterion> sortCriteria) {
      assert sortCriteria != null;

      for (SortCriterion sort : sortCriteria) {
         if (shouldFix(sort.getProperty())) {
            return true;
         }
      }

      return false;
   }

   private static boolean shouldFix(String property) {
      // Works because fixSilently returns its argument itself when the name is already valid.
      return property != fixSilently(property);
   }

   private static String fix(String property) {
      assert property != null;

      String fixedProperty = fixSilently(property);
      if (fixedProperty != property) {
         // Logged each time an invalid name is rewritten, that is on every query that uses it.
         _logger.warn(String.format("Detected invalid property '%s'. " +
            "Please use '%s' instead.", property, fixedProperty));
      }

      return fixedProperty;
   }

   private static String fixSilently(String property) {
      assert property != null;

      // Checked before dot handling, so serverGuid maps straight to @instanceUuid.
      if (VISE_INSTANCE_UUID.equals(property)) {
         return RISE_INSTANCE_UUID;
      }

      // Dots are converted first, so a trailing /_length is still matched after the conversion.
      // Example: devices/_length passes through fixDots unchanged and becomes devices/length.
      String result = fixDots(property);

      if (result.endsWith(VISE_LEN_SUFFIX)) {
         result = StringUtils.removeEnd(result, VISE_LEN_SUFFIX) + RISE_LEN_SUFFIX;
      }

      return result;
   }

   private static String fixDots(String property) {
      assert property != null;

      // Quickly detect and return in the most common cases:

      int firstSlashPos = property.indexOf(MODEL_DELIM);
      // No slash means no model name, so every dot is a path delimiter: config.name becomes
      // config/name. String.replace returns the same instance when there is no dot, keeping the
      // identity check valid.
      if (firstSlashPos < 0) {
         return property.replace(VISE_PROP_PATH_DELIM, RISE_PROP_PATH_DELIM);
      }

      // Dots only before the first slash belong to the model name: com.x.Vm/name is returned
      // unchanged.
      if (property.indexOf(VISE_PROP_PATH_DELIM, firstSlashPos) < 0) {
         return property;
      }

      // Identify the first dot. If it is located after the first slash all
      // dots are replaced. Otherwise the dots before the first slash belong to
      // the model name and are preserved; only the dots after it are replaced.

      int firstDotPos = property.indexOf(VISE_PROP_PATH_DELIM);
      // The first dot comes after the first slash, so no dots are in a model name: vm/config.name
      // becomes vm/config/name.
      if (firstDotPos > firstSlashPos) {
         return property.replace(VISE_PROP_PATH_DELIM, RISE_PROP_PATH_DELIM);
      }

      // Here there are dots both before and after the first slash: com.x.Vm/config.name becomes
      // com.x.Vm/config/name.
      StringBuilder buffer = new StringBuilder();

      String modelName = property.substring(0, firstSlashPos);
      buffer.append(modelName).append(RISE_PROP_PATH_DELIM);

      String propertyList = property.substring(firstSlashPos + 1);
      String propertyListFixed = propertyList.replace(VISE_PROP_PATH_DELIM, RISE_PROP_PATH_DELIM);
      buffer.append(propertyListFixed);

      return buffer.toString();
   }

   private static ResultSet restorePropertyNames(ResultSet result,
                                                 List<String> originalProperties,
                                                 List<String> fixedProperties) {
      assert result != null;
      assert originalProperties != null;
      assert fixedProperties != null;

      assert originalProperties.size() == fixedProperties.size();
      assert result.getProperties().size() <= originalProperties.size();

      // An empty column list needs no renaming.
      if (result.getProperties().isEmpty()) {
         return result;
      }

      List<String> fixedResultProperties = new ArrayList<String>(result.getProperties().size());
      for (String resultProperty : result.getProperties()) {
         // Each result column is located in the fixed list and renamed to the requested name at
         // the same position. indexOf takes the first match, so if two requested names fix to the
         // same name, the first requested name is used.
         int indexOfProperty = fixedProperties.indexOf(resultProperty);
         if (indexOfProperty < 0) {
            // A column the fixed select list never asked for cannot be mapped back, so the call
            // fails instead of guessing.
            throw new IllegalArgumentException("ResultSet contains property that was not requested: " + resultProperty);
         }

         String originalProperty = originalProperties.get(indexOfProperty);
         fixedResultProperties.add(originalProperty);
      }

      // The item values and the total count are carried over; only the property names are
      // replaced.
      return ResultSet.Builder
         .properties(fixedResultProperties)
         .items(ResourceItemUtil.getValues(result.getItems()))
         .totalCount(result.getTotalCount())
         .build();
   }
}
