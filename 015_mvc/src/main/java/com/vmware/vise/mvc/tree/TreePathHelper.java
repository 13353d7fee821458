package com.vmware.vise.mvc.tree;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.navigator.NavigatorService;
import com.vmware.vsphere.client.navigator.ObjectChainElement;
import com.vmware.vsphere.client.navigator.PathQueryResultSet;
import com.vmware.vsphere.client.navigator.PathQuerySpec;
import com.vmware.vsphere.client.navigator.QuerySpecChainElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Responsible for building paths from one referenced object to its roots in the trees.
 */
public class TreePathHelper {
   private static final Log _logger = LogFactory.getLog(TreePathHelper.class);

   private static final String PATH_IN_ALL_TREES = "pathToTheRoot";
   private static final String PATH_IN_PHYSICAL_TREE = "physicalPathToRoot";
   private static final String PATH_IN_VIRTUAL_TREE = "pathToTheRootInVirtualTree";
   private static final String PATH_IN_STORAGE_TREE = "pathToTheRootInStorageTree";
   /**
    * Same property name as PATH_IN_ALL_TREES, so the networking tree and datacenters read the same
    * path.
    */
   private static final String PATH_IN_NETWORK_TREE = "pathToTheRoot";
   /**
    * Token handed to each node spec's getQuerySpec when building navigator chains, so specs are
    * expressed against the start object.
    */
   private static final String SPEC_SUPPORTED_TOKEN = "{objectRef}";

   private final ObjectReferenceService _objRefService;
   private final NavigatorService _navigatorService;
   private final TreeList _treeList;
   private final TreeNodeList _treeNodeList;
   private final QueryService _queryService;
   /**
    * Inverse trees cached per tree id and never evicted. Two concurrent misses may each build one;
    * the later put replaces the earlier.
    */
   private final Map<String, InverseTree> _inverseTreeMap = new ConcurrentHashMap<String, InverseTree>();

