/*
 * Turns a navigation request that names a context object into a navigation response for the object
 * navigator. interpretNavigationRequest first rejects requests that lack a context object or do
 * not target the server extension, then checks through the object reference and query services
 * that the object resolves and exists, and answers with the not-found view if it does not. With no
 * navigator it opens the related items view for the object. With a navigator it resolves a
 * navigator node, mapping the generic tree id to the tree associated with the object and falling
 * back to the closest focusable ancestor, and returns that node's view with the object passed as
 * the selected object.
 */
package com.vmware.vise.mvc.objectnavigator.interpreter;

import com.google.common.collect.ImmutableMap;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.mvc.model.ObjectSpec;
import com.vmware.vise.mvc.objectnavigator.ObjectNavigatorManager;
import com.vmware.vise.mvc.objectnavigator.model.NavigationRequest;
import com.vmware.vise.mvc.objectnavigator.model.NavigationResponse;
import com.vmware.vise.mvc.objectnavigator.model.ObjectNavigatorNodeSpec;
import com.vmware.vise.mvc.objectnavigator.util.ObjectNavigatorUtil;
import com.vmware.vise.mvc.tree.TreeList;
import com.vmware.vise.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This interpreter is responsible for handling the NavigationRequests for the
 * object nodes. It takes the NavigationRequest and creates NavigationResponse
 * with the details of the node in the object navigator tree that is opened
 * for the requested context object. When the navigator node is not focusable,
 * its closest focusable ancestor node is opened instead, and the navigation
 * response contains view state to indicate the selected object.
 */
public class ObjectNodeNavReqInterpreter implements NavigationRequestInterpreter {

   private static final Log _logger = LogFactory
         .getLog(ObjectNodeNavReqInterpreter.class);
   /**
    * A request is handled only when either its target view id or the id of the root extension from
    * its extension paths equals this value.
    */
   private static final String SERVER_EXTENSION_ID =
         "vsphere.core.inventory.serverObjectViewsExtension";

   private static final String RELATED_ITEMS_VIEW =
         "resources/ui/views/objectnavigator/RelatedItemsView.html";
   private static final String OBJECT_NOT_FOUND_VIEW =
         "resources/ui/views/objectnavigator/error/ObjectNotFound.html";

   /**
    * Navigator value meaning that the tree node must be derived from the context object rather
    * than being named directly.
    */
   private static final String TREE_ID = "tree";

   private final ObjectReferenceService _objRefService;
   private final ObjectNavigatorManager _objectNavigatorManager;
   private final QueryService _queryService;

   /**
    * Both specs are built once in the constructor, and the same instances are placed as viewSpec
    * in every response that uses them, so any change to one affects all later responses.
    */
   private final ObjectSpec _relatedItemSpec = new ObjectSpec();
   private final ObjectSpec _notFoundObjectSpec = new ObjectSpec();

   @Autowired
   public ObjectNodeNavReqInterpreter(
         @Qualifier("objectReferenceService") ObjectReferenceService refService,
         ObjectNavigatorManager objectNavigatorManager,
         QueryServiceFactory queryServiceFactory) {
      _objRefService = refService;
      _objectNavigatorManager = objectNavigatorManager;

      // Obtained once and reused for both the existence check and the associated tree lookup.
      _queryService = queryServiceFactory.getQueryService();

      _relatedItemSpec.url = RELATED_ITEMS_VIEW;
      _notFoundObjectSpec.url = OBJECT_NOT_FOUND_VIEW;
   }

   @Override
   public NavigationResponse interpretNavigationRequest(NavigationRequest request) {
      // A null return means this interpreter produces no response for the request.
      if (!isRequestValid(request)) {
         return null;
      }

      // The existence check runs before the navigator branch, so a missing object yields the
      // not-found view even when a navigator is given.
      NavigationResponse navigationResponse =
            checkAndCreateNavigationResponseForObjectNotFound(request);
      if (navigationResponse != null) {
         return navigationResponse;
      }

      // Covers both a null and an empty navigator.
      if (StringUtil.isNullOrEmpty(request.navigator)) {
         return createNavResponseForFocusedObject(request);
      }
      return createNavigationResponseForObjectInTree(request);
   }

