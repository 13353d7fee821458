/*
 * Serves tree-view requests by turning declared tree and node definitions into data queries and
 * their results into display nodes. getRoot and getChildren look up a Tree by id, ask each
 * relevant TreeNodeSpec for a QuerySpec bound to a parent reference, and send every spec in one
 * DataService request. formatResult then flattens the returned result sets into TreeNodeItems.
 * getPath picks a starting root on the same server as the target object and hands the search to
 * TreePathHelper. getPropertiesByObjectIds groups ids by resource type and runs one QueryService
 * query per type.
 */
package com.vmware.vise.mvc.tree;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.mvc.util.CommonUtils;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.i18n.I18nManager;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The implementation of the TreeManager.
 */
public class TreeManagerImpl implements TreeManager {
   private static final Log _logger = LogFactory
         .getLog(TreeManagerImpl.class);

   private static final List<String> OBJECT_PROPERTIES = new ArrayList<String>() {{
      add(TreeManager.PROPERTY_NAME);
      add(TreeManager.PROPERTY_LABEL_IDS);
      add(TreeManager.PROPERTY_PRIMARY_ICON_ID);
      add("@modelKey");
   }};

   private final ObjectReferenceService _objRefService;
   private final DataService _dataService;
   private final I18nManager _i18nManager;
   private final TreeList _treeList;
   private final TreeNodeList _treeNodeList;
   private final TreePathHelper _treePathHelper;
   private final QueryService _queryService;

   /**
    * The QueryService is obtained once from the factory here and reused by every later property
    * lookup.
    */
   @Autowired
   public TreeManagerImpl(ObjectReferenceService objRefService,
                          DataService dataService,
                          I18nManager i18nManager,
                          TreeList treeList,
                          TreeNodeList treeNodeList,
                          TreePathHelper treePathHelper,
                          QueryServiceFactory queryServiceFactory) {
      // check the non-null of all parameters
      ValidationUtil.paramsNotNull(new Object[]{objRefService, dataService,
            i18nManager, treeList, treeNodeList, treePathHelper});

      _objRefService = objRefService;
      _dataService = dataService;
      _i18nManager = i18nManager;
      _treeList = treeList;
      _treeNodeList = treeNodeList;
      _treePathHelper = treePathHelper;
      _queryService = queryServiceFactory.getQueryService();
   }

   @Override
   public List<TreeNodeItem> getRoot(String treeId, String objectId) {
      Tree tree = _treeList.getTree(treeId);
      if (tree == null) {
         throw new IllegalStateException("No such tree declared: " + treeId);
      }
      TreeNodeSpec treeNodeSpec = _treeNodeList.getTreeNodeSpec(tree.getRoot());
      if (treeNodeSpec == null) {
         throw new IllegalStateException("No such treeNodeSpec declared");
      }
      Object objRef = null;
      if (!StringUtil.isNullOrEmpty(objectId)) {
         objRef = _objRefService.getReference(objectId, true);
         if (objRef == null) {
            _logger.warn(String.format("No root reference found: "
                    + "[treeId=%s, objectId=%s]", treeId, objectId));
         }
      }
      Response response = retrieveDataFromDs(new QuerySpec[]{
            treeNodeSpec.getQuerySpec(objRef)});
      return formatResult(tree, response);
   }

   @Override
   public List<TreeNodeItem> getChildren(String treeId, String nodeId, String parentId) {
      Tree tree = _treeList.getTree(treeId);
      if (tree == null) {
         throw new IllegalStateException("No such tree declared");
      }
      String[] children = tree.getChildren(nodeId);
      // Node types with no declared children return an empty list without querying the data
      // service.
      if (children == null) {
         _logger.info(String.format("No childer for tree:[%s] and nodeType:[%s]", treeId, nodeId));
         return new ArrayList<>();
      }
      List<QuerySpec> querySpecs = new ArrayList<QuerySpec>();
      Object parentRef = _objRefService.getReference(parentId, true);
      // An unresolved parent only causes a warning; the child queries are still built with a null
      // reference.
      if (parentRef == null) {
         _logger.warn(String.format("Possibly unexpected null MOR of the parent: "
               + "[treeId=%s, nodeId=%s, parentRef=%s]", treeId, nodeId, parentId));
      }
      for (String child : children) {
         TreeNodeSpec treeNodeSpec = _treeNodeList.getTreeNodeSpec(child);
         if (treeNodeSpec == null) {
            throw new IllegalStateException("No such treeNodeSpec declared");
         }
         QuerySpec querySpec = treeNodeSpec.getQuerySpec(parentRef);
         querySpecs.add(querySpec);
      }
      Response response = retrieveDataFromDs(querySpecs
            .toArray(new QuerySpec[querySpecs.size()]));
      return formatResult(tree, response);
   }

