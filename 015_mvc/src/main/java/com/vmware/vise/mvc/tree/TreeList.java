package com.vmware.vise.mvc.tree;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains tree definitions of computable trees. It serves as a factory
 * which returns tree instance for given tree definition ID
 *
 */
public class TreeList {
   private static final Log _logger = LogFactory.getLog(TreeList.class);
   /**
    * Keyed by each tree's getId(); filled once by the constructor and only read afterwards.
    */
   private final Map<String, Tree> _treeListMap = new HashMap<>();

   /**
    * Static and shared by all instances. It stays null until the first TreeList is constructed, so
    * the static getAssociatedTreeIdForObject needs at least one instance to exist first.
    */
   private static Map<String, Set<String>> _treeNavIdToSupportedTypes = null;
   /**
    * Mapping from Tree ID to navigation view ID
    */
   private static Map<String, String> _treeIdToNavId = new HashMap<>();
   /**
    * These four ids must match the getId() values of the trees below and the keys of
    * _treeIdToNavId. Otherwise isNavigationalTree and getSupportedTypes disagree about which trees
    * are navigational.
    */
   private static final List<String> _navTreeIds = new ArrayList<>(Arrays.asList(
         "vsphere.core.physicalInventorySpec",
         "vsphere.core.virtualInventorySpec",
         "vsphere.core.storageInventorySpec",
         "vsphere.core.networkingInventorySpec"));




   static  {
      // Each value must be a key of _treeNavIdToSupportedTypes, or getSupportedTypes returns an
      // empty list for that tree.
      _treeIdToNavId.put("vsphere.core.physicalInventorySpec",
            "vsphere.core.viTree.hostsAndClustersView");
      _treeIdToNavId.put("vsphere.core.virtualInventorySpec",
            "vsphere.core.viTree.vmsAndTemplatesView");
      _treeIdToNavId.put("vsphere.core.storageInventorySpec",
            "vsphere.core.viTree.storageView");
      _treeIdToNavId.put("vsphere.core.networkingInventorySpec",
            "vsphere.core.viTree.networkingView");
   }

   /**
    * Tree definitions inlined into a single class
    */
   static class HostsAndClustersTree extends Tree {
      /**
       * This id is the key under which the tree is registered in _treeListMap, and it must appear
       * in _navTreeIds and _treeIdToNavId.
       */
      @Override
      public String getId() {
         return "vsphere.core.physicalInventorySpec";
      }

      @Override
      protected void buildRoot() {
         // Node types are keyed by simple class name, so renaming a TreeNodeList class changes the
         // key used here and in every nodes entry.
         root = TreeNodeList.VcRoot.class.getSimpleName();
      }

