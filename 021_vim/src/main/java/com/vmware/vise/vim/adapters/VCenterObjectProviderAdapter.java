/*
 * Finds the root Folders of the other servers that share a LinkedVcGroup with a given root Folder,
 * and returns them with the requested properties as data-query results. getData sends each
 * QuerySpec through processQuery. processQuery first checks that the query asks for the
 * "linkedVCenter" relation of a Folder, and returns an empty ResultSet with count zero if it does
 * not. It then looks up the group in the session's registry, leaves out the queried folder, and
 * pages early when no order is given. Next it fetches properties through the DataService and
 * groups them into one ResultItem per MoRef. When an order is given, it sorts and pages only at
 * the end.
 */
package com.vmware.vise.vim.adapters;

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
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Only Folder MoRefs are accepted later as the related object, which matches the type named here.
 */
@type("Folder")
public class VCenterObjectProviderAdapter implements DataProviderAdapter {
    private static final Log _logger
            = LogFactory.getLog(VCenterObjectProviderAdapter.class);
    private static final String FOLDER_TYPE = "Folder";
    /**
     * The relation name a RelationalConstraint must carry; any other relation gets an empty
     * result.
     */
    private static final String LINKED_VC_RELATIONSHIP
            = "linkedVCenter";
    /**
     * Marker for "no limit" in maxResultCount; pageItems also falls back to it when maxResultCount
     * is null.
     */
    private static final int ALL_RESULTS = -1;
    /**
     * Used for every property fetch; the constructor rejects null, so processQuery can call it
     * without checking.
     */
    private final DataService _dataService;

    public VCenterObjectProviderAdapter(DataService dataService) {
        ValidationUtil.paramsNotNull(dataService);
        this._dataService = dataService;
    }

    @Override
    public Response getData(RequestSpec request) {
        ValidationUtil.paramsNotNull(request);

        // One ResultSet is built per QuerySpec, at the same index, so callers can match results to
        // queries by position.
        QuerySpec[] querySpecs = request.querySpec;
        ResultSet[] resultSets = new ResultSet[querySpecs.length];
        for (int i = 0; i < querySpecs.length; i++) {
            resultSets[i] = processQuery(querySpecs[i],
                                         _dataService);
        }

        Response response = new Response();
        response.resultSet = resultSets;
        return response;
    }

    private static ResultSet processQuery(QuerySpec query,
            DataService dataService) {
        ResultSet resultSet = new ResultSet();
        resultSet.queryName = query.name;
        // Starts at zero so every early return below reports no matches.
        resultSet.totalMatchedObjectCount = 0;

        // A missing resourceSpec or a constraint of another kind is not an error here; it just
        // yields an empty result without logging.
        if (query.resourceSpec == null
                || !(query.resourceSpec.constraint
                        instanceof RelationalConstraint)) {
            return resultSet;
        }

        RelationalConstraint relConstraint
                = (RelationalConstraint) query.resourceSpec.constraint;
        if (!relConstraint.relation.equals(LINKED_VC_RELATIONSHIP)) {
            return resultSet;
        }

        if (!(relConstraint.constraintOnRelatedObject instanceof ObjectIdentityConstraint)) {
            _logger.warn("contraint on related object is not an identity constraint");
            return resultSet;
        }

        ObjectIdentityConstraint objIdentityConstraint
                = (ObjectIdentityConstraint) relConstraint.constraintOnRelatedObject;
        // The cast requires the identity target to be a ManagedObjectReference.
        ManagedObjectReference folderMoRef
                = (ManagedObjectReference) objIdentityConstraint.target;
        if (!folderMoRef.getType().equals(FOLDER_TYPE)) {
            return resultSet;
        }

        // Returns an empty array when the folder belongs to no group or is the only member, which
        // ends the query below with count zero.
        ManagedObjectReference[] linkedVcMorefs
                = getLinkedVcMoRefsForVc(folderMoRef);
        if (linkedVcMorefs.length == 0) {
            return resultSet;
        }
        // The total is taken before paging, so it counts all matches. For example, 5 linked roots
        // queried with offset 2 and maxResultCount 2 report 5 here but return 2 items.
        resultSet.totalMatchedObjectCount = linkedVcMorefs.length;
        linkedVcMorefs = pageResults(query.resultSpec,
                                     linkedVcMorefs);

        PropertyValue[] allPropValues;
        String[] props = getProperties(query.resourceSpec.propertySpecs);
        // Any failure while fetching or grouping is stored in resultSet.error, and items stays
        // null, so the sort and paging steps below are skipped.
        try {
            allPropValues = QueryUtil.getProperties(dataService,
                                                    linkedVcMorefs,
                                                    props);
            HashMap<ManagedObjectReference, ArrayList<PropertyValue>> moRefAndPropValues
                    = buildMoRefPropertyValueMap(allPropValues);
            ResultItem[] items = buildResultItems(moRefAndPropValues);
            resultSet.items = items;

        } catch (Exception e) {
            resultSet.error = e;
        }

        // Sorting needs the full list, which is why pageResults skips paging whenever an order is
        // present.
        if (resultSet.items != null
                && query.resultSpec != null
                && query.resultSpec.order != null
                && !ArrayUtil.isNullOrEmpty(query.resultSpec.order.orderingProperties)) {
            Arrays.sort(resultSet.items, new ResultItemComparator(query.resultSpec.order));
        }
        // This second paging step runs whenever an order is present, even with no ordering
        // properties, because pageResults left the array unpaged in that case.
        if (resultSet.items != null
                && query.resultSpec != null
                && query.resultSpec.order != null) {
            resultSet.items = pageItems(query.resultSpec, resultSet.items);
        }

        return resultSet;
    }