   /**
    * treeId and objectId are required. A null startObjectId means the search starts from one of
    * the tree's roots rather than from a given object.
    */
   public TreePath getPath(String treeId, String startObjectId, String objectId, String options) {
      ValidationUtil.paramsNotNull(new Object[]{treeId, objectId});
      Object endNode = _objRefService.getReference(objectId, true);
      Object startNode = null;

      if (startObjectId == null) {
         // get the root of the tree to which the treePathhelper will start
         // the search from
         List<TreeNodeItem> rootNodes = getRoot(treeId, null);
         // Only a root whose server guid equals the target's guid is used as the start. If the
         // target has no guid, no root can match, and the empty path below is returned.
         String serverGuid = _objRefService.getServerGuid(endNode);

         // start from the root node that belongs to the same server as the object
         for (TreeNodeItem rootNode : rootNodes) {
            Object rootObject = _objRefService.getReference(rootNode.objRef, true);
            if (serverGuid != null && serverGuid.equals(_objRefService.getServerGuid(rootObject))) {
               startNode = rootObject;
               break;
            }
         }
         if (startNode == null) {
            _logger.info(String.format("No root items for tree:[%s]", treeId));
            // The empty result still carries the caller's options and an empty, non-null paths
            // list.
            TreePath treePath = new TreePath();
            treePath.options = options;
            treePath.paths = new ArrayList<>();
            return treePath;
         }
      } else {
         // An explicit start object is not compared against the target's server.
         startNode = _objRefService.getReference(startObjectId, true);
      }

      return _treePathHelper.findPaths(treeId, startNode, endNode, options);
   }

   public Map<String, Map<String, Object>> getPropertiesByObjectIds(List<String> ids) {
      Map<String, Map<String, Object>> result = new HashMap<>();

      // Null or empty input returns an empty map without any query.
      if (ArrayUtil.isNullOrEmpty(ids)) {
         return result;
      }

      // Group the object references by type
      Map<String, List<Object>> objRefsForType = new HashMap<>(ids.size());
      // Ids that do not resolve to a reference, or whose reference has no resource type, are
      // skipped without any log entry.
      for (String id : ids) {
         Object objRef = _objRefService.getReference(id, true);
         if (objRef == null) {
            continue;
         }

         String objectType = _objRefService.getResourceObjectType(objRef);
         if (objectType == null) {
            continue;
         }

         // Groups references by type so that each type needs one query. For example, ids resolving
         // to types T, U and T give {T: [r1, r3], U: [r2]} and two queries.
         if(!objRefsForType.containsKey(objectType)) {
            objRefsForType.put(objectType, new ArrayList<Object>());
         }
         List<Object> objRefsOfType = objRefsForType.get(objectType);
         objRefsOfType.add(objRef);
      }

      // Query the properties of all objects of one type in a single call
      for (String key : objRefsForType.keySet()) {
         // Selects the fixed property list for the type, restricted to rows whose @modelKey is
         // among the grouped references.
         List<ResourceItem> resultItems = _queryService
               .select(OBJECT_PROPERTIES)
               .from(key)
               .where(new PropertyPredicate(
                     "@modelKey",
                     PropertyPredicate.ComparisonOperator.IN, objRefsForType.get(key)))
               .fetch().getItems();

         for (ResourceItem resItem : resultItems) {
            Object objRef = resItem.getKey();
            if (objRef == null) {
               continue;
            }
            // Results are keyed by uid, so two input ids that resolve to the same object yield one
            // entry.
            String objectId = _objRefService.getUid(objRef, true);
            if (objectId == null) {
               // objects without a uid are skipped
               continue;
            }
            HashMap<String, Object> propMap = new HashMap<>();
            // Every returned map has the same three property keys; a value is whatever the result
            // item returns for that name.
            for (String propName : OBJECT_PROPERTIES) {
               if(!propName.equals("@modelKey")) {
                  propMap.put(propName, resItem.get(propName));
               }
            }
            result.put(objectId, propMap);
         }
      }
      return result;
   }