      @Override
      protected void buildNodes() {
         // Maps a parent node type to its child node types. This entry is keyed by root, so it
         // relies on buildRoot having set root first.
         nodes.put(root, new String[] {
               TreeNodeList.DatacenterFolder.class.getSimpleName(),
               TreeNodeList.Datacenter.class.getSimpleName()
         });

         // A folder lists itself as a child, which lets datacenter folders nest to any depth.
         nodes.put(TreeNodeList.DatacenterFolder.class.getSimpleName(),
               new String[] {
               // sub-folders that contain datacenters and folders
               TreeNodeList.DatacenterFolder.class.getSimpleName(),
               // datacenters
               TreeNodeList.Datacenter.class.getSimpleName() });

         nodes.put(TreeNodeList.Datacenter.class.getSimpleName(),
               new String[] {
               // cluster folder
               TreeNodeList.DcCompResFolder.class.getSimpleName(),
               // cluster
               TreeNodeList.DcCluster.class.getSimpleName(),
               // standalone host
               TreeNodeList.DcStandaloneHost.class.getSimpleName()});

         nodes.put(TreeNodeList.DcCompResFolder.class.getSimpleName(),
               new String[] {
               // sub-folders that contain computer resource folders and
               // clusters and hosts
               TreeNodeList.CompResFolderCompResFolder.class.getSimpleName(),
               // clusters
               TreeNodeList.CompResFolderCluster.class.getSimpleName(),
               TreeNodeList.CompResFolderStandaloneHost.class.getSimpleName()});

         // Reuses the same array instance as the DcCompResFolder entry, so this put must come
         // after that one or nodes.get stores null. Changing the shared array changes both
         // entries.
         nodes.put(TreeNodeList.CompResFolderCompResFolder.class
               .getSimpleName(),
               nodes.get(TreeNodeList.DcCompResFolder.class.getSimpleName()));

         // Unlike DcHostsAndClustersTree, clusters here also list their VMs.
         nodes.put(TreeNodeList.DcCluster.class.getSimpleName(), new String[] {
         // cluster hosts
               TreeNodeList.ClusterHostSystem.class.getSimpleName(),
               // cluster resource pools
               TreeNodeList.ClusterResPool.class.getSimpleName(),
               // cluster vms
               TreeNodeList.ClusterVm.class.getSimpleName()});
         // Clusters inside a compute resource folder get the same children as clusters directly
         // under a datacenter.
         nodes.put(TreeNodeList.CompResFolderCluster.class.getSimpleName(),
               nodes.get(TreeNodeList.DcCluster.class.getSimpleName()));

         nodes.put(TreeNodeList.DcStandaloneHost.class.getSimpleName(),
               new String[] {
               // standalone host resource pools
               TreeNodeList.StandaloneHostResPool.class.getSimpleName(),
               // standalone host vms
               TreeNodeList.StandaloneHostVm.class.getSimpleName()});

         nodes.put(TreeNodeList.CompResFolderStandaloneHost.class
               .getSimpleName(),
               nodes.get(TreeNodeList.DcStandaloneHost.class.getSimpleName()));

         nodes.put(TreeNodeList.ClusterResPool.class.getSimpleName(),
               new String[] {
               // subrespools
               TreeNodeList.ResPoolResPool.class.getSimpleName(),
               // vms on this respool
               TreeNodeList.ResPoolVm.class.getSimpleName()});
         nodes.put(TreeNodeList.StandaloneHostResPool.class.getSimpleName(),
               nodes.get(TreeNodeList.ClusterResPool.class.getSimpleName()));

         // Sub-pools share the resource pool child list, so pools nest to any depth and hold VMs
         // at every level.
         nodes.put(TreeNodeList.ResPoolResPool.class.getSimpleName(),
               nodes.get(TreeNodeList.ClusterResPool.class.getSimpleName()));
      }
   }

   static class VmAndTemplatesTree extends Tree {
      @Override
      public String getId() {
         return "vsphere.core.virtualInventorySpec";
      }

      @Override
      protected void buildRoot() {
         root = TreeNodeList.VcRoot.class.getSimpleName();
      }

      @Override
      protected void buildNodes() {
         nodes.put(root, new String[] {
               TreeNodeList.DatacenterFolder.class.getSimpleName(),
               TreeNodeList.Datacenter.class.getSimpleName()
         });

         nodes.put(TreeNodeList.DatacenterFolder.class.getSimpleName(),
               new String[] {
               // sub-folders that contain datacenters and folders
               TreeNodeList.DatacenterFolder.class.getSimpleName(),
               // datacenters
               TreeNodeList.Datacenter.class.getSimpleName() });

         nodes.put(TreeNodeList.Datacenter.class.getSimpleName(),
               new String[] {
               // vm folder
               TreeNodeList.DcVmFolder.class.getSimpleName(),
               // vapp
               TreeNodeList.DcVApp.class.getSimpleName(),
               // vm
               TreeNodeList.DcVm.class.getSimpleName(),
               // vm template
               TreeNodeList.DcVmTemplate.class.getSimpleName()});

         // Shared below with VmFolderVmFolder, so nested VM folders can hold vApps, VMs and
         // templates at any depth.
         nodes.put(TreeNodeList.DcVmFolder.class.getSimpleName(), new String[] {
               // subfolder
               TreeNodeList.VmFolderVmFolder.class.getSimpleName(),
               // vapp
               TreeNodeList.VmFolderVApp.class.getSimpleName(),
               // vm
               TreeNodeList.VmFolderVm.class.getSimpleName(),
               // template
               TreeNodeList.VmFolderVmTemplate.class.getSimpleName()
         });

         nodes.put(TreeNodeList.VmFolderVmFolder.class.getSimpleName(),
               nodes.get(TreeNodeList.DcVmFolder.class.getSimpleName()));
      }
   }

