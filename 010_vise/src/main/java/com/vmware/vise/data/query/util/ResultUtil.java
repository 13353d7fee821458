package com.vmware.vise.data.query.util;

import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.query.DataException;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Merger;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.collection.CollectionUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for processing query results
 */
public final class ResultUtil {
   private final static Log _logger = LogFactory.getLog(ResultUtil.class);

   /**
    * One zero-length array is shared by every empty page; it has no slots, so sharing it cannot
    * leak changes.
    */
   private final static ResultItem[] EMPTY_RESULT_ITEMS = new ResultItem[0];

   /**
    * Applies paging on a ResultSet based on paging information from a query
    * specification.
    * @param result The <code>ResultSet</code> object in which the
    *        <code>items</code> to be paged are stored.
    * @param resultSpec The <code>ResultSpec</code> containing the paging
    *        information.
    * @return
    *        <code>true</code> if the result has been paged and
    *        <code>false</code> otherwise.
    */
   public static boolean pageResult(ResultSet result, ResultSpec resultSpec) {
      boolean isPaged = false;
      // Null or empty input is left untouched and reported as not paged.
      if (result == null || result.items == null || result.items.length <= 0
            || resultSpec == null) {
         return isPaged;
      }

      // A null maxResultCount means no limit (-1), and a null offset means 0. Any negative count
      // also counts as no limit, because only counts >= 0 are applied.
      int maxCount = resultSpec.maxResultCount != null ? resultSpec.maxResultCount : -1;
      int offset = resultSpec.offset != null ? resultSpec.offset : 0;

      // With offset 0 and no limit, items stay as they are and false is returned.
      if (offset != 0 || maxCount >= 0) {
         isPaged = true;
         int startIdx = offset;
         ResultItem[] items = result.items;
         int endIdx;

         // A negative offset or an offset at or past the end gives an empty page, still reported
         // as paged.
         if (startIdx < 0 || startIdx >= items.length) {
            // the offset is outside of the items list, so the page is empty
            result.items = EMPTY_RESULT_ITEMS;
         } else {
            if (maxCount >= 0) {
               // The end index depends on the max count which can be -1
               endIdx = offset + maxCount;

               // If the offset value or maxCount value cause the end of the
               // range to be outside of the items list, return them all
               if (endIdx < 0 || endIdx > items.length) {
                  endIdx = items.length;
               }
            } else {
               endIdx = items.length;
            }
            // clone the resulted array so as to avoid killing the original
            // array as this part might get under more processing, e.g. grouping
            result.items = Arrays.copyOfRange(items, startIdx, endIdx);
         }
      }
      return isPaged;
   }

   /**
    * Sorts a <code>ResultSet</code> with the specified
    * <code>ResultSpec.order.sortProperties</code>
    * @param result The <code>ResultSet</code> to be sorted
    * @param resultSpec The <code>ResultSpec</code> with the definition for
    *        sorting
    */
   public static void sortResult(ResultSet result, ResultSpec resultSpec) {
      // Without ordering properties the items keep their current order.
      if (resultSpec == null || resultSpec.order == null
            || ArrayUtil.isNullOrEmpty(resultSpec.order.orderingProperties)) {
         return;
      }

      if (result == null || ArrayUtil.isNullOrEmpty(result.items)) {
         return;
      }

      ResultItemComparator irc = new ResultItemComparator(resultSpec.order);
      // Sorts in place. Arrays.sort on objects is stable, so items that compare equal keep their
      // relative order.
      Arrays.sort(result.items, irc);
   }

   /**
    * Gets a <code>PropertyValue</code> from a <code>ResultItem</code> by the
    * property name
    * @param resultItem The <code>ResultItem</code> object from which the
    *        property is fetched
    * @param propertyName The name of the property
    * @return
    *        The property instance stored under the specified name, or
    *        <code>null</code> if the result item is null/empty or doesn't
    *        contain the property
    */
   public static PropertyValue getPropertyValue(ResultItem resultItem, String propertyName) {
      if(resultItem == null || resultItem.properties == null
         || StringUtil.isNullOrEmpty(propertyName)){
         return null;
      }
      // Returns the first match; later entries with the same name are never returned. Null entries
      // are skipped.
      for (PropertyValue propValue : resultItem.properties) {
         if (propValue != null && propertyName.equals(propValue.propertyName)) {
            return propValue;
         }
      }
      return null;
   }