    /**
     * @param folderMoRef    MoRef of a ServiceInstance.rootFolder
     * @return the MoRefs of ServiceInstance.rootFolder of all linked VCs
     */
    private static ManagedObjectReference[] getLinkedVcMoRefsForVc(
            ManagedObjectReference folderMoRef) {

        ArrayList<ManagedObjectReference> linkedVcs
                = new ArrayList<ManagedObjectReference>();

        LinkedVcGroup linkedVcGrp = getLinkedVcGroupOfVc(folderMoRef);
        if (linkedVcGrp == null) {
            return new ManagedObjectReference[0];
        }
        // Each root Folder in the group is kept except the queried one. For a group with roots A,
        // B and C, querying A gives [B, C].
        for(VcService vcService : linkedVcGrp.getVcServices()) {
            ManagedObjectReference vcRootFlder =
                    vcService.getServiceInstanceContent().getRootFolder();
            if (!vcRootFlder.equals(folderMoRef)) {
                linkedVcs.add(vcRootFlder);
            }
        }

        return linkedVcs.toArray(new ManagedObjectReference[linkedVcs.size()]);
    }

    private static LinkedVcGroup getLinkedVcGroupOfVc(
            ManagedObjectReference serviceInstanceContentRootFolderMoRef) {

        LinkedVcGroup linkedVcGrp = null;
        // Registry groups are scanned in array order, and the first group holding the folder wins.
        LinkedVcGroup[] linkedVcGrps =
                VimSessionUtil.getLinkedVcGroupRegistry().getLinkedVcGroups();
        // The outer loop condition stops the scan once a group is found; the inner break only
        // leaves the current group.
        for (int i = 0;
                linkedVcGrp == null && i < linkedVcGrps.length;
                i++) {

            LinkedVcGroup group = linkedVcGrps[i];
            for (VcService vcService : group.getVcServices()) {
                ManagedObjectReference vcRootFldr =
                        vcService.getServiceInstanceContent().getRootFolder();
                if (vcRootFldr.equals(serviceInstanceContentRootFolderMoRef)) {
                    linkedVcGrp = group;
                    break;
                }
            }
        }

        return linkedVcGrp;
    }

