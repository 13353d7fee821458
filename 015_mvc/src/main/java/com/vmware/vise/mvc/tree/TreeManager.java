package com.vmware.vise.mvc.tree;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

import java.util.List;
import java.util.Map;

/**
 * The TreeManager is responsible for managing the trees of a certain type.
 */
public interface TreeManager {
    /**
     * Default property for name
     */
    String PROPERTY_NAME = "name";

    /**
     * Default property for icon
     */
    String PROPERTY_PRIMARY_ICON_ID = "primaryIconId";

    /**
     * Default property for tag
     */
    String PROPERTY_LABEL_IDS = "labelIds";

    /**
     * These constants are property names sent as plain strings in queries, so a changed value
     * changes what gets requested.
     */
    String PROPERTY_CHILD_TYPE = "childType";

    String PROPERTY_AT_TYPE = "@type";

    String PROPERTY_ISNORMALVMORPRIMARYFTVM = "isNormalVMOrPrimaryFTVM";

    /**
     * This is a dotted path into a nested property, not a single top-level name.
     */
    String PROPERTY_CONFIGTEMPLATE = "config.template";

    /**
     * PROPERTY_PARENT and RELATION_PARENT both hold "parent". One is used as a property and the
     * other as a relation, so changing one does not change the other.
     */
    String PROPERTY_PARENT = "parent";

    /**
     * Default properties requested for tree nodes
     */
    String[] DEFAULT_PROPERTIES = {PROPERTY_NAME, PROPERTY_PRIMARY_ICON_ID,
         PROPERTY_LABEL_IDS};

    /** Tree node types supported by the tree provider */
    String TARGET_CLUSTERCOMPUTERESOURCE  = ClusterComputeResource.class.getSimpleName();
    /**
     * Each TARGET_ value is the unqualified class name, for example "ComputeResource". Renaming or
     * moving a binding class therefore changes the type string.
     */
    String TARGET_COMPUTERESOURCE         = ComputeResource.class.getSimpleName();
    String TARGET_DATACENTER              = Datacenter.class.getSimpleName();
    String TARGET_DATASTORE               = Datastore.class.getSimpleName();
    /**
     * The class lives in the dvs sub-package, but getSimpleName drops the package, giving just
     * "DistributedVirtualPortgroup".
     */
    String TARGET_DISTRIBUTEDVIRTUALPORTGROUP =
                                        DistributedVirtualPortgroup.class.getSimpleName();
    String TARGET_DISTRIBUTEDVIRTUALSWITCH=
                                        DistributedVirtualSwitch.class.getSimpleName();
    String TARGET_FOLDER                  = Folder.class.getSimpleName();
    String TARGET_HOSTSYSTEM              = HostSystem.class.getSimpleName();
    String TARGET_NETWORK                 = Network.class.getSimpleName();
    String TARGET_OPAQUENETWORK           = OpaqueNetwork.class.getSimpleName();
    String TARGET_RESOURCEPOOL            = ResourcePool.class.getSimpleName();
    String TARGET_STORAGEPOD              = StoragePod.class.getSimpleName();
    String TARGET_VIRTUALAPP              = VirtualApp.class.getSimpleName();
    String TARGET_VIRTUALMACHINE          = VirtualMachine.class.getSimpleName();
    /**
     * This class and DistributedVirtualSwitch produce two distinct type strings, so each must be
     * listed on its own where both are meant.
     */
    String TARGET_VMWAREDISTRIBUTEDVIRTUALSWITCH =
                                        VmwareDistributedVirtualSwitch.class.getSimpleName();

    /** Folder types supported by the tree provider */
    String ROOT_FOLDER                    = "rootFolder";
    String DATACENTER_FOLDER              = "datacenterFolder";
    String HOST_FOLDER                    = "hostFolder";
    String VM_FOLDER                      = "vmFolder";
    String STORAGE_FOLDER                 = "storageFolder";
    /**
     * NETWORK_FOLDER has the same value as RELATION_NETWORKFOLDER, but the two are separate
     * constants and do not change together.
     */
    String NETWORK_FOLDER                 = "networkFolder";

    /** Const for the child entity */
    String RELATION_CHILDENTITY           = "childEntity";

    /** Const for the distributed vswitch */
    String RELATION_DVS                   = "dvs";

    /** Const for the host */
    String RELATION_HOST                  = "host";

    /** Const for the network folder*/
    String RELATION_NETWORKFOLDER         = "networkFolder";

    /** Const for the parent*/
    String RELATION_PARENT                = "parent";

    /** Const for the parent folder */
    String RELATION_PARENTFOLDER          = "parentFolder";

    /** Const for the resource pool */
    String RELATION_RESOURCEPOOL          = "resourcePool";

    /** Const for the standalone host */
    String RELATION_STANDALONEHOST        = "standalonehost";

    /** Const for Tree navigation */
    String HOSTS_CLUSTERS_TREE_NAV_ID = "vsphere.core.viTree.hostsAndClustersView";
    /**
     * The navigation view ids all share the "vsphere.core.viTree." prefix and differ only in the
     * view suffix.
     */
    String VMS_TEMPLATES_TREE_NAV_ID = "vsphere.core.viTree.vmsAndTemplatesView";
    String STORAGE_TREE_NAV_ID = "vsphere.core.viTree.storageView";
    String NETWORKING_TREE_NAV_ID = "vsphere.core.viTree.networkingView";

    /**
     * Get the root display nodes of the tree identified by treeId. If an
     * objectId is provided, its reference is used to build the root query.
     *
     * @param treeId - tree id used to distinguish between navigation views
     * @param objectId - optional object used to build the root query
     * @return the root display nodes for the navigation view
     *
     */
    List<TreeNodeItem> getRoot(String treeId, String objectId);


    /**
     * Get the children of the current tree node.
     *
     * @param treeId - tree id used to distinguish between navigation views
     * @param nodeId - node type
     * @param parentId  -parent id
     * @return get the children of tree node
     */
    List<TreeNodeItem> getChildren(String treeId, String nodeId, String parentId);


    /**
     * Returns a path for an object
     * @param treeId - used to distinguish between different navigation views.
     * It is usually the view id.
     * @param startObjectId - optional object id to start the
     * search with. If {@code null}, the root nodes of the tree will be used as
     * the starting point.
     * @param objectId - identifies the object to get the path to
     * @param options - identifies the tree related options to be considered in
     * the search. These options will have scope only in Tree and not in the
     * underlying Data model
     * @return the path to the object starting from {@code startObjectId}
     */
    TreePath getPath(String treeId, String startObjectId, String objectId,
                     String options);

    /**
    * The method to perform a query with multiple objects for specific properties - name,
    * primaryIconId and label Ids
    * @param ids objectIDs
    * @return Map<String, <String, Object>> a map, where the keys are the unique IDs
    * of the objects and the values are maps of property names and values
    */
    Map<String, Map<String, Object>> getPropertiesByObjectIds(List<String> ids);

    /**
     * Get a list of supported tree types.
     * @param treeId - used to distinguish between different navigation views
     * @return a list of supported tree types
     */
    List<String> getSupportedTypes(String treeId);
}
