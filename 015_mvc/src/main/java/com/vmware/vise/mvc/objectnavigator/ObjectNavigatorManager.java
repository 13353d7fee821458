package com.vmware.vise.mvc.objectnavigator;

import com.vmware.vise.mvc.objectnavigator.model.CategoryNode;
import com.vmware.vise.mvc.objectnavigator.model.ObjectNavigatorNodeSpec;

/**
 * This interface provides methods that help the client to create and update the object tree by itself. The client does
 * not hold any information for the tree and has to make an initial call to fill up the tree and then update it with
 * further calls.
 */
public interface ObjectNavigatorManager {
   /**
    * Returns a category node(with 2 children levels) that matches the supplied node id. Returns null if no match was
    * found.
    *
    * @param nodeId the id to find the node with
    */
   public CategoryNode getCategoryNode(String nodeId);

   /**
    * Returns the root node
    */
   public CategoryNode getRoot();

   /**
    * Returns the Object navigator node spec that has the supplied navigation target UID or null if there is no such
    * {@link ObjectNavigatorNodeSpec} object.
    *
    * @param navigationTargetUid The UID to match
    */
   public ObjectNavigatorNodeSpec getNodeByNavigationTargetUid(String navigationTargetUid);

   /**
    * This methods looks up a node. If the supplied node is focusable, then it is returned.
    * Else, this method will walk up the nodes hierarchy looking for a node that can be focused.
    * If the supplied node does not have a parent or no parent can be focused, a null response can
    * be returned.
    *
    * Therefore a null response means then: 1. The supplied node does not exist 2. The supplied node
    * and any of its parent node can not be focused.
    */
   public ObjectNavigatorNodeSpec getClosestAncestorNodeThatCanBeFocused(String id);
}
