package com.vmware.vise.mvc.objectnavigator.interpreter;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.mvc.model.ObjectSpec;
import com.vmware.vise.mvc.objectnavigator.ObjectNavigatorManager;
import com.vmware.vise.mvc.objectnavigator.model.NavigationRequest;
import com.vmware.vise.mvc.objectnavigator.model.NavigationResponse;
import com.vmware.vise.mvc.objectnavigator.model.ObjectNavigatorNodeSpec;
import com.vmware.vise.mvc.objectnavigator.util.ObjectNavigatorUtil;
import com.vmware.vise.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This interpreter is responsible for handling the NavigationRequests for the
 * category nodes. It takes the NavigationRequest and creates NavigationResponse
 * with the details of the closest ancestor node that can be focused. When that
 * node is not the requested node itself, the NavigationResponse will contain
 * the view state to bring the requested node selected once the ancestor node
 * is opened.
 */
public class CategoryNodeNavReqInterpreter implements
      NavigationRequestInterpreter {
   private static final Log _logger = LogFactory
         .getLog(CategoryNodeNavReqInterpreter.class);

   private final ObjectNavigatorManager _objectNavigatorManager;

   @Autowired
   public CategoryNodeNavReqInterpreter(ObjectNavigatorManager objectNavigatorManager) {
      _objectNavigatorManager = objectNavigatorManager;
   }

   @Override
   public NavigationResponse interpretNavigationRequest(NavigationRequest request) {
      // Only a request carrying both a context object and a navigator is rejected here. One with a
      // context object but no navigator still goes through the category lookup.
      if (!StringUtil.isNullOrEmpty(request.contextObject) && request.navigator != null) {
         // this request is not for category node, skip creating navigation response
         return null;
      }

      ExtensionInfo rootExtensionPoint =
            ObjectNavigatorUtil.getRootExtension(request.extensionPaths);

      String rootExtensionPointId =
            rootExtensionPoint != null ? rootExtensionPoint.getId() : null;
      // The target view id is tried first. The root extension id is used only when no node matches
      // the target and that id is non-empty.
      ObjectNavigatorNodeSpec nodeSpec =
            _objectNavigatorManager.getNodeByNavigationTargetUid(request.targetViewId);
      if (nodeSpec == null && !StringUtil.isNullOrEmpty(rootExtensionPointId)) {
         nodeSpec =
               _objectNavigatorManager.getNodeByNavigationTargetUid(rootExtensionPointId);
      }

      if (nodeSpec == null) {
         // this request is not for a category node, skip creating navigation response
         return null;
      }

      ObjectNavigatorNodeSpec focusableNodeSpec =
            _objectNavigatorManager.getClosestAncestorNodeThatCanBeFocused(nodeSpec
                  .getUid());

      // A node with no focusable ancestor (possibly itself) gives no response, only a warning.
      if (focusableNodeSpec == null) {
         _logger.warn("interpretNavigationRequest(): Parent node is not set for"
               + " selectedNode: " + nodeSpec.getUid() + " ,targetViewUId="
               + request.targetViewId);
         return null;
      }

      String selectedNodeId = null;
      // When the node is focusable itself, no view state is added. Otherwise its uid is passed so
      // it is selected once the ancestor opens.
      if (!focusableNodeSpec.getUid().equals(nodeSpec.getUid())) {
         selectedNodeId = nodeSpec.getUid();
      }

      NavigationResponse response = createNavigationResponse(focusableNodeSpec);

      // A null response means the ancestor has no view opened upon focus, so the selection is
      // dropped and null is returned.
      if (response != null && selectedNodeId != null) {
         Map<String, String> viewState = new HashMap<>();
         viewState.put("selectedNodeId", selectedNodeId);
         response.viewState = viewState;
      }

      return response;
   }

   private NavigationResponse createNavigationResponse(ObjectNavigatorNodeSpec nodeSpec) {
      NavigationResponse response = null;

      if (nodeSpec != null) {
         ObjectSpec view = nodeSpec.getViewOpenedUponFocus();

         if (view != null) {
            // This changes the node's own stored ObjectSpec, since the getter returns the field
            // itself.
            view.setUid(nodeSpec.getUid());
            response = new NavigationResponse();
            response.uid = nodeSpec.getUid();
            response.title = nodeSpec.title;
            response.icon = nodeSpec.icon;
            response.viewSpec = view;
         }
      }

      return response;
   }

}