   /**
    *  Contains only vm nodes
    */
   static class VmOnlyTree extends Tree {
      @Override
      protected void buildRoot() {
         root = TreeNodeList.VcRoot.class.getSimpleName();
      }

      @Override
      protected void buildNodes() {
         nodes.put(root, new String[] {
               TreeNodeList.DatacenterFolder.class.getSimpleName(),
               TreeNodeList.Datacenter.class.getSimpleName()
         });

         nodes.put(TreeNodeList.DatacenterFolder.class.getSimpleName(),
               new String[] {
               // sub-folders that contain datacenters and folders
               TreeNodeList.DatacenterFolder.class.getSimpleName(),
               // datacenters
               TreeNodeList.Datacenter.class.getSimpleName() });

         // Compared to VmAndTemplatesTree, vApps and templates are left out here and in the folder
         // entry below.
         nodes.put(TreeNodeList.Datacenter.class.getSimpleName(),
               new String[] {
               // vm folder
               TreeNodeList.DcVmFolder.class.getSimpleName(),
               // vm
               TreeNodeList.DcVm.class.getSimpleName()});

         nodes.put(TreeNodeList.DcVmFolder.class.getSimpleName(), new String[] {
               // subfolder
               TreeNodeList.VmFolderVmFolder.class.getSimpleName(),
               // vm
               TreeNodeList.VmFolderVm.class.getSimpleName() });

         nodes.put(TreeNodeList.VmFolderVmFolder.class.getSimpleName(),
               nodes.get(TreeNodeList.DcVmFolder.class.getSimpleName()));
      }
   }

   static class VmFoldersTree extends Tree {
      @Override
      protected void buildRoot() {
         root = TreeNodeList.VcRoot.class.getSimpleName();
      }

      @Override
      protected void buildNodes() {
         nodes.put(root, new String[] {
               TreeNodeList.DatacenterFolder.class.getSimpleName(),
               TreeNodeList.Datacenter.class.getSimpleName()
         });

         nodes.put(TreeNodeList.DatacenterFolder.class.getSimpleName(),
               new String[] {
               // sub-folders that contain datacenters and folders
               TreeNodeList.DatacenterFolder.class.getSimpleName(),
               // datacenters
               TreeNodeList.Datacenter.class.getSimpleName() });

         // Only VM folders are listed, so this tree has no VM nodes.
         nodes.put(TreeNodeList.Datacenter.class.getSimpleName(),
               new String[] {
               // vm folder
               TreeNodeList.DcVmFolder.class.getSimpleName()});

         nodes.put(TreeNodeList.DcVmFolder.class.getSimpleName(), new String[] {
               // subfolder
               TreeNodeList.VmFolderVmFolder.class.getSimpleName() });

         nodes.put(TreeNodeList.VmFolderVmFolder.class.getSimpleName(),
               nodes.get(TreeNodeList.DcVmFolder.class.getSimpleName()));
      }
   }

   static class VmFoldersTreeFromDatacenter extends Tree {
      @Override
      protected void buildRoot() {
         // Starts at RefAsRoot instead of VcRoot. The root's children are the types a Datacenter
         // node has in VmFoldersTree.
         root = TreeNodeList.RefAsRoot.class.getSimpleName();
      }

      @Override
      protected void buildNodes() {
         nodes.put(root, new String[] {
               // vm folder
               TreeNodeList.DcVmFolder.class.getSimpleName()});

         nodes.put(TreeNodeList.DcVmFolder.class.getSimpleName(), new String[] {
               // subfolder
               TreeNodeList.VmFolderVmFolder.class.getSimpleName() });

         nodes.put(TreeNodeList.VmFolderVmFolder.class.getSimpleName(),
               nodes.get(TreeNodeList.DcVmFolder.class.getSimpleName()));
      }
   }

   /**
    * Contains host and cluster nodes only
    */
   static class DcHostsAndClustersTree extends Tree {
      @Override
      protected void buildRoot() {
         // Starts at RefAsRoot. The root's children match what Datacenter has in
         // HostsAndClustersTree.
         root = TreeNodeList.RefAsRoot.class.getSimpleName();
      }

