/*
 * Answers data queries for the linkedVCenter relation: given the root folder of one VC, it returns
 * the root folders of the other VCs in the same linked group, with the requested properties.
 * getData runs processQuery for each query spec. processQuery checks the constraint shape, finds
 * the group through the session's registry, pages the MoRefs, and fetches properties through the
 * DataService. It then groups them into one ResultItem per MoRef, and sorts and pages the items
 * when an order is requested. Any unmet condition yields an empty result set with a zero count.
 */
package com.vmware.vise.vim.data.adapters.linkedvc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.ResultItemComparator;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The same Folder type string is also required of the identity-constraint target in processQuery.
 */
@type(VCenterObjectProviderAdapter.FOLDER_TYPE)
public class VCenterObjectProviderAdapter implements DataProviderAdapter {

   private static final Log _logger = LogFactory.getLog(VCenterObjectProviderAdapter.class);

   static final String FOLDER_TYPE = "Folder";
   private static final String LINKED_VC_RELATIONSHIP = "linkedVCenter";
   /**
    * Sentinel for maxResultCount meaning no limit; pageResults also uses it as the default when
    * maxResultCount is null.
    */
   private static final int ALL_RESULTS = -1;

   private DataService _dataService;

   public VCenterObjectProviderAdapter(DataService dataService) {
      _dataService = dataService;
   }

   @Override
   public Response getData(RequestSpec request) {
      ValidationUtil.paramsNotNull(request);

      QuerySpec[] querySpecs = request.querySpec;

      // Result sets keep the order of the query specs, one per spec.
      ResultSet[] resultSets = new ResultSet[querySpecs.length];

      for (int i = 0; i < querySpecs.length; i++) {
         resultSets[i] = processQuery(querySpecs[i]);
      }

      Response response = new Response();
      response.resultSet = resultSets;

      return response;
   }

   private ResultSet processQuery(QuerySpec querySpec) {
      ResultSet resultSet = new ResultSet();
      resultSet.queryName = querySpec.name;
      // Every early return below leaves items null and this count at zero.
      resultSet.totalMatchedObjectCount = 0;

      if (querySpec.resourceSpec == null
            || !(querySpec.resourceSpec.constraint instanceof RelationalConstraint)) {
         return resultSet;
      }

      RelationalConstraint relConstraint =
            (RelationalConstraint) querySpec.resourceSpec.constraint;

      // accept only "linkedVCenter" relation
      if (!relConstraint.relation.equals(LINKED_VC_RELATIONSHIP)) {
         return resultSet;
      }

      // The constraint on the related objects should be identity constraint on a folder type
      if (!(relConstraint.constraintOnRelatedObject instanceof ObjectIdentityConstraint)) {
         _logger.warn("contraint on related object is not an identity constraint");
         return resultSet;
      }

      ObjectIdentityConstraint identityConstraint =
            (ObjectIdentityConstraint) relConstraint.constraintOnRelatedObject;

      // The target must be a ManagedObjectReference; any other class fails this cast with
      // ClassCastException.
      ManagedObjectReference vcMoRef = (ManagedObjectReference) identityConstraint.target;

      // Only a Folder target is accepted; this MoRef is then compared against each group member's
      // root folder.
      if (!vcMoRef.getType().equals(FOLDER_TYPE)) {
         return resultSet;
      }

      // Get the MoRefs of all the other vcs in the LinkedVcGroup.
      ManagedObjectReference[] linkedVcMoRefs = getLinkedVcMoRefsForVc(vcMoRef);

      if (linkedVcMoRefs.length == 0) {
         return resultSet;
      }

      // The count is taken before paging, so it reports all linked VCs, not just the returned
      // page.
      resultSet.totalMatchedObjectCount = linkedVcMoRefs.length;

      // Without an order this pages the MoRefs before properties are fetched, so only the page is
      // queried; with an order, properties for all of them are fetched.
      linkedVcMoRefs = pageResults(querySpec.resultSpec, linkedVcMoRefs, false);

      String[] properties = getProperties(querySpec.resourceSpec.propertySpecs);

      try {
         PropertyValue[] propertyValues = QueryUtil.getProperties(_dataService, linkedVcMoRefs,
                 properties);

         HashMap<ManagedObjectReference, ArrayList<PropertyValue>> propertyArrayByMoRef =
                 buildMoRefPropertyValueMap(propertyValues);

         resultSet.items = buildResultItems(propertyArrayByMoRef);

      } catch (Exception e) {
         // On failure items stay null, so the sorting and paging below are skipped and only the
         // error is returned.
         resultSet.error = e;
      }
      // When an order is given, pageResults returns every item, so the full set is sorted here
      // and paged afterwards.
      if (resultSet.items != null && querySpec.resultSpec != null && querySpec.resultSpec.order != null
            && !ArrayUtil.isNullOrEmpty(querySpec.resultSpec.order.orderingProperties)) {
         Arrays.sort(resultSet.items, new ResultItemComparator(querySpec.resultSpec.order));
      }
      // An order with no ordering properties skips the sort but still pages here, over items in
      // the unspecified order of the grouping HashMap.
      if (resultSet.items != null && querySpec.resultSpec != null && querySpec.resultSpec.order != null) {
         resultSet.items = pageResults(querySpec.resultSpec, resultSet.items, true);
      }

      return resultSet;
   }

