package com.vmware.vise.mvc.objectnavigator;

import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.mvc.objectnavigator.model.CategoryNode;
import com.vmware.vise.mvc.objectnavigator.model.ObjectNavigatorNodeSpec;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link ObjectNavigatorManager} which is responsible for looking up registered extensions that fall under the
 * {@link ObjectNavigatorManagerImpl#OBJECT_NAVIGATOR_EXT_POINT} extension point. The registered "extensions" are
 * loaded as {@link ObjectNavigatorNodeSpec} and cached.
 * <p>
 * On extension change, each registered spec is reloaded and re-cached.
 */
public final class ObjectNavigatorManagerImpl implements ObjectNavigatorManager, ExtensionListener {
   private static final Log _logger = LogFactory.getLog(ObjectNavigatorManagerImpl.class);

   private final ExtensionService _extensionService;

   /**
    * Extension point from where the client asks the node specs from.
    */
   private static final String OBJECT_NAVIGATOR_EXT_POINT =
         "vise.navigator.nodespecs";

   /**
    * The number of child levels that are populated below a requested node.
    */
   private static final int MAX_LEVELS = 2;

   /**
    * Null until a spec without parentUid is loaded. If several specs have none, the last one
    * loaded wins.
    */
   @GuardedBy("_readWriteLock")
   private ObjectNavigatorNodeSpec _rootNode = null;

   /**
    * This map caches all {@link ObjectNavigatorNodeSpec} loaded using the {@link ExtensionService} by their id
    */
   @GuardedBy("_readWriteLock")
   private final Map<String, ObjectNavigatorNodeSpec> _nodeSpecById;

   /**
    * This map caches all {@link ObjectNavigatorNodeSpec} loaded using the {@link ExtensionService} by their parent node
    * id
    */
   @GuardedBy("_readWriteLock")
   private final Map<String, List<ObjectNavigatorNodeSpec>> _childrenNodeSpecsByParentId;

   /**
    * Ensures that no other thread is writing i.e. populating the maps
    */
   private final ReadWriteLock _readWriteLock = new ReentrantReadWriteLock();
   /**
    * Readers share the read lock while loadNodeSpecs holds the write lock. No reader sees the maps
    * half cleared or half filled.
    */
   private final Lock _readLock = _readWriteLock.readLock();
   private final Lock _writeLock = _readWriteLock.writeLock();

   @Autowired
   public ObjectNavigatorManagerImpl(ExtensionService extensionService)
      throws Exception {
      this._extensionService = extensionService;

      _nodeSpecById = new HashMap<>();
      _childrenNodeSpecsByParentId = new HashMap<>();

      // Without the extension point the maps stay empty and getRoot returns null until a plugin
      // event reloads them.
      if (_extensionService.getExtensionPointInfo(OBJECT_NAVIGATOR_EXT_POINT) != null) {
         loadNodeSpecs();
      }

   }

   /**
    * Any plugin package event triggers a full reload, whichever plugin changed.
    */
   public void handleEvent(PluginPackageEvent event) throws Exception {
      loadNodeSpecs();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public CategoryNode getCategoryNode(String nodeId) {
      // Null and empty ids both return null before any lookup or locking.
      if (StringUtil.isNullOrEmpty(nodeId)) {
         _logger.warn("getCategoryNode(): nodeId is empty");
         return null;
      }

      try {
         _readLock.lock();
         ObjectNavigatorNodeSpec responseSpec = _nodeSpecById.get(nodeId);
         if (responseSpec == null) {
            _logger.warn("getCategoryNode(): ObjectNavigatorSpec not found for nodeId=" + nodeId);
            return null;
         }

         // Create the response object from the response spec object
         CategoryNode responseNode = transformObjectSpecsToCategoryNode(responseSpec);
         // Runs under the read lock because it reads _childrenNodeSpecsByParentId.
         populateCategoryNode(responseNode);

         return responseNode;
      } finally {
         _readLock.unlock();
      }
   }

   @Override
   public CategoryNode getRoot() {
      try {
         _readLock.lock();

         // Returns only the root itself, without children. Null if no root spec was loaded.
         return transformObjectSpecsToCategoryNode(_rootNode);
      } finally {
         _readLock.unlock();
      }
   }


   @Override
   public ObjectNavigatorNodeSpec getNodeByNavigationTargetUid(String navigationTargetUid) {
      if (StringUtil.isNullOrEmpty(navigationTargetUid)) {
         _logger.warn("getNodeByNavigationTargetUid(): navigationTargetUid is null");
         return null;
      }

      try {
         _readLock.lock();

         // Linear scan over all specs. If several specs share a navigation target uid, HashMap
         // order decides which one is returned.
         for (ObjectNavigatorNodeSpec navigationObject : _nodeSpecById.values()) {
            if (navigationTargetUid.equals(navigationObject.navigationTargetUid)) {
               return navigationObject;
            }
         }
         return null;
      } finally {
         _readLock.unlock();
      }
   }

   @Override
   public ObjectNavigatorNodeSpec getClosestAncestorNodeThatCanBeFocused(String id) {
      if (StringUtil.isNullOrEmpty(id)) {
         _logger.warn("getClosestAncestorNodeThatCanBeFocused(): id is not set");
         return null;
      }

      try {
         _readLock.lock();
         ObjectNavigatorNodeSpec nodeSpec = _nodeSpecById.get(id);

         // A focusable node is its own closest focusable ancestor.
         if ((nodeSpec != null) && nodeSpec.isFocusable) {
            return nodeSpec;
         }
         else if (nodeSpec == null) {
            // no parent object to look in, stop here
            return null;
         }

         String parentUid;
         // Walks parentUid links until a parent id is not found among the loaded specs.
         nodeSpec = _nodeSpecById.get(nodeSpec.parentUid);
         while (nodeSpec != null) {
            if (nodeSpec.isFocusable) {
               return nodeSpec;
            }

            parentUid = nodeSpec.parentUid;
            nodeSpec = _nodeSpecById.get(parentUid);
         }

         // no parent object to look in, stop here.
         return null;

      } finally {
         _readLock.unlock();
      }
   }

   /**
    * Populates the node starting with the base node. Each iteration will take all the nodes from the fetched children
    * and request their children. This repeats until the {@link ObjectNavigatorManagerImpl#MAX_LEVELS} are
    * assembled.
    *
    * @param node the base node to populate the node tree from
    */
   private void populateCategoryNode(CategoryNode node) {
      // Start the loop by adding the base node
      List<CategoryNode> returnedResults = new ArrayList<>();
      returnedResults.add(node);

      // With MAX_LEVELS of 2 this yields the node plus its children and grandchildren. Each round
      // expands only the nodes added in the round before.
      for (int i = 0; i != MAX_LEVELS; i++) {
         List<CategoryNode> fetchedChildren = new ArrayList<>();
         for (CategoryNode parentNode : returnedResults) {
            retrieveAndAddChildren(parentNode, fetchedChildren);
         }
         // Select the fetched nodes and iterate another round retrieving the next level
         returnedResults = fetchedChildren;
      }
   }

   /**
    * Gets all the children registered for the parent node and populates them. Adds the transformed children objects into
    * the "parent--> children" relation and into the supplied output list.
    *
    * @param parent[in] the parent which children are to be populated
    * @param children[out] children which have just been populated and are just added to their parent
    */
   private void retrieveAndAddChildren(CategoryNode parent, List<CategoryNode> children) {
      List<ObjectNavigatorNodeSpec> childrenNodes =
            _childrenNodeSpecsByParentId.get(parent.uid);
      // Leaf nodes keep children as null rather than an empty list.
      if ((childrenNodes == null) || (childrenNodes.size() == 0)) {
         return;
      }
      if (parent.children == null) {
         parent.children = new ArrayList<>();
      }

      CategoryNode child;
      for (ObjectNavigatorNodeSpec nodeSpec : childrenNodes) {
         child = transformObjectSpecsToCategoryNode(nodeSpec);
         // Child order follows the order in which getExtensionObjects returned the specs.
         parent.children.add(child);
         children.add(child);
      }
   }

   /**
    * Populates the category node with the model object spec provider attributes.<p/> This method must be called with
    * the read lock of {@link #_readWriteLock} held
    */
   private CategoryNode transformObjectSpecsToCategoryNode(ObjectNavigatorNodeSpec responseSpec) {
      // Null in gives null out, so getRoot yields null when no root was loaded.
      CategoryNode categoryNode = null;
      if (responseSpec != null) {
         categoryNode = new CategoryNode(responseSpec.getUid());

         categoryNode.title = responseSpec.title;
         categoryNode.icon = responseSpec.icon;
         categoryNode.viewOpenedUponFocus = responseSpec.getViewOpenedUponFocus();

         if (categoryNode.viewOpenedUponFocus != null) {
            // A view opened on focus is given the node's uid.
            categoryNode.viewOpenedUponFocus.setUid(responseSpec.getUid());
         }

         categoryNode.navigationTargetUid = responseSpec.navigationTargetUid;
         categoryNode.nodeObjectType = responseSpec.nodeObjectType;
      }
      return categoryNode;
   }

   /**
    * Getting and organizing all of the {@link ObjectNavigatorNodeSpec} objects under the write lock.
    */
   private void loadNodeSpecs() {
      try {
         _writeLock.lock();

         // Clearing and refilling happen under one write lock. Readers see either the old cache or
         // the complete new one.
         _nodeSpecById.clear();
         _childrenNodeSpecsByParentId.clear();
         _rootNode = null;

         List<ObjectNavigatorNodeSpec> allNodeSpecs =
               _extensionService.<ObjectNavigatorNodeSpec> getExtensionObjects(
                     OBJECT_NAVIGATOR_EXT_POINT,
                     new HashMap<String, Object>(), false);
         for (ObjectNavigatorNodeSpec node : allNodeSpecs) {
            // A later spec with the same uid replaces the earlier one here, but both stay in the
            // children lists.
            _nodeSpecById.put(node.getUid(), node);
            String parentId = node.parentUid;
            // If parent id is null this must be the root node
            if (parentId == null) {
               _rootNode = node;
            } else {
               // Lazily add an ArrayList
               List<ObjectNavigatorNodeSpec> childrenForParent =
                     _childrenNodeSpecsByParentId
                           .get(parentId);
               // A list exists only for parents that have children. retrieveAndAddChildren treats
               // a missing entry as no children.
               if (childrenForParent == null) {
                  childrenForParent = new ArrayList<>();
                  _childrenNodeSpecsByParentId.put(parentId, childrenForParent);
               }
               childrenForParent.add(node);
            }
         }
      } finally {
         _writeLock.unlock();
      }
   }
}