      @Override
      protected void buildNodes() {
         nodes.put(root, new String[] {
         // cluster folder
               TreeNodeList.DcCompResFolder.class.getSimpleName(),
               // cluster
               TreeNodeList.DcCluster.class.getSimpleName(),
               // standalone host
               TreeNodeList.DcStandaloneHost.class.getSimpleName()});

         nodes.put(TreeNodeList.DcCompResFolder.class.getSimpleName(),
               new String[] {
               // sub-folders that contain computer resource folders and
               // clusters and hosts
               TreeNodeList.CompResFolderCompResFolder.class.getSimpleName(),
               // clusters
               TreeNodeList.CompResFolderCluster.class.getSimpleName(),
               TreeNodeList.CompResFolderStandaloneHost.class.getSimpleName()});

         nodes.put(TreeNodeList.CompResFolderCompResFolder.class
               .getSimpleName(),
               nodes.get(TreeNodeList.DcCompResFolder.class.getSimpleName()));

         // Clusters list hosts and resource pools but no VMs.
         nodes.put(TreeNodeList.DcCluster.class.getSimpleName(), new String[] {
         // cluster hosts
               TreeNodeList.ClusterHostSystem.class.getSimpleName(),
               // cluster resource pools
               TreeNodeList.ClusterResPool.class.getSimpleName()});
         nodes.put(TreeNodeList.CompResFolderCluster.class.getSimpleName(),
               nodes.get(TreeNodeList.DcCluster.class.getSimpleName()));

         nodes.put(TreeNodeList.DcStandaloneHost.class.getSimpleName(),
               new String[] {
               // standalone host resource pools
               TreeNodeList.StandaloneHostResPool.class.getSimpleName()});

         nodes.put(TreeNodeList.CompResFolderStandaloneHost.class
               .getSimpleName(),
               nodes.get(TreeNodeList.DcStandaloneHost.class.getSimpleName()));

         nodes.put(TreeNodeList.ClusterResPool.class.getSimpleName(),
               new String[] {
               // subrespools
               TreeNodeList.ResPoolResPool.class.getSimpleName()});
         nodes.put(TreeNodeList.StandaloneHostResPool.class.getSimpleName(),
               nodes.get(TreeNodeList.ClusterResPool.class.getSimpleName()));

         nodes.put(TreeNodeList.ResPoolResPool.class.getSimpleName(),
               nodes.get(TreeNodeList.ClusterResPool.class.getSimpleName()));
      }
   }

   /**
    * Contains only datacenter nodes and host and cluster nodes
    */
   static class DcHostsAndClustersTreeNoVApp extends Tree {
      @Override
      protected void buildRoot() {
         root = TreeNodeList.RefAsRoot.class.getSimpleName();
      }

      @Override
      protected void buildNodes() {
         nodes.put(root, new String[] {
         // cluster folder
               TreeNodeList.DcCompResFolder.class.getSimpleName(),
               // cluster
               TreeNodeList.DcCluster.class.getSimpleName(),
               // standalone host
               TreeNodeList.DcStandaloneHost.class.getSimpleName()});

         nodes.put(TreeNodeList.DcCompResFolder.class.getSimpleName(),
               new String[] {
               // sub-folders that contain computer resource folders and
               // clusters and hosts
               TreeNodeList.CompResFolderCompResFolder.class.getSimpleName(),
               // clusters
               TreeNodeList.CompResFolderCluster.class.getSimpleName(),
               TreeNodeList.CompResFolderStandaloneHost.class.getSimpleName()});

         nodes.put(TreeNodeList.CompResFolderCompResFolder.class
               .getSimpleName(),
               nodes.get(TreeNodeList.DcCompResFolder.class.getSimpleName()));

         // Clusters list hosts only.
         nodes.put(TreeNodeList.DcCluster.class.getSimpleName(), new String[] {
         // cluster hosts
               TreeNodeList.ClusterHostSystem.class.getSimpleName()});

         nodes.put(TreeNodeList.CompResFolderCluster.class.getSimpleName(),
               nodes.get(TreeNodeList.DcCluster.class.getSimpleName()));

         nodes.put(TreeNodeList.CompResFolderStandaloneHost.class
               .getSimpleName(),
               nodes.get(TreeNodeList.DcStandaloneHost.class.getSimpleName()));
      }
   }