   /**
    * Checks if the specified {@link ResultItem} has the specified property
    *
    * @param resultItem - a Result Item for search.
    * @param propertyName - name of the property. Must not be null or empty.
    *
    * @return whether the <code>propertyName</code> property exists for this
    *         <code>resultItem</code>. If null is passed as the <code>propertyName</code>
    *         then false is returned.
    */
   public static boolean hasProperty(ResultItem resultItem, String propertyName) {
      // A property present with a null value still counts as present, because only the
      // PropertyValue itself is checked.
      if (getPropertyValue(resultItem, propertyName) != null) {
         return true;
      }

      return false;
   }

   /**
    * Adds a <code>PropertyValue</code> to the array of properties of a
    * <code>ResultItem</code> object
    * @param resultItem The <code>ResultItem</code> to which the
    *        <code>propertyValue</code> is to be added
    * @param propertyValue The <code>PropertyValue</code> instance to be added
    * @throws IllegalArgumentException if <code>resultItem</code> and/or
    *         <code>propertyValue</code> are <code>null</code>
    */
   public static void addProperty(ResultItem resultItem, PropertyValue propertyValue) {
      ValidationUtil.paramsNotNull(resultItem, propertyValue);
      // A null properties array throws NullPointerException. Each call copies the whole array, so
      // adding n properties one at a time costs O(n²) copying.
      int newSize = resultItem.properties.length + 1;
      // copyOfRange pads the extra slot with null, which the next line fills.
      resultItem.properties = Arrays.copyOfRange(resultItem.properties, 0, newSize);
      resultItem.properties[newSize - 1] = propertyValue;
   }

   /**
    * Creates a <code>ResultSet</code> object with the <code>ResultItem</code>
    * array completely empty
    * @return The <code>ResultSet</code> object created, with the "items" array
    *         empty
    */
   public static ResultSet newEmptyResultSet() {
      ResultSet result = new ResultSet();
      // The match count is set to 0 explicitly.
      result.totalMatchedObjectCount = Integer.valueOf(0);
      return result;
   }

   /**
    * Creates a <code>ResultSet</code> object with the specified data-access
    * error
    * @param ex One or more <code>Exception</code>s with the information of
    *         the error(s) that occurred
    * @return The <code>ResultSet</code> object created, with an empty items
    *         array and with an error object
    */
   public static ResultSet newErrorResultSet(Exception...ex) {
      ResultSet result = new ResultSet();

      // A single exception is stored as it is, and several are wrapped in a CompositeException.
      // Calling with none, or with a null array, throws.
      if(ex != null && ex.length != 0) {
         if(ex.length == 1) {
            result.error = ex[0];
         } else {
            result.error = new CompositeException(ex);
         }
      } else {
         throw new IllegalArgumentException("Parameters must include at least" +
            " one exception");
      }

      return result;
   }

   /**
    * Creates a PropertyValue with a name and a value. The PropertyValue
    * <code>resourceObject</code> field will be null, it will have to be set
    * separately.
    *
    * @param name Name of the PropertyValue
    * @param value As Object of the PropertyValue
    * @return a PropertyValue with a name and a value
    */
   public static PropertyValue newProperty(String name, Object value) {
      // The name is checked before the PropertyValue is created, so an invalid name never yields a
      // partial object.
      if(name == null || name.isEmpty()) {
         throw new IllegalArgumentException("Property name is "
         + (name == null ? "null." : "empty."));
      }

      PropertyValue toRet = new PropertyValue();
      toRet.propertyName = name;
      toRet.value = value;

      return toRet;
   }

   /**
    * Creates a PropertyValue with a name, value, and object
    *
    * @param name Name of the PropertyValue
    * @param value As Object of the PropertyValue
    * @param resourceObject source object for the property
    * @return a PropertyValue with a name and a value
    */
   public static PropertyValue newProperty(String name, Object value,
                                           Object resourceObject) {
      PropertyValue propVal = newProperty(name, value);
      propVal.resourceObject = resourceObject;
      return propVal;
   }
   
