package com.vmware.vise.mvc.search;

import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.metadata.MetadataService;
import com.vmware.vise.mvc.model.ComponentSpec;
import com.vmware.vise.mvc.model.ObjectTypeSpec;
import com.vmware.vise.mvc.model.ResourceObject;
import com.vmware.vise.mvc.objecttypes.ObjectTypesManager;
import com.vmware.vise.mvc.search.formatter.ISearchableTypeFormatter;
import com.vmware.vise.mvc.search.model.QuickSearchResult;
import com.vmware.vise.mvc.search.model.SearchTypeData;
import com.vmware.vise.mvc.search.util.QuickSearchConstraintBuilder;
import com.vmware.vise.mvc.search.util.SearchConstraintBuilder;
import com.vmware.vise.mvc.search.util.SearchUtil;
import com.vmware.vise.mvc.search.util.SimpleSearchConstraintBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Implementation of the SearchManager interface
 * Integrates with the data framework
 */
public class SearchManagerImpl implements ExtensionListener, SearchManager {

   /**
    * The logger is keyed on the SearchManager interface rather than this class, so its output is
    * filed under that category.
    */
   private static final Log _logger = LogFactory.getLog(SearchManager.class);

   // Services this implementation uses
   private final ObjectReferenceService _objRefService;
   private final DataService _dataService;
   private final MetadataService _metadataService;
   private final ObjectTypesManager _objectTypesManager;
   private final ExtensionService _extensionService;

   // Map of object types with registered formatters
   private final HashMap<String, ISearchableTypeFormatter> _typeFormatters;

   // Map of types and searchable properties
   // Cache not thread safe, use read write lock to access
   private Map<String, List<String>> _searchableProperties;

   /**
    * Passing false selects non-fair ordering, the same as the default. Under constant search
    * traffic a waiting reload can be postponed.
    */
   private final ReadWriteLock _readWriteLock =
      new ReentrantReadWriteLock(false);
   private final Lock _readLock = _readWriteLock.readLock();
   private final Lock _writeLock = _readWriteLock.writeLock();