   static class InvDataStorageTree extends Tree {
      @Override
      public String getId() {
         return "vsphere.core.storageInventorySpec";
      }

      @Override
      protected void buildRoot() {
         root = TreeNodeList.VcRoot.class.getSimpleName();
      }

      @Override
      protected void buildNodes() {
         nodes.put(root, new String[] {
         // root folder
               TreeNodeList.DatacenterFolder.class.getSimpleName(),
               // datacenter
               TreeNodeList.Datacenter.class.getSimpleName()});

         nodes.put(TreeNodeList.DatacenterFolder.class.getSimpleName(),
               new String[] {
               // sub-folders that contain datacenters and folders
               TreeNodeList.DatacenterFolder.class.getSimpleName(),
               // datacenters
               TreeNodeList.Datacenter.class.getSimpleName() });

         nodes.put(TreeNodeList.Datacenter.class.getSimpleName(),
               new String[] {
               // datastore folder
               TreeNodeList.DcDatastoreFolder.class.getSimpleName(),
               // storage pod
               TreeNodeList.DcStoragepod.class.getSimpleName(),
               // datastore
               TreeNodeList.DcDatastore.class.getSimpleName()});

         nodes.put(TreeNodeList.DcDatastoreFolder.class.getSimpleName(),
               new String[] {
               // subfolder
               TreeNodeList.DatastoreFolderDatastoreFolder.class
                     .getSimpleName(),
               // storage pod
               TreeNodeList.DatastoreFolderStoragepod.class.getSimpleName(),
               // datastore
               TreeNodeList.DatastoreFolderDatastore.class.getSimpleName()});

         nodes.put(TreeNodeList.DatastoreFolderDatastoreFolder.class
               .getSimpleName(),
               nodes.get(TreeNodeList.DcDatastoreFolder.class.getSimpleName()));

         // Storage pods list datastores only. DatastoreFolderStoragepod shares this array, so this
         // entry must come first.
         nodes.put(TreeNodeList.DcStoragepod.class.getSimpleName(),
               new String[] { TreeNodeList.StoragepodDatastore.class
                     .getSimpleName()});

         nodes.put(TreeNodeList.DatastoreFolderStoragepod.class.getSimpleName(),
               nodes.get(TreeNodeList.DcStoragepod.class.getSimpleName()));
      }
   }

   static class InvNetworkingTree extends Tree {
      @Override
      public String getId() {
         return "vsphere.core.networkingInventorySpec";
      }

      @Override
      protected void buildRoot() {
         root = TreeNodeList.VcRoot.class.getSimpleName();
      }

      @Override
      protected void buildNodes() {
         nodes.put(root, new String[] {
         // root folder
               TreeNodeList.DatacenterFolder.class.getSimpleName(),
               // datacenter
               TreeNodeList.Datacenter.class.getSimpleName()});

         nodes.put(TreeNodeList.DatacenterFolder.class.getSimpleName(),
               new String[] {
               // sub-folders that contain datacenters and folders
               TreeNodeList.DatacenterFolder.class.getSimpleName(),
               // datacenters
               TreeNodeList.Datacenter.class.getSimpleName() });

         nodes.put(TreeNodeList.Datacenter.class.getSimpleName(), new String[] {
               // network folder
               TreeNodeList.DcNetworkFolder.class.getSimpleName(),
               // network
               TreeNodeList.DcNetwork.class.getSimpleName(),
               // opaque network
               TreeNodeList.DcOpaqueNetwork.class.getSimpleName(),
               // dvs
               TreeNodeList.DcDvs.class.getSimpleName()});

         nodes.put(TreeNodeList.DcNetworkFolder.class.getSimpleName(),
               new String[] {
               // sub-folder
               TreeNodeList.NetworkFolderNetworkFolder.class.getSimpleName(),
               // network
               TreeNodeList.NetworkFolderNetwork.class.getSimpleName(),
               // opaque network
               TreeNodeList.NetworkFolderOpaqueNetwork.class.getSimpleName(),
               // dvs
               TreeNodeList.NetworkFolderDvs.class.getSimpleName(),});
         nodes.put(TreeNodeList.NetworkFolderNetworkFolder.class.getSimpleName(),
               nodes.get(TreeNodeList.DcNetworkFolder.class.getSimpleName()));

         // A distributed switch lists its port groups. NetworkFolderDvs shares this array, so this
         // entry must come first.
         nodes.put(TreeNodeList.DcDvs.class.getSimpleName(),
               new String[] {
               // dvpg
               TreeNodeList.DvsDvpg.class.getSimpleName()});
         nodes.put(TreeNodeList.NetworkFolderDvs.class.getSimpleName(),
               nodes.get(TreeNodeList.DcDvs.class.getSimpleName()));
      }
   }