   /**
    * Merges the duplicates and returns a list of {@link DataException}s.
    * The users of the data service use this method to merge the errors in the
    * {@link ResultSet}s.
    * 
    * It may be used for merging errors from the partial query results as well, which
    * contain collections of {@link DataException}s.
    * 
    * If two exceptions have the same type of root causes with equal messages, and have
    * the same objects they are considered equal. In this case the merged exception
    * contains array of the merged properties, with the same order of appearance.
    * 
    * @param exceptions {@link Collection} of {@link DataException}s.
    * @return merged {@link List} of {@link DataException}s that can be stored in the
    * {@link ResultSet#exceptions}
    */
   public static List<DataException> mergeDuplicates(
                                        Collection<DataException> exceptions) {
      // The comparator is usable only as an equality test. It returns 0 for duplicates and 1 in
      // both directions otherwise, so its non-zero results give no consistent order.
      List<DataException> result = 
         CollectionUtil.mergeDuplicates(
            exceptions, 
            new Comparator<DataException>(){

               @Override
               public int compare(DataException first, DataException second) {
                  boolean rootCausesEqual = false;
                  
                  // Two exceptions are duplicates when both root causes are null, or when they
                  // have the same class and equal (possibly both null) messages. Their objects
                  // arrays must also be equal element by element; two null arrays count as equal.
                  Throwable r1 = first.rootCause;
                  Throwable r2 = second.rootCause;
                  if(r1 == null) {
                     if(r2 != null) {
                        return -1;
                     } else {
                        rootCausesEqual = true;
                     }
                  } else {
                     if(r2 == null) {
                        return 1;
                     } else {
                        String r1Msg = r1.getMessage();
                        String r2Msg = r2.getMessage();
                        rootCausesEqual = 
                           (r1.getClass().equals(r2.getClass()) &&
                              (r1Msg == null ? 
                                 r2Msg == null : r1Msg.equals(r2Msg)));
                     }
                  }
                  
                  if(rootCausesEqual) {
                     if(Arrays.equals(first.objects, second.objects)) {
                        return 0;
                     }
                  }
                  
                  return 1;
               }},
            new Merger<DataException>() {

               @Override
               public DataException merge(DataException first, DataException second) {
                  // concatenate the properties of both exceptions
                  String[] mergedProperties;
                  // The merge changes and returns the first exception. Its properties are followed
                  // by the second's, for example ["a"] + ["b","c"] gives ["a","b","c"], and
                  // repeated names are kept. When one side is null, the other side's array is
                  // reused without copying.
                  if(first.properties == null) {
                     mergedProperties = second.properties;
                  } else if(second.properties == null) {
                     mergedProperties = first.properties;
                  } else {
                     mergedProperties =
                        new String[first.properties.length + second.properties.length];
                     System.arraycopy(first.properties, 0, mergedProperties, 0,
                        first.properties.length);
                     System.arraycopy(second.properties, 0, mergedProperties,
                        first.properties.length, second.properties.length);
                  }
                  first.properties = mergedProperties;
                  return first;
               }});
      
      return result;
   }

   /**
    * 
    * Sets the names of the queries in the result sets as they appear in the
    * querySpecs. This method should be called by a DataProvider before each of
    * its result-sets is returned to the client.
    * The names that are set to the result sets are taken from their originating
    * query specs.
    * 
    * If the names of the input result sets already exist, it will provide a warning
    * that the names will be overwritten.
    * 
    * @param querySpecs the array of {@link QuerySpec}s from
    * the input of the query method. The i-th result set should correspond
    * to the i-th element of the <code>querySpecs</code>.
    * @param results the output,i.e. array of {@link ResultSet}s
    */
   public static void setQueryNamesIntoResults(QuerySpec[] querySpecs,
                                               ResultSet[] results) {
      // Either array being null makes this a no-op.
      if (querySpecs == null || results == null) {
         return;
      }

      // A length mismatch throws before any result set is changed.
      if(querySpecs.length != results.length) {
         throw new IllegalArgumentException("The number of querySpecs ("
            + querySpecs.length + ")" + " is different from the number of resultSets"
            + " (" + results.length + ").");
      }

      int length = results.length;

      for (int i = 0; i < length; i++) {
         ResultSet r = results[i];
         if (r == null) {
            continue;
         }

         QuerySpec q = querySpecs[i];
         // A null spec or an unnamed spec leaves that result's name as it is.
         if (q == null || q.name == null) {
            continue;
         }

         // should we warn if the query name is specified and then changed?
         if (!StringUtil.isNullOrWhitespace(r.queryName) && !r.queryName.equals(q.name)) {
            _logger.warn("The result set at position " + i + " (0-based) has a "
               + "queryName (" + r.queryName +") but it's different from the "
               + "name of the querySpec (" + q.name + "). The querySpec's name "
               + "will overwrite" + " the resultSet's name.");
         }
         // The spec's name always wins. The warning is logged only when a non-blank existing name
         // differs.
         r.queryName = q.name;
      }
   }
}