   @Autowired
   public SearchManagerImpl(
         @Qualifier("objectReferenceService")
            ObjectReferenceService objRefService,
         DataService dataService,
         MetadataService metadataService,
         ObjectTypesManager objectTypesManager,
         ExtensionService extensionService) {
      _objRefService = objRefService;
      _dataService = dataService;
      _metadataService = metadataService;
      _objectTypesManager = objectTypesManager;
      _extensionService = extensionService;

      _searchableProperties = new HashMap<String, List<String>>();
      _typeFormatters = new HashMap<String, ISearchableTypeFormatter>();

      // The cache is filled before the constructor returns, so a null metadata service makes
      // construction fail.
      loadSearchableProperties();
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.vise.extensionfw.ExtensionListener#handleEvent(com.vmware.
    * vise.extensionfw.PluginPackageEvent)
    */
   @Override
   public void handleEvent(PluginPackageEvent arg0) throws Exception {
      // Any plugin package event rebuilds the whole searchable-property cache, whatever the event
      // carries.
      loadSearchableProperties();
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.vise.mvc.search.SearchManager#getQuickSearchResults(java
    * .lang.String)
    */
   @Override
   public List<QuickSearchResult> getQuickSearchResults(String searchText)
         throws Exception {
      try {
         // The read lock is held across the data query, so a cache reload or a formatter
         // registration waits until this search finishes.
         _readLock.lock();

         // All existing object types will be included in quick search,
         // if they contain at least one searchable property.
         ArrayList<String> types = new ArrayList<String>(
               _searchableProperties.keySet());

         // Build the query spec
         QuerySpec qs = buildQuerySpec(new QuickSearchConstraintBuilder(
               searchText, types, _typeFormatters));

         // Get the results
         ResultSet resultSet = QueryUtil.getData(_dataService, qs);
         // A result with null items yields null here, not an empty list, so callers must check for
         // null.
         if (resultSet.items == null) {
            return null;
         }

         // Format results
         return formatQuickSearchResults(resultSet);
      } finally {
         _readLock.unlock();
      }

   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.vise.mvc.search.SearchManager#getSimpleSearchTypes(java
    * .lang.String)
    */
   @Override
   public List<SearchTypeData> getSimpleSearchTypes(String searchText)
         throws Exception {

      try {
         _readLock.lock();

         // Build the query spec
         QuerySpec qs = buildQuerySpec(new SimpleSearchConstraintBuilder(
               searchText, _searchableProperties));

         // Get the results and format them
         return formatSimpleSearchResults(QueryUtil.getData(_dataService, qs));
      } finally {
         _readLock.unlock();
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.vise.mvc.search.SearchManager#
    * registerSearchableTypeFormatter
    * (com.vmware.vise.mvc.search.formatter.ISearchableTypeFormatter)
    */
   @Override
   public void registerSearchableTypeFormatter(
         ISearchableTypeFormatter typeFormatter) {
      try {
         _writeLock.lock();

         // This check runs while the write lock is held; the finally block still releases the lock
         // when the exception is thrown.
         if (typeFormatter == null || typeFormatter.getObjectType() == null) {
            throw new IllegalArgumentException(
                  "Invalid ISearchableTypeFormatter.");
         }
         // There is one formatter per type: registering another for the same type replaces the
         // earlier one.
         _typeFormatters.put(typeFormatter.getObjectType(), typeFormatter);
      } finally {
         _writeLock.unlock();
      }
   }

   /**
    * Builds a query spec
    * 
    * @param builder
    *          - the builder class to be used in the creation of the QuerySpec
    * @return query spec
    */
   private QuerySpec buildQuerySpec(SearchConstraintBuilder builder) {
      QuerySpec qs = new QuerySpec();

      // ResourceSpec - used to refine which set of resources are to be matched
      // To be used in QuerySpec
      ResourceSpec rs = new ResourceSpec();
      rs.constraint = builder.getConstraint();
      rs.propertySpecs = builder.getPropertySpecs();

      // ResultSpec - used to describe what data should be returned with the
      // result set
      // To be used in QuerySpec
      ResultSpec result = new ResultSpec();
      result.maxResultCount = builder.getMaxResultsCount();
      result.facets = builder.getFacets();

      // Populate QuerySpec
      qs.resourceSpec = rs;
      qs.resultSpec = result;
      return qs;
   }

   /**
    * Formats the results retrieved for the quick search case
    * 
    * @param resultSet
    * @return list of formatted search results
    */
   private List<QuickSearchResult> formatQuickSearchResults(ResultSet resultSet) {
      // Prepare load results for display
      Map<String, List<ResourceObject>> typesEntrySets = new HashMap<String, List<ResourceObject>>();
      // Each item needs a non-null properties array. Items with none are skipped, and types the
      // ObjectTypesManager does not know are dropped.
      List<QuickSearchResult> results = new ArrayList<QuickSearchResult>();
      // Create the results tree
      for (ResultItem ri : resultSet.items) {
         // Skip items that returned no properties
         if (ri.properties.length != 0) {
            // Determine object type
            String resourceObjectType = _objRefService.getResourceObjectType(
                  ri.resourceObject);

            // If object type was not registered, then throw it away
            if (_objectTypesManager.getObjectTypeSpec(resourceObjectType) != null) {
               // Create the result
               ResourceObject o = new ResourceObject();

               // Check if types's handler is registered
               ISearchableTypeFormatter formatter = _typeFormatters.get(
                     resourceObjectType);

               if (formatter != null) {
                  // Use formatter object to retrieve the name,
                  // runtime type and the UID
                  o.name = formatter.getName(ri);
                  // The formatter may report a runtime type other than the queried one, and the
                  // grouping below uses this reported type.
                  o.type = formatter.getRuntimeType(ri);
                  // The UID comes from the formatter's navigation entity, which need not be the
                  // matched resource object.
                  o.id = _objRefService.getUid(formatter.getNavigationEntity(ri));

               } else {
                  // Without a formatter, the first returned property is taken as the name, so it
                  // must hold a String or the cast fails.
                  o.name = (String) ri.properties[0].value;
                  o.type = resourceObjectType;
                  o.id = _objRefService.getUid(ri.resourceObject);
               }

               // Resource objects are grouped by runtime type
               List<ResourceObject> objs = typesEntrySets.containsKey(o.type) ?
                     typesEntrySets.get(o.type) :
                     new ArrayList<ResourceObject>();
               // Matches with the same runtime type share one list; for example, five matches
               // across two types produce two QuickSearchResult entries.
               objs.add(o);
               typesEntrySets.put(o.type, objs);
            }
         }
      }

      // Groups come from a HashMap, so their order in the returned list is not defined.
      for (Map.Entry<String, List<ResourceObject>> entry : typesEntrySets
            .entrySet()) {
         // Type level data
         String type = entry.getKey();

         // Default values for label, labelPlural and icon
         final String EMPTY_STRING = "";
         String icon = EMPTY_STRING;
         String labelPlural = type;
         String label = type;

         // Try to retrieve object spec values
         ObjectTypeSpec objSpec = _objectTypesManager.getObjectTypeSpec(type);

         // Without a spec, as can happen for a formatter's runtime type, the type name serves as
         // both labels and the icon is empty. With a spec, its values are used even when null.
         if (objSpec != null) {
            labelPlural = objSpec.labelPlural;
            label = objSpec.label;
            icon = objSpec.icon;
         }

         // Populate result
         QuickSearchResult result = new QuickSearchResult();
         result.icon = icon;
         result.labelPlural = labelPlural;
         result.label = label;
         result.results = entry.getValue();
         results.add(result);
      }

      return results;
   }

   /**
    * Formats the results retrieved for the simple search case
    * 
    * @param resultSet
    * @return list of formatted search results
    */
   private List<SearchTypeData> formatSimpleSearchResults(ResultSet resultSet)
         throws Exception {
      List<SearchTypeData> simpleSearchResult = new ArrayList<SearchTypeData>();
      // A missing result set or item array gives an empty list rather than null.
      if (resultSet == null || resultSet.items == null) {
         return simpleSearchResult;
      }

      // get map of types and object UIDs
      Map<String, Set<String>> typeUIDs = new HashMap<String, Set<String>>();
      // Items without a resource object are ignored, and the set drops duplicate UIDs within a
      // type.
      for (ResultItem item : resultSet.items) {
         if (item.resourceObject != null) {
            String type = _objRefService
                  .getResourceObjectType(item.resourceObject);
            if (!typeUIDs.containsKey(type)) {
               typeUIDs.put(type, new HashSet<String>());
            }
            typeUIDs.get(type).add(_objRefService
                  .getUid(item.resourceObject, true));
         }
      }

      // build data for each type which has search results
      for (String type : typeUIDs.keySet()) {
         ObjectTypeSpec objSpec = _objectTypesManager.getObjectTypeSpec(type);
         // Types with no registered ObjectTypeSpec are left out of the result.
         if (objSpec == null)
            continue;

         String label = objSpec.labelPlural;
         String icon = objSpec.icon;
         String contentSpecId = objSpec.listViewId;
         // The spec's listViewId must resolve to an extension whose object is a ComponentSpec with
         // a contentSpec; otherwise the cast or the field access below throws.
         ExtensionInfo extInfo = _extensionService.getExtensionInfo(
               contentSpecId);
         ComponentSpec componentSpec = (ComponentSpec) _extensionService
               .getExtensionObject(extInfo, null, true);

         SearchTypeData data = new SearchTypeData();
         data.type = type;
         data.icon = icon;
         data.labelPlural = label;
         data.listUrl = componentSpec.contentSpec.url;
         data.listUid = componentSpec.getUid();
         // UIDs come from a HashSet, so their order is not defined.
         data.objectUids = typeUIDs.get(type).toArray(new String[0]);

         simpleSearchResult.add(data);
      }
      return simpleSearchResult;
   }

   /**
    * Parse the metadata and create the cache of object types / properties.
    * Properties are those defined as searchable.
    */
   private void loadSearchableProperties() {
      try {
         _writeLock.lock();
         // A new map replaces the reference under the write lock. If building it throws, the
         // previous cache stays in place.
         _searchableProperties = SearchUtil.getSearchableProperties(
               Arrays.asList(_metadataService.getTypeMetadata(null)),
               Arrays.asList(_metadataService.getPropertyMetadata(null)));
      } finally {
         _writeLock.unlock();
      }
   }
}