   /**
    * The instance map is rebuilt for every TreeList. The static supported-types map is filled only
    * by the first constructor call.
    */
   public TreeList() {
     buildTreeListMap();
     buildTreeIdToSupportedTypesMap();
   }

   /**
    * Gets tree for tree definition ID.
    *
    * @param treeDefId tree definition id
    * @return Tree
    */
   public Tree getTree(String treeDefId) {
      // Returns null for an id with no registered tree, including trees whose instantiation
      // failed.
      return _treeListMap.get(treeDefId);
   }

   /**
    * Checks whether tree id belongs to a navigational tree.
    *
    * @param treeId tree id, must not be null or empty
    * @return true if given tree is navigational
    */
   public boolean isNavigationalTree(String treeId) {
      // Throws IllegalArgumentException for null or empty. Only the four ids in _navTreeIds return
      // true.
      Validate.notEmpty(treeId);
      return _navTreeIds.contains(treeId);
   }

   /**
    * Finds an appropriate navigational view for given object model key.
    * <p>
    * Templates go to the vms and templates view and orphaned vms go to the
    * hosts and clusters view. If the preselected view supports the object
    * type, it is returned. Otherwise vms and vapps go to the vms and templates
    * view and all other types to the first view that supports them.
    *
    * @param objectId model key of the object
    * @param navigationalTreeId the preselected navigational tree or
    *           a tree qualified for the navigation.
    * @param ors object reference service which is used to get the actual object
    *           from modelKey.
    * @param qs query service to query vc related graph.
    * @return navigational view id for the target view that
    *         passed object belongs to, or null if no view supports it
    */
   public static String getAssociatedTreeIdForObject(String objectId,
         String navigationalTreeId, ObjectReferenceService ors,
         QueryService qs) {
      Object obj = ors.getReference(objectId, true);
      // preTarget keeps the raw resource type, which getFolderType needs. actTarget may be
      // replaced by a specialized folder type.
      String preTarget = ors.getResourceObjectType(obj);
      String actTarget = preTarget;

      if (obj instanceof ManagedObjectReference) {
         ManagedObjectReference mo = (ManagedObjectReference) obj;
         if(ManagedObjectUtil.isOfType(mo, VirtualMachine.class)) {
            // Only VMs need these two properties: the template flag and a missing parent decide
            // their view before any generic rule applies.
            ResultSet queryResult = qs.select("parent", "config.template")
                  .from(VirtualMachine.class.getSimpleName())
                  .where("@modelKey",
                        PropertyPredicate.ComparisonOperator.EQUAL, mo)
                  .fetch();

            // With no row for the VM, the code falls through to the generic type rules below.
            if (queryResult.getItems().size() > 0) {
               ResourceItem item = queryResult.getItems().get(0);
               // Boolean.TRUE.equals treats a missing or null template flag as not a template. A
               // template wins even if the parent is null.
               ManagedObjectReference parentRef =
                     (ManagedObjectReference) item.get("parent");
               // templates go to vms and templates view,
               // orphaned vms to hosts and clusters view
               if (Boolean.TRUE.equals(item.get("config.template"))) {
                  return "vsphere.core.viTree.vmsAndTemplatesView";
               } else if (parentRef == null) {
                  return "vsphere.core.viTree.hostsAndClustersView";
               }
            }
          }
      }

      // Folders are distinguished by their specific folder type
      String folderType = TreeList.getFolderType(obj, preTarget);
      // For example, a VM folder becomes "vmFolder", which only the vms and templates view lists,
      // so it no longer matches every view the way the plain folder type does.
      if (folderType != null) {
         actTarget = folderType;
      }

      // navigationalTreeId is compared against navigation view ids, the keys of this map, not tree
      // spec ids. A null or unknown id fails containsKey and falls through.
      if (_treeNavIdToSupportedTypes.containsKey(navigationalTreeId)
            && _treeNavIdToSupportedTypes.get(navigationalTreeId)
                  .contains(actTarget)) {
         return navigationalTreeId;
      }

      // VMs and baby vapps should go to vmsAndTemplates view
      if (actTarget.equals(TreeManager.TARGET_VIRTUALMACHINE) ||
            actTarget.equals(TreeManager.TARGET_VIRTUALAPP)) {
         // VMs and vApps are also in the hosts and clusters list, which comes first in the order
         // below. Without this check they would land there whenever the preselected view does not
         // support them.
         return "vsphere.core.viTree.vmsAndTemplatesView";
      }

      // should be able to refer the map between supported entities and
      // navigation views regardless of operative navigation view
      String[] order = {
            "vsphere.core.viTree.hostsAndClustersView",
            "vsphere.core.viTree.vmsAndTemplatesView",
            "vsphere.core.viTree.storageView",
            "vsphere.core.viTree.networkingView"};
      // The first view listing the type wins. For example, a datastore resolves to the storage
      // view, while a datacenter, which every view lists, resolves to the hosts and clusters view.
      for (String nav : order) {
         // get(nav) is never null here because all four ids are put in
         // buildTreeIdToSupportedTypesMap.
         if (_treeNavIdToSupportedTypes.get(nav).contains(actTarget)) {
            return nav;
         }
      }

      // Reached when no view lists the type, such as a folder whose flags match none of the checks
      // in getFolderType and whose type is not the plain folder type.
      return null;
   }