   /**
    * Get the MoRef of all the other vcs in the group, other than the one specified by vc
    * @param vc - the vc whose group needs to be identified
    * @return - list of MoRef of the other vcs in the group
    */
   private ManagedObjectReference[] getLinkedVcMoRefsForVc(ManagedObjectReference vc) {

      ArrayList<ManagedObjectReference> moRefs = new ArrayList<>();

      LinkedVcGroup theGroup = getLinkedVcGroupOfVc(vc);

      if (theGroup == null) {
         return new ManagedObjectReference[0];
      }

      Collection<VcService> vcServices = theGroup.getVcServices();
      // The group is matched by root folder, so the VC itself is dropped by equality and every
      // other member's root folder is kept.
      for (VcService vs : vcServices) {
         ManagedObjectReference moRef =
               vs.getServiceInstanceContent().getRootFolder();

         if (!moRef.equals(vc)) {
            moRefs.add(moRef);
         }
      }

      return moRefs.toArray(new ManagedObjectReference[moRefs.size()]);
   }

   /**
    * Gets the LinkedVcGroup of the specified vc
    * @param vc - the vc whose group needs to be identified
    * @return The linkedVcGroup which contains the specified vc
    */
   private LinkedVcGroup getLinkedVcGroupOfVc(ManagedObjectReference vc) {
      LinkedVcGroupRegistry vcreg =
            VimSessionUtil.getLinkedVcGroupRegistry();
      LinkedVcGroup[] vcgroups = vcreg.getLinkedVcGroups();

      LinkedVcGroup theGroup = null;
      // The theGroup == null test stops the outer loop after the first group that holds the VC;
      // null is returned when no group does.
      for (int i = 0; theGroup == null && i < vcgroups.length; i++) {
         LinkedVcGroup group = vcgroups[i];

         Collection<VcService> vcServices = group.getVcServices();
         for (VcService vs : vcServices) {
            if (vs.getServiceInstanceContent().getRootFolder().equals(vc)) {
               theGroup = group;
               break;
            }
         }
      }
      return theGroup;
   }

   private <T> T[] pageResults(ResultSpec resultSpec, T[] items, boolean sorted) {
      if (resultSpec == null) {
         return items;
      }

      // hasNoOffset is true for a null or zero offset, so with no limit as well the array is
      // returned uncopied.
      if (hasNoOffset(resultSpec.offset)
            && requiresAllResults(resultSpec.maxResultCount)) {
         return items;
      }

      // With an order, paging waits until the items are sorted.
      if (resultSpec.order != null && !sorted) {
         return items;
      }

      int beginIndex = resultSpec.offset != null ? resultSpec.offset : 0;

      // A negative offset, or one past the end, returns the items unpaged; an offset equal to the
      // length yields an empty array.
      if (beginIndex < 0 || beginIndex > items.length) {
         return items;
      }

      int maxResultCount = resultSpec.maxResultCount != null ?
              resultSpec.maxResultCount : ALL_RESULTS;
      int endIndex = beginIndex + maxResultCount;

      // Clamps the end: offset 8 with maxResultCount 5 over ten items gives 13, cut to 10. A null
      // count becomes -1, so the end falls below beginIndex and the page runs to the end. A sum
      // that overflows int turns negative and is clamped too.
      if (endIndex < 0 || endIndex > items.length || endIndex < beginIndex) {
         endIndex = items.length;
      }

      // Example: offset 2 and maxResultCount 3 over ten items copies indices 2 to 4.
      return Arrays.copyOfRange(items, beginIndex, endIndex);
   }


   private String[] getProperties(PropertySpec[] propertySet) {
      ArrayList<String> properties = new ArrayList<String>();

      // Property names from all specs are flattened into one array in order; duplicates are kept.
      for (PropertySpec propertySpec : propertySet) {
         for (String property : propertySpec.propertyNames) {
            properties.add(property);
         }
      }

      return properties.toArray(new String[properties.size()]);
   }

   private HashMap<ManagedObjectReference, ArrayList<PropertyValue>> buildMoRefPropertyValueMap(
         PropertyValue[] propertyValueArray){
      HashMap<ManagedObjectReference, ArrayList<PropertyValue>> propValArrByMoRef =
            new HashMap<ManagedObjectReference, ArrayList<PropertyValue>>();

      // Values are grouped by their resourceObject, cast to a MoRef; a MoRef with no returned
      // values gets no entry and so no result item.
      for (PropertyValue propertyValue : propertyValueArray) {
         ManagedObjectReference moRef = (ManagedObjectReference) propertyValue.resourceObject;

         if (!propValArrByMoRef.containsKey(moRef)) {
            propValArrByMoRef.put(moRef, new ArrayList<PropertyValue>());
         }

         propValArrByMoRef.get(moRef).add(propertyValue);
      }

      return propValArrByMoRef;
   }

   private ResultItem[] buildResultItems(
         HashMap<ManagedObjectReference, ArrayList<PropertyValue>> propertyValuesByMoRef) {
      ArrayList<ResultItem> resultItems = new ArrayList<ResultItem>();

      // HashMap iteration order is unspecified, so items come out in no fixed order unless sorted
      // afterwards.
      for (ManagedObjectReference moRef : propertyValuesByMoRef.keySet()) {

         ArrayList<PropertyValue> values = propertyValuesByMoRef.get(moRef);

         ResultItem resultItem = new ResultItem();
         resultItem.resourceObject = moRef;
         resultItem.properties = values.toArray(new PropertyValue[values.size()]);

         resultItems.add(resultItem);
      }

      return resultItems.toArray(new ResultItem[resultItems.size()]);
   }

   /**
    * Null and zero both mean start at the first item.
    */
   private boolean hasNoOffset(Integer offset) {
      return offset == null || offset == 0;
   }

   /**
    * Null and -1 both mean no upper limit on the page size.
    */
   private boolean requiresAllResults(Integer maxResultCount) {
      return maxResultCount == null || maxResultCount == ALL_RESULTS;
   }
}