   @Autowired
   public TreePathHelper(ObjectReferenceService objRefService,
         NavigatorService navigatorService, TreeList treeList,
         TreeNodeList treeNodeList,
         QueryServiceFactory queryServiceFactory) {
      ValidationUtil.paramsNotNull(
            objRefService, navigatorService, treeList, treeNodeList);

      _objRefService = objRefService;
      _navigatorService = navigatorService;
      _treeList = treeList;
      _treeNodeList = treeNodeList;
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Returns the paths from start up through the tree, tagged with opt. Query-service lookups
    * return exactly one path, possibly empty, and do not use destination. Navigator lookups may
    * return several, each filtered by destination.
    */
   public TreePath findPaths(String treeId, Object destination, Object start,
         String opt) {
      ValidationUtil.paramsNotNull(treeId, destination, start);

      // Folders and distributed switches, and any start that is not a ManagedObjectReference,
      // always go through the NavigatorService.
      boolean isValidStart =
         (start instanceof ManagedObjectReference)
         && !(ManagedObjectUtil.isOfType((ManagedObjectReference) start, Folder.class))
         && !(ManagedObjectUtil.isOfType((ManagedObjectReference) start, VmwareDistributedVirtualSwitch.class));

      List<List<String>> paths;
      if (isValidStart
            && _treeList.isNavigationalTree(treeId)
            && VcServiceUtil.is65VcOrLaterByServerGuid((((ManagedObjectReference) start).getServerGuid()))) {
         // If 6.5+, the path to the root is queried through the query service.
         List<String> path = getPathToTheRoot( (ManagedObjectReference) start, treeId);
         paths = new ArrayList<List<String>>();
         paths.add(path);
      } else {
         //  Otherwise, the paths are computed through the NavigatorService.
         InverseTree inverseTree = getInverseTree(treeId);
         PathQuerySpec[] pathQuerySpecs = buildPathQuerySpecs(inverseTree, start);
         PathQueryResultSet[] resultSets = _navigatorService.queryObjectPath(pathQuerySpecs);
         paths = extractPaths(resultSets, inverseTree, destination, start);
      }

      TreePath treePath = new TreePath();
      treePath.options = opt;
      treePath.paths = paths;

      return treePath;
   }

   /* Return the path of uids to root for the given startObjectRef
    */
   private List<String> getPathToTheRoot(ManagedObjectReference startObjectRef, String treeId) {

      // Datacenters keep the common property for every tree id, so an unknown tree id throws only
      // for other types.
      String pathToTheRoot = PATH_IN_ALL_TREES;

      // A datacenter uses the path common to all trees
      if (!ManagedObjectUtil.isOfType(startObjectRef, Datacenter.class)) {
         switch (treeId) {
            case "vsphere.core.physicalInventorySpec":
               pathToTheRoot = PATH_IN_PHYSICAL_TREE;
               break;
            case "vsphere.core.virtualInventorySpec":
               pathToTheRoot = PATH_IN_VIRTUAL_TREE;
               break;
            case "vsphere.core.storageInventorySpec":
               pathToTheRoot = PATH_IN_STORAGE_TREE;
               break;
            case "vsphere.core.networkingInventorySpec":
               pathToTheRoot = PATH_IN_NETWORK_TREE;
               break;
            default:
               throw new IllegalArgumentException("Invalid tree Id");
         }
      }

      // Reads one property from the start object's own type, matched by its model key.
      ResultSet rs = _queryService.select(pathToTheRoot)
            .from(startObjectRef.getType())
            .where("@modelKey",
                   PropertyPredicate.ComparisonOperator.EQUAL,
                   startObjectRef)
            .fetch();

      List<String> uidList = new ArrayList<String>();
      // Zero or several matching rows both give an empty path rather than an error.
      if (rs.getItems().size() != 1) {
         return new ArrayList<String>();
      }
      // The first column of the single row holds the path as an array.
      Object[] pathToRoot = (Object[]) rs.getItems().get(0).get(0);

      if (pathToRoot == null) {
         return new ArrayList<String>();
      }

      // from the root to the childRef
      for (int i = pathToRoot.length - 1; i >= 0; i--) {
         uidList.add(_objRefService.getUid(pathToRoot[i], true));
      }
      return uidList;
   }

   private InverseTree getInverseTree(String treeId) {
      InverseTree inverseTree = _inverseTreeMap.get(treeId);
      if (inverseTree == null) {
         // Unknown tree ids throw from here before anything is cached.
         inverseTree = buildInverseTree(treeId);
         _inverseTreeMap.put(treeId, inverseTree);
      }
      return inverseTree;
   }

   /**
    * Builds the inverse tree for the given tree: for each object type, the routes of tree nodes
    * through which objects of that type are reached. Objects of the same type may be reachable
    * by more than one route.
    */
   private InverseTree buildInverseTree(final String treeId) {
      final Tree realTree = _treeList.getTree(treeId);
      if (realTree == null) {
         throw new IllegalStateException(String.format(
               "No such tree declared for: [treeId=%s]", treeId));
      }

      InverseTree inverseTree = new InverseTree(realTree);
      buildInverseTree(inverseTree, realTree.getRoot(), new NodeRoute());
      return inverseTree;
   }

   /**
    * Depth-first walk. currentRoute holds the node ids from below the root down to parentNodeId;
    * the root itself is never part of a route.
    */
   private void buildInverseTree(InverseTree inverseTree, String parentNodeId, List<String> currentRoute) {
      Tree realTree = inverseTree.getRealTree();
      String[] childNodeIds = realTree.getChildren(parentNodeId);
      if (childNodeIds == null) {
         // reached leaf
         return;
      }

      for (String childNodeId: childNodeIds) {
         TreeNodeSpec childNodeSpec = _treeNodeList.getTreeNodeSpec(childNodeId);
         // A child without a spec is logged and its subtree skipped. Routes therefore hold only
         // nodes whose spec existed, which buildPathQuerySpecs relies on.
         if (childNodeSpec == null) {
            _logger.error(String.format(
                  "No such treeNodeSpec declared for: [treeId=%s, parentNodeId=%s]", realTree.getId(), childNodeId));
         } else if (childNodeId.equals(parentNodeId)) {
            // node is a self-chained one
            inverseTree.addSelfChaining(childNodeId);
         } else if (currentRoute.contains(childNodeId)) {
            // A node already on the current route would recurse forever, so it is logged and not
            // followed.
            _logger.warn(String.format("Deep nested multilevel recursion found: [treeId=%s, nodeId=%s]", realTree.getId(), childNodeId));
         } else {
            // A copy, so sibling branches never share or extend each other's route.
            NodeRoute childRoute = new NodeRoute(currentRoute);
            childRoute.add(childNodeId);

            // Add the child route to all the known result types
            String[] resultTypes = getResultTypes(childNodeSpec);
            // A node with no result types adds no route, but its children are still walked.
            for (String resultType: resultTypes) {
               inverseTree.addRoute(resultType, childRoute);
            }

            buildInverseTree(inverseTree, childNodeId, childRoute);
         }
      }
   }

   private PathQuerySpec[] buildPathQuerySpecs(InverseTree inverseTree, Object startObjectRef) {
      final String startObjectResourceType = _objRefService.getResourceObjectType(startObjectRef);
      final List<NodeRoute> routes = inverseTree.getRoutes(startObjectResourceType);
      // With no routes an empty array is returned and the navigator is still queried with it.
      if (routes.isEmpty()) {
         _logger.info(String.format(
               "No inverse routes for: [treeId=%s, type=%s]", inverseTree.getRealTree().getId(), startObjectResourceType));
         return new PathQuerySpec[0];
      }

      final ArrayList<PathQuerySpec> specList = new ArrayList<>();
      specList.ensureCapacity(routes.size());
      for (NodeRoute routeFragment: routes) {
         if (routeFragment.isEmpty()) {
            _logger.warn(String.format(
                  "Empty route for: [treeId=%s, type=%s]", inverseTree.getRealTree().getId(), startObjectResourceType));
            continue;
         }

         // Each new element links back to the previous one. For a route [A, B, C] the chain is C
         // -> B -> A, so the element for the node nearest the start object comes first.
         QuerySpecChainElement chainTop = null;
         QuerySpecChainElement chainBottom = null;
         for (String nodeId: routeFragment) {
            TreeNodeSpec treeNodeSpec = _treeNodeList.getTreeNodeSpec(nodeId);
            chainBottom = new QuerySpecChainElement();
            chainBottom.object = treeNodeSpec.getQuerySpec(SPEC_SUPPORTED_TOKEN);

            // node is a self-chained one
            if (inverseTree.isSelfChaining(nodeId)) {
               chainBottom.selfChaining = true;
            }

            if (chainTop != null) {
               chainBottom.nextObject = chainTop;
            }
            chainTop = chainBottom;
         }

         PathQuerySpec querySpec = new PathQuerySpec();
         querySpec.object = startObjectRef;
         querySpec.querySpecChain = chainBottom;
         specList.add(querySpec);
      }

      return  specList.toArray(new PathQuerySpec[specList.size()]);
   }

   /**
    * Keeps only chains whose first object equals destination, turning each into uids in chain
    * order. A result with an error is logged but its paths are still read.
    */
   private List<List<String>> extractPaths(PathQueryResultSet[] resultSets, InverseTree inverseTree,
         Object destination, Object start) {
      List<List<String>> paths = new ArrayList<List<String>>();
      if (resultSets == null) {
         return paths;
      }

      for (PathQueryResultSet result: resultSets) {
         if (result == null) {
            continue;
         }
         if (result.error != null) {
               _logger.error(String.format("Error when retrieving path for: [treeId=%s, type=%s], error is [%s]",
                     inverseTree.getRealTree().getId(), _objRefService.getResourceObjectType(start), result.error.toString()));
         }
         for (ObjectChainElement e : result.paths) {
            if (destination.equals(e.object)) {
               List<String> path = new ArrayList<String>();
               ObjectChainElement chain = e;
               while (chain != null) {
                  path.add(_objRefService.getUid(chain.object, true));
                  chain = chain.nextObject;
               }
               paths.add(path);
            }
         }
      }
      return paths;
   }

   /**
    * Declared result types win. Otherwise the query spec's constraint target type is used, and an
    * empty array means the node contributes no routes.
    */
   static String[] getResultTypes(TreeNodeSpec nodeSpec) {
      String[] result = nodeSpec.getResultTypes();
      if (result != null && result.length > 0) {
         return result;
      }

      final QuerySpec querySpec = nodeSpec.getQuerySpec(null);
      final String resultType = extractTargetType(querySpec);
      return resultType != null ? new String[]{resultType} : new String[0];
   }

   static String extractTargetType(QuerySpec qspec) {
      String r = null;
      if (qspec != null
            && qspec.resourceSpec != null
            && qspec.resourceSpec.constraint != null) {
         r = qspec.resourceSpec.constraint.targetType;
      }
      // Null when the spec, its resource spec or the constraint is missing.
      return r;
   }
}