    private static ManagedObjectReference[] pageResults(
            ResultSpec resultSpec,
            ManagedObjectReference[] moRefs) {

        // A null resultSpec means no paging, so every MoRef is kept.
        if (resultSpec == null) {
            return moRefs;
        }

        // Skips the copy when the whole array would be returned anyway.
        if (hasNoOffset(resultSpec.offset)
                && requiresAllResults(resultSpec.maxResultCount)) {
            return moRefs;
        }

        if (resultSpec.order != null) {
            // can not page
            // we need to order all, then take care of paging
            return moRefs;
        }

        return pageItems(resultSpec, moRefs);
    }

    /**
     * Returns the slice [offset, offset + maxResultCount) clipped to the array, also when an order
     * is given (for items already sorted).
     */
    private static <T> T[] pageItems(ResultSpec resultSpec, T[] items) {
        int pageOffset = resultSpec.offset != null
                ? resultSpec.offset.intValue() : 0;
        // A negative offset or one past the end returns all items unpaged, not an empty page. An
        // offset equal to the length gives an empty slice.
        if (pageOffset < 0 || pageOffset > items.length) {
            // outside of range
            return items;
        }

        int totalResultsNeeded = resultSpec.maxResultCount != null
                ? resultSpec.maxResultCount.intValue() : ALL_RESULTS;
        // Example: offset 2 and maxResultCount 3 over 10 items give end 5, so the slice is [2, 5).
        // With maxResultCount -1, the end becomes offset - 1, which is below the offset, so it is
        // clipped to the array length. An int overflow from offset plus count turns negative and
        // is clipped the same way.
        int pageSize = pageOffset + totalResultsNeeded;
        if (pageSize < 0
                || pageSize > items.length
                || pageSize < pageOffset) {
            pageSize = items.length;
        }

        return Arrays.copyOfRange(items, pageOffset, pageSize);
    }

    private static String[] getProperties(PropertySpec[] propSpecs) {
        ArrayList<String> props = new ArrayList<String>();
        // Property names from all specs are joined into one flat list in order, and duplicates are
        // kept.
        for (PropertySpec propSpec : propSpecs) {
            for (String prop : propSpec.propertyNames) {
                props.add(prop);
            }
        }
        return props.toArray(new String[props.size()]);
    }

    private static HashMap<ManagedObjectReference, ArrayList<PropertyValue>>
    buildMoRefPropertyValueMap(PropertyValue[] allPropValues) {

        HashMap<ManagedObjectReference, ArrayList<PropertyValue>> map =
                new HashMap<ManagedObjectReference, ArrayList<PropertyValue>>();
        // Values for the same MoRef are added to one list in the order they arrive.
        for (PropertyValue pv : allPropValues) {
            ManagedObjectReference moRef
                    = (ManagedObjectReference) pv.resourceObject;

            if (!map.containsKey(moRef)) {
                ArrayList<PropertyValue> propValues
                        = new ArrayList<PropertyValue>();
                map.put(moRef, propValues);
            }

            ArrayList<PropertyValue> listPropValues = map.get(moRef);
            listPropValues.add(pv);
        }
        return map;
    }

    private static ResultItem[] buildResultItems(
            HashMap<ManagedObjectReference, ArrayList<PropertyValue>> moRefAndPropValues) {

        ArrayList<ResultItem> resultItems = new ArrayList<ResultItem>();
        // HashMap key order is not defined, so items have no set order unless they are sorted
        // later. MoRefs that got no property values produce no item.
        for (ManagedObjectReference moRef: moRefAndPropValues.keySet()) {
            ArrayList<PropertyValue> propValues
                    = moRefAndPropValues.get(moRef);
            ResultItem item = new ResultItem();
            item.resourceObject = moRef;
            item.properties = propValues.toArray(new PropertyValue[propValues.size()]);
            resultItems.add(item);
        }
        return resultItems.toArray(new ResultItem[resultItems.size()]);
    }

    /**
     * pageResults uses this with requiresAllResults to find requests that need no slicing at all.
     */
    private static boolean hasNoOffset(Integer offset) {
        // Better be explicit: offset null or zero means no offset
        return offset == null || offset.intValue() == 0;
    }

    private static boolean requiresAllResults(Integer maxResultCount) {
        // Better be explicit: maxResultCount null or -1 means all
        return maxResultCount == null
                || maxResultCount.intValue() == ALL_RESULTS;
    }
}