   private boolean isRequestValid(NavigationRequest request) {
      if (StringUtil.isNullOrEmpty(request.contextObject)) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("interpretNavigationRequest(): Null context object set. "
                  + "Target extension id=" + request.targetViewId);
         }
         return false;
      }

      ExtensionInfo rootExtensionPoint =
            ObjectNavigatorUtil.getRootExtension(request.extensionPaths);
      String rootExtensionPointId =
            rootExtensionPoint != null ? rootExtensionPoint.getId() : null;

      // Example: a target view id of "x" with a root extension id equal to SERVER_EXTENSION_ID
      // passes; only when both ids differ is the request rejected.
      if (!SERVER_EXTENSION_ID.equals(request.targetViewId)
            && !SERVER_EXTENSION_ID.equals(rootExtensionPointId)) {
         if (_logger.isDebugEnabled()) {
            _logger.debug(new StringBuilder(200)
                  .append("interpretNavigationRequest(): Target or root extension id "
                        + "not SERVER_EXTENSION_ID. targetExtensionID=")
                  .append(request.targetViewId)
                  .append(", rootViewExtensionId=")
                  .append(rootExtensionPointId)
                  .toString());
         }
         return false;
      }

      return true;
   }

   private NavigationResponse checkAndCreateNavigationResponseForObjectNotFound(
         NavigationRequest request) {
      Object resource = _objRefService.getReference(request.contextObject, true);
      // A null reference and a zero query count both fall through to the not-found response.
      if (resource != null && objectExists(resource)) {
         return null;
      }

      if (_logger.isDebugEnabled()) {
         _logger
               .debug(new StringBuilder(200)
                     .append("interpretNavigationRequest(): Context object is not a valid "
                           + "resource ref. Target extension id=")
                     .append(request.targetViewId)
                     .append(", objectId=")
                     .append(request.contextObject)
                     .toString());
      }

      return createNavigationResponse(request.contextObject, _notFoundObjectSpec);
   }

   /**
    * Counts the objects of the resource's model type whose model key equals the resource; any
    * nonzero total count means the object exists.
    */
   private boolean objectExists(Object resource) {
      String modelKind = _objRefService.getResourceObjectType(resource);
      String modelKey = "@modelKey";
      return _queryService.select().withTotalCount().from(modelKind)
            .where(modelKey, PropertyPredicate.ComparisonOperator.EQUAL, resource).fetch()
            .getTotalCount().intValue() != 0;
   }

   private NavigationResponse createNavResponseForFocusedObject(NavigationRequest request) {
      return createNavigationResponse(request.contextObject, _relatedItemSpec);
   }

   private NavigationResponse createNavigationResponseForObjectInTree(NavigationRequest request) {
      String navigatorNodeUid = request.navigator;
      // navigator is non-empty here because the empty case returned earlier, so equals cannot be
      // called on null.
      if (navigatorNodeUid.equals(TREE_ID)) {

         /*
          * The generic tree navigator is replaced by the tree id associated
          * with request.contextObject. If no such tree is found, the object
          * is opened in the related items view instead.
          */
         String treeNodeUid =
               TreeList.getAssociatedTreeIdForObject(request.contextObject,
                     request.prevNavigator, _objRefService, _queryService);
         // An object with no associated tree gets the same related items view as a request without
         // a navigator.
         if (treeNodeUid == null) {
            return createNavResponseForFocusedObject(request);
         }
         navigatorNodeUid = treeNodeUid;
      }

      ObjectNavigatorNodeSpec nodeObject = getObjectNavigatorNodeSpec(navigatorNodeUid);

      // Null means either that no node matches the navigation target uid or that a non-focusable
      // node has no focusable ancestor.
      if (nodeObject == null) {
         _logger.warn("No focusable navigator node with ID: " + request.navigator);
         return null;
      }

      return createNavigationResponseWithTreeView(nodeObject, request.contextObject);
   }

   private ObjectNavigatorNodeSpec getObjectNavigatorNodeSpec(String navigationTargetUid) {
      ObjectNavigatorNodeSpec nodeSpec =
            _objectNavigatorManager.getNodeByNavigationTargetUid(navigationTargetUid);

      // A node that cannot be focused is replaced by its closest ancestor
      // node that can be focused.
      if (nodeSpec != null && !nodeSpec.isFocusable.booleanValue()) {
         // Focusability is read from isFocusable, which setViewOpenedUponFocus sets to true
         // whenever a non-null view is assigned.
         String nodeUid = nodeSpec.getUid();

         // May return null, which the caller turns into a null response.
         nodeSpec =
               _objectNavigatorManager.getClosestAncestorNodeThatCanBeFocused(nodeUid);
      }

      // The view opened upon focus takes the uid of the resulting node.
      ObjectSpec objectSpec = nodeSpec != null ? nodeSpec.getViewOpenedUponFocus() : null;
      if (objectSpec != null) {
         // Modifies the node's own view spec in place; createNavigationResponseWithTreeView later
         // returns this same instance as the response's viewSpec.
         objectSpec.setUid(nodeSpec.getUid());
      }
      return nodeSpec;
   }

   private NavigationResponse createNavigationResponseWithTreeView(
         ObjectNavigatorNodeSpec nodeObject, String objectToExpandAndSelectInTree) {
      NavigationResponse resp = new NavigationResponse();
      resp.uid = nodeObject.getUid();
      resp.title = nodeObject.title;
      resp.icon = nodeObject.icon;
      resp.viewSpec = nodeObject.getViewOpenedUponFocus();

      // The object to select in the opened view is passed as view state.
      resp.viewState =
            objectToExpandAndSelectInTree != null ? ImmutableMap.of(
                  "selectedObject",
                  objectToExpandAndSelectInTree) : null;
      return resp;
   }

   private NavigationResponse createNavigationResponse(String objectToSelect,
         ObjectSpec objectSpec) {
      // Responses built here carry only the object id as uid and the given view spec; title, icon
      // and viewState stay null.
      NavigationResponse resp = new NavigationResponse();
      resp.uid = objectToSelect;
      resp.viewSpec = objectSpec;

      return resp;
   }
}