   public List<String> getSupportedTypes(String treeId) {
      return _treeList.getSupportedTypes(treeId);
   }

   /**
    * All specs go into a single RequestSpec, so one DataService call answers every node type being
    * queried.
    */
   private Response retrieveDataFromDs(QuerySpec[] querySpec) {
      RequestSpec spec = new RequestSpec();
      spec.querySpec = querySpec;
      return _dataService.getData(spec);
   }

   /**
    * A null response or null result-set array produces an empty list. The resource map for the
    * current locale is fetched once and shared by all result sets.
    */
   private List<TreeNodeItem> formatResult(Tree tree, Response response) {
      List<TreeNodeItem> nodeItems = new ArrayList<TreeNodeItem>();

      if (response == null) {
         return nodeItems;
      }
      ResultSet[] resultSetArray = response.resultSet;
      if (resultSetArray == null) {
         return nodeItems;
      }
      Locale locale = ResourceUtil.getLocale();
      Map<String, Map<String, String>> resourceMap = _i18nManager.getResourceMap(locale);
      for (ResultSet resultSet : resultSetArray) {
         List<TreeNodeItem> nodeList = formatResult(tree, resultSet, resourceMap);
         nodeItems.addAll(nodeList);
      }
      return nodeItems;
   }

   private List<TreeNodeItem> formatResult(Tree tree, ResultSet resultSet, Map<String, Map<String,
         String>> resourceMap) {

      List<TreeNodeItem> nodeItems = new ArrayList<TreeNodeItem>();
      // A result-set error is only logged; any items that came back with it are still converted.
      if (resultSet.error != null) {
         _logger.error(String.format("Error when getting data from dataservice [treeId=%s]: %s",
               tree.getId(), resultSet.error.getMessage()), resultSet.error.getCause());
      }
      ResultItem[] resultItemArray = resultSet.items;
      if (resultItemArray == null || resultItemArray.length == 0) {
         return nodeItems;
      }
      ((ArrayList<TreeNodeItem>) nodeItems).ensureCapacity(resultItemArray.length);
      for (ResultItem resultItem : resultItemArray) {
         TreeNodeItem nodeItem = new TreeNodeItem();
         // Getting the object reference
         Object objRef = resultItem.resourceObject;
         // A missing uid is logged, but the node is still added, with a null objRef.
         String uId = _objRefService.getUid(objRef, true);
         if (uId == null) {
            _logger.warn(String.format("Possibly unexpected null uid: "
                  + "[treeId=%s, nodeId=%s]", tree.getId(), resultSet.queryName));
         }
         nodeItem.objRef = uId;

         // Each node records which query produced it, so a later getChildren call can pass it back
         // as nodeId.
         nodeItem.nodeTypeId = resultSet.queryName;

         // hasChildren reflects whether the tree declares children for this node type, not whether
         // the object actually has any. Expanding such a node can therefore return an empty list.
         if (tree.hasChildren(resultSet.queryName)) {
            nodeItem.hasChildren = true;
         }
         String label = null;
         PropertyValue[] properties = resultItem.properties;

         // Property names match case-insensitively. Entries with an empty name or a null value are
         // skipped, and a repeated name overwrites the earlier value.
         for (PropertyValue property : properties) {
            String propertyName = property.propertyName;
            if (StringUtil.isNullOrEmpty(propertyName)) {
               _logger.error(String.format("Found a null or empty propertyName for: "
                     + "[treeId=%s, nodeId=%s,  uid=%s]", tree.getId(), resultSet.queryName, uId));
               continue;
            }

            if (property.value == null) {
               continue;
            }
            String propertyValueString = property.value.toString();
            if (propertyName.equalsIgnoreCase(PROPERTY_NAME)) {
               nodeItem.text = propertyValueString;
            } else if (propertyName.equalsIgnoreCase(PROPERTY_PRIMARY_ICON_ID)) {
               nodeItem.spriteCssClass = propertyValueString;
            } else if (propertyName.equalsIgnoreCase(PROPERTY_LABEL_IDS)) {
               label = CommonUtils.getTaggingLabel(property.value.toString(), resourceMap, null, null);
            }
         }

         // The tagging label is appended after the name instead of replacing it. If labelIds
         // occurs more than once, only the last one is used.
         if (label != null) {
            nodeItem.text = nodeItem.text + label;
         }
         nodeItems.add(nodeItem);
      }
      return nodeItems;
   }
}