   /**
    * Returns list of supported types for given tree id.
    *<p>
    * If tree id is not in any nav id's action tree list then it not supports
    * any type. The caller should inspect the returned list wheter it is empty.
    *
    * @param treeId navigation tree id
    * @return list of supported types, never null
    */
   public List<String> getSupportedTypes(String treeId) {
      // The static map is already built here, since this instance method implies the constructor
      // ran.
      if (StringUtil.isNullOrEmpty(treeId)) {
         return Collections.emptyList();
      }

      // Only the four navigational tree spec ids have a mapping; any other tree id supports no
      // types.
      if (_treeIdToNavId.containsKey(treeId) == false) {
         return Collections.emptyList();
      }

      String navId = _treeIdToNavId.get(treeId);
      if (_treeNavIdToSupportedTypes.containsKey(navId) == false) {
         return Collections.emptyList();
      }

      // Returns a copy, so callers cannot alter the shared set. Order follows HashSet iteration,
      // not the array order. For example, "vsphere.core.storageInventorySpec" maps to the storage
      // view and yields 7 entries.
      return Collections.unmodifiableList(
            new ArrayList<String>(_treeNavIdToSupportedTypes.get(navId)));
   }

   /**
    * Get basic folder types such as root folder, vm folder and
    * datacenter folder by looking at the folder type flags in mor.
    *
    * @param obj object that should be folder type
    * @param resType resource type that are defined in TreeManger and related to
    *           managed entity types
    * @return folder type specialized, or null if none applies
    */
   private static String getFolderType(Object obj, String resType) {
      // Only a ManagedObjectReference whose resource type equals the folder constant is
      // specialized; everything else yields null. Checks run in order and the first match wins.
      if (obj instanceof ManagedObjectReference && resType.equals(TreeManager.TARGET_FOLDER)) {
         ManagedObjectReference mor = (ManagedObjectReference) obj;
         if (ManagedObjectUtil.isRootFolder(mor)) {
            // These return values must match the literals in the supported-types arrays of
            // buildTreeIdToSupportedTypesMap, or specialized folders match no view.
            return "rootFolder";
         } else if (ManagedObjectUtil.isDatacenterFolder(mor)) {
            return "datacenterFolder";
         } else if (ManagedObjectUtil.isHostFolder(mor)) {
            return "hostFolder";
         } else if(ManagedObjectUtil.isVmFolder(mor)) {
            return "vmFolder";
         } else if(ManagedObjectUtil.isNetworkFolder(mor)) {
            return "networkFolder";
         } else if (ManagedObjectUtil.isStorageFolder(mor)) {
            return "storageFolder";
         }
      }

      return null;
   }

