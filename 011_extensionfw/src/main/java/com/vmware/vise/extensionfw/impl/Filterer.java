/*
 * Removes extensions that filters reject, running the filters of one speed class in parallel on a
 * shared pool. filter first picks the filters whose returnsInstantly matches this instance's mode.
 * For each one it builds a candidate list in the calling thread and wraps it in a task; the tasks
 * then run and record rejected extensions in one shared set. The final list is the input in its
 * order, minus that set. Candidate lists are all built before any task runs, so a rejection made
 * by one filter's task does not narrow another filter's candidates in the same call, though
 * rejections made while building the lists do.
 */
package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionObjectFilter;
import com.vmware.vise.extensionfw.PropertyInfo;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.concurrent.LoggingRejectedExecutionHandler;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to multithread extension filtering
 */
public class Filterer {

   private static final Log _logger = LogFactory.getLog(Filterer.class);

   private static final String POOL_NAME = "extfw-filterer-pool";

   /**
    * When the pool cannot take a task, CallerRunsPolicy runs it on the submitting thread instead
    * of dropping it; the pool name is passed along for logging.
    */
   private static final RejectedExecutionHandler HANDLER =
         new LoggingRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy(), POOL_NAME);

   private static final int MAX_THREADS = 10;

   /**
    * Static, so every Filterer instance and every call share this one pool of at most MAX_THREADS
    * workers.
    */
   private static final ExecutorService EXECUTOR = ThreadPoolFactory
         .newFlexibleThreadPool(0, MAX_THREADS,
               new WorkerThreadFactory(POOL_NAME), HANDLER);

   /**
    * True for a session that runs only filters whose returnsInstantly is true, false for a session
    * that runs only the others, so each filter belongs to exactly one kind of session.
    */
   private final boolean _runsInstantFiltersOnly;
   
   /**
    * @param runsInstantFiltersOnly runs only instant filters
    */
   public Filterer(boolean runsInstantFiltersOnly) {
      _runsInstantFiltersOnly = runsInstantFiltersOnly;
   }
   
   public List<ExtensionInfo> filter(final List<ExtensionInfo> extensionInfoList,
         final Map<String, Object> contextProperties,
         List<ExtensionObjectFilter> filterList) {

      // With no filters the input list itself is returned, not a copy.
      if (filterList.size() == 0) {
         return extensionInfoList;
      }

      // Shared by the task-building loop and every task; the tasks guard their writes with a lock
      // on this set.
      final Set<ExtensionInfo> filteredOutExtensionInfo  = 
            new HashSet<ExtensionInfo>();
      List<Runnable> filterRunTasks =
            new ArrayList<Runnable>(filterList.size());
      
      // For each filter check if it can be executed and then execute
      // on the valid extension candidates
      for (int i = 0; i < filterList.size(); i++) {
         
         // skip filterers not intended to run in the
         // current filtering session -- slow or fast
         final ExtensionObjectFilter filter = filterList.get(i);
         // Example: when _runsInstantFiltersOnly is true, a filter whose returnsInstantly is false
         // is skipped here and left to a session created with false.
         if (_runsInstantFiltersOnly == true &&
               filter.returnsInstantly() == false) {
            continue;
         }
         if (_runsInstantFiltersOnly == false &&
               filter.returnsInstantly() == true) {
            continue;
         }
         
         final List<ExtensionInfo> filterableExtensions = 
               getFilterableExtensionInfos(
                     filter, extensionInfoList, 
                     contextProperties, filteredOutExtensionInfo);
         
         // A filter with no candidates gets no task, so apply is never called with an empty list.
         if ((filterableExtensions != null) &&
               filterableExtensions.size() != 0) {

            Runnable runnableTask =
                  createFilterRunTask(filter, filterableExtensions,
                        contextProperties, filteredOutExtensionInfo);
            filterRunTasks.add(runnableTask);
         }
      }
      
      // execute the filters in parallel
      if (filterRunTasks.size() > 0) {
         try {
            ExecutorUtil.executeTasks(filterRunTasks, EXECUTOR);
         } catch (InterruptedException e) {
            // Restores the interrupt flag and returns an empty list, so an interrupted call drops
            // every extension instead of returning a partial result.
            Thread.currentThread().interrupt();
            _logger.error(
                  "Error when executing extension object filtering tasks.", e);
            return new ArrayList<ExtensionInfo>();
         }
      }
      
      return getResultExtensionInfos(extensionInfoList,
            filteredOutExtensionInfo);
   }
   
   private Runnable createFilterRunTask(
         final ExtensionObjectFilter filter,
         final List<ExtensionInfo> filterableExtensionInfos,
         final Map<String, Object> filterContext,
         final Set<ExtensionInfo> filteredOutExtensionInfo) {
      
      return new Runnable() {
         
         @Override
         public void run() {

            // The filter receives only its candidates, and any candidate missing from the list it
            // returns counts as rejected.
            List<ExtensionInfo> filteredExtensionInfos =
                  filter.apply(filterableExtensionInfos, filterContext);

            // Only a change in size triggers the scan; then each candidate not found by equals in
            // the returned list is flagged.
            if (filterableExtensionInfos.size() != filteredExtensionInfos.size()) {
               // filter removed some extensions.

               // Find out which ones and flag them as filtered out
               for (ExtensionInfo currExtInfo : filterableExtensionInfos) {
                  if (filteredExtensionInfos.indexOf(currExtInfo) == -1) {
                     // This was removed from the filtered list by the call to
                     // filter
                     // Set flag accordingly
                     synchronized (filteredOutExtensionInfo) {
                        // Several tasks may add at the same time, so writes are synchronized on
                        // the set itself.
                        filteredOutExtensionInfo.add(currExtInfo);
                     }
                     _logger.debug(String.format(
                           "The extension %1s is filtered out by filter %2s",
                           currExtInfo.getId(), filter.getClass().getName()));
                  } else {
                     _logger.debug(String.format(
                           "The extension %1s passed filter %2s",
                           currExtInfo.getId(), filter.getClass().getName()));
                  }
               }
            }
         }
      };

   }
  /**
    * get the list of filterable ExtensionInfo by applying the filters 
    * against extensionOject and context properties
    * @param filter
    * @param originalExtensionInfoList
    * @param filterContext
    * @param filteredOutExtensionInfo
    * @return
    */
   private List<ExtensionInfo> getFilterableExtensionInfos(
         ExtensionObjectFilter filter,
         final List<ExtensionInfo> originalExtensionInfoList,
         final Map<String, Object> filterContext,
         final Set<ExtensionInfo> filteredOutExtensionInfo) {
   
      // Computed once per filter, since the answer depends only on the filter and the context, not
      // on any single extension.
      final boolean isValidContextForFilter =
            isValidContextForFilter(filter, filterContext);

      final List<ExtensionInfo> filterableExtensions =
            new ArrayList<ExtensionInfo>();

      for (ExtensionInfo currExtInfo : originalExtensionInfoList) {
         // Extensions that are already rejected, or that lack a required metadata key of this
         // filter, are left out of the candidates.
         if (filteredOutExtensionInfo.contains(currExtInfo)
               || !isValidExtensionForFilter(currExtInfo, filter)) {
            continue;
         }

         if (isValidContextForFilter) {
            filterableExtensions.add(currExtInfo);
         } else {
            // When the context rules the filter out, extensions it applies to are rejected only if
            // the filter declares filter properties; otherwise they pass untouched. This write
            // happens in the calling thread before any task runs.
            if (filter.getFilterProperties() != null) {
               filteredOutExtensionInfo.add(currExtInfo);
            }
         }
      }

      return filterableExtensions;

   }

   /*
    * check valid filter for extensions
    */
   private boolean isValidExtensionForFilter(ExtensionInfo extInfo,
         ExtensionObjectFilter filter) {
      // Every non-optional filter property must appear as a metadata key, and null metadata fails
      // any required property; optional properties, and filters without filter properties, impose
      // nothing.
      if (filter.getFilterProperties() != null) {
         for (PropertyInfo propInfo : filter.getFilterProperties()) {
            if ((extInfo.getMetadata() == null || !extInfo.getMetadata()
                  .containsKey(propInfo.name)) && !propInfo.optional) {
               return false;
            }
         }
      }
      return true;
   }

   /*
    * Check whether to run the filter based on input context and context
    * properties of filter
    */
   private boolean isValidContextForFilter(ExtensionObjectFilter filter,
         Map<String, Object> context) {
      // A filter without context properties runs in any context, a null one included.
      if (filter
            .getContextProperties() == null) {
         // No properties on filter so can run it.
         return true;
      }

      for (PropertyInfo propInfo : filter.getContextProperties()) {
         // A null context counts as lacking every property, so a filter passes it only if all of
         // its context properties are optional.
         if (context != null && context.containsKey(propInfo.name)) {
            Object propertyValue = context.get(propInfo.name);
            if (!isValidPropertyValue(propertyValue, propInfo)) {
               return false;
            }
         } else if (!propInfo.optional) {
            return false;
         }
      }

      // OK to run
      return true;
   }

   /*
    * Light weight check of the property value
    */
   private boolean isValidPropertyValue(Object propertyValue, PropertyInfo prop) {
      // A null value, or a property with no declared type, passes without a type check.
      if (propertyValue == null || prop.type == null) {
         return true;
      }

      String type = propertyValue.getClass().getName();
      // Requires an exact class-name match: a type of java.lang.String accepts a String value, but
      // java.lang.Number rejects an Integer value, since subclasses are not accepted.
      if (type != null && type.equals(prop.type)) {
         return true;
      }

      return false;
   }

   /*
    * compute final list from initial list and filtered out info
    */
   private List<ExtensionInfo> getResultExtensionInfos(
         final List<ExtensionInfo> originalExtensionInfoList,
         final Set<ExtensionInfo> filteredOutExtensionInfo) {
      final List<ExtensionInfo> filteredExtInfoList =
            new ArrayList<ExtensionInfo>();
      // add(i++, …) always appends at the end, so kept extensions stay in input order; the
      // membership test relies on ExtensionInfo's equals and hashCode.
      int i = 0;
      for (ExtensionInfo extInfo : originalExtensionInfoList) {
         if (!filteredOutExtensionInfo.contains(extInfo)) {
            filteredExtInfoList.add(i++, extInfo);
         }
      }

      return filteredExtInfoList;
   }

}