   /**
    * Build mapping between supported entities and supported navigation views.
    */
   private static void buildTreeIdToSupportedTypesMap() {
      // Built once by the first constructor call; later instances reuse the static map.
      if (null != _treeNavIdToSupportedTypes) {
         return;
      }

      _treeNavIdToSupportedTypes = new HashMap<String, Set<String>>();
      // The folder literals decide routing: "hostFolder" is listed only here and "vmFolder" only
      // in the vms and templates view.
      String[] hostsAndClusters = {
            TreeManager.TARGET_FOLDER,
            TreeManager.TARGET_DATACENTER,
            TreeManager.TARGET_COMPUTERESOURCE,
            TreeManager.TARGET_CLUSTERCOMPUTERESOURCE,
            TreeManager.TARGET_HOSTSYSTEM,
            TreeManager.TARGET_RESOURCEPOOL,
            TreeManager.TARGET_VIRTUALAPP,
            TreeManager.TARGET_VIRTUALMACHINE,
            "rootFolder",
            "datacenterFolder",
            "hostFolder", };
      String[] vmsAndTemplates = {
            TreeManager.TARGET_FOLDER,
            TreeManager.TARGET_DATACENTER,
            TreeManager.TARGET_VIRTUALAPP,
            TreeManager.TARGET_VIRTUALMACHINE,
            "rootFolder",
            "datacenterFolder",
            "vmFolder", };
      String[] storage = {
            TreeManager.TARGET_FOLDER,
            TreeManager.TARGET_DATACENTER,
            TreeManager.TARGET_DATASTORE,
            TreeManager.TARGET_STORAGEPOD,
            "rootFolder",
            "datacenterFolder",
            "storageFolder", };
      String[] network = {
            TreeManager.TARGET_FOLDER,
            TreeManager.TARGET_DATACENTER,
            TreeManager.TARGET_DISTRIBUTEDVIRTUALPORTGROUP,
            TreeManager.TARGET_DISTRIBUTEDVIRTUALSWITCH,
            TreeManager.TARGET_NETWORK,
            TreeManager.TARGET_OPAQUENETWORK,
            TreeManager.TARGET_VMWAREDISTRIBUTEDVIRTUALSWITCH,
            "rootFolder",
            "datacenterFolder",
            "networkFolder", };
      // The keys must match the values in _treeIdToNavId and the order array in
      // getAssociatedTreeIdForObject.
      _treeNavIdToSupportedTypes.put("vsphere.core.viTree.hostsAndClustersView",
            new HashSet<String>(Arrays.asList(hostsAndClusters)));
      _treeNavIdToSupportedTypes.put("vsphere.core.viTree.vmsAndTemplatesView",
            new HashSet<String>(Arrays.asList(vmsAndTemplates)));
      _treeNavIdToSupportedTypes.put("vsphere.core.viTree.storageView",
            new HashSet<String>(Arrays.asList(storage)));
      _treeNavIdToSupportedTypes.put(
            "vsphere.core.viTree.networkingView",
            new HashSet<String>(Arrays.asList(network)));
   }

   /**
    * Builds map of treeId to Tree by discovering inner class that are subclasses
    * of Tree.
    */
   private void buildTreeListMap() {
      // getDeclaredClasses returns every nested class, in no guaranteed order, and non-Tree
      // classes are skipped. If two trees share an id, whichever is put last replaces the other.
      Class<?>[] innerClasses = TreeList.class.getDeclaredClasses();
      for (Class<?> innerClass : innerClasses) {
         if (Tree.class.isAssignableFrom(innerClass)) {
            try {
               // newInstance needs an accessible no-arg constructor, which these static nested
               // classes have by default. On failure the error is logged and the tree is left out
               // of the map.
               Tree tree = (Tree)innerClass.newInstance();
               _treeListMap.put(tree.getId(), tree);
            } catch (InstantiationException | IllegalAccessException e) {
               _logger.error("Cannot intstantiate a tree definition", e);
            }
         }
      }
   }
}
