/*
 * Serves GET /navigation/data/{extensionId}, building a tree of NavigationNode objects that leads
 * from a host extension down to the requested extension. When an objectId is given, it first
 * checks with a total-count query that the object exists. It then tries each host path from the
 * extension service, probing it level by level with processNavigationNode, which adds every hosted
 * child of a node and marks one as active. The first path that probes through ends the search.
 * After that, the walk goes on below the last active node, taking the first IUID child each time,
 * until no such child is left, and the top node is returned.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.mvc.navigation.NavigationNode;
import com.vmware.vise.util.IUID;
import com.vmware.vise.util.ValidationUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class NavigationServiceController extends ExceptionHandler {
   private static final Log _logger = LogFactory
         .getLog(NavigationServiceController.class);

   private final ExtensionService _extensionService;
   private final ObjectReferenceService _objRefService;
   private final QueryServiceFactory _queryServiceFactory;

   @Autowired
   public NavigationServiceController(QueryServiceFactory queryServiceFactory,
         ExtensionService extensionService,
         @Qualifier("objectReferenceService") ObjectReferenceService objRefService) {
      _queryServiceFactory = queryServiceFactory;
      _extensionService = extensionService;
      _objRefService = objRefService;
   }

   @RequestMapping(value = "/navigation/data/{extensionId:.*}", method = RequestMethod.GET)
   @ResponseBody
   public NavigationNode getNavigationData(
         @PathVariable("extensionId") String extensionId,
         @RequestParam (value = "objectId", required = false) String objectId)
         throws Exception {

      ValidationUtil.paramsNotNull(extensionId);

      if (objectId != null) {
         // A missing object is answered with an error node instead of a tree, before any extension
         // lookup.
         if (!objectExists(_objRefService.getReference(objectId, true))) {
            NavigationNode navigationNode = new NavigationNode();
            navigationNode.error = NavigationNode.ErrorType.OBJECT_NOT_FOUND;
            return navigationNode;
         }
      }

      ExtensionInfo[][] extInfoPaths = _extensionService
            .getExtensionHosts(extensionId);
      if (extInfoPaths == null || extInfoPaths.length == 0) {
         _logger.warn("No navigation path found for: " + extensionId);
         // the extensionId is not valid.
         return null;
      }

      NavigationNode lastProcessedNode = null;
      NavigationNode node = null;
      // Each path lists extensions from the host down; extInfoPath[0] is the top extension whose
      // object becomes the root node.
      for (ExtensionInfo[] extInfoPath : extInfoPaths) {
         if (extInfoPath[0].getExtendedPointIds().length > 1) {
            // the extension is used a child node and not a host
            continue;
         }

         Map<String, Object> filterContext = ExtensionServiceUtil
               .getFilterContext(_objRefService, objectId);

         NavigationNode rootExtObjectNode = new NavigationNode();
         rootExtObjectNode.extensionObject = _extensionService.getExtensionObject(
               extInfoPath[0], filterContext, false);

         node = rootExtObjectNode;
         lastProcessedNode = node;

         // Probing adds children to rootExtObjectNode as it goes, even for a path that turns out
         // to fail.
         PathResult pathResult = probeExtensionPath(objectId, lastProcessedNode,
               extInfoPath);
         if (pathResult.isDesiredExtension) {
            // node still points at rootExtObjectNode, so the returned tree holds the whole probed
            // path, and the walk below continues under its last active node.
            lastProcessedNode = pathResult.navigationNode;
            break;
         }
         // After a failed probe, a fresh node with the same root extension object replaces the
         // partly filled one; if no later path succeeds, the walk below explores it using default
         // (first) children.
         node = new NavigationNode();
         node.extensionObject = rootExtObjectNode.extensionObject;
         lastProcessedNode = node;
      }

      // This is null when the loop never built a node, because every path was skipped, or when the
      // probe's last step found no active child; node is returned as it is.
      if (lastProcessedNode == null) {
         // no node left to explore
         return node;
      }

      while (lastProcessedNode != null) {
         if (lastProcessedNode.extensionObject instanceof IUID) {
            // A null activeUid makes each level activate its first IUID child, and the loop ends
            // when a level has no such child.
            lastProcessedNode = processNavigationNode(lastProcessedNode, objectId, null);
         } else {
            _logger.warn("Can't explore the navigation path any further as extension object is not an IUID.");
            break;
         }
      }

      return node;
   }

   private boolean objectExists(Object modelKey) {
      QueryService queryService = _queryServiceFactory.getQueryService();

      String objectType = _objRefService.getResourceObjectType(modelKey);

      // Counts the objects of the reference's resource type whose @modelKey equals it; any
      // non-zero total means the object exists.
      long count = queryService.select().withTotalCount()
            .from(objectType)
            .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, modelKey)
            .fetch().getTotalCount();

      return count != 0;
   }

   /**
    * Result of probing one path: whether every intermediate level loaded, and the active node
    * reached at its end.
    */
   private static class PathResult {
      public boolean isDesiredExtension;
      public NavigationNode navigationNode;

      public PathResult(boolean isDesiredExtension,
            NavigationNode navigationNode) {
         this.isDesiredExtension = isDesiredExtension;
         this.navigationNode = navigationNode;
      }
   }

   private PathResult probeExtensionPath(String objectId,
         NavigationNode parentNavigationNode,
         ExtensionInfo[] extensionPath)
         throws Exception {

      // probe the entire extension path to see if all the objects specified by
      // the extension path can be loaded succesfully.
      NavigationNode node = parentNavigationNode;
      // For path [A, B, C], step 0 fills A's children and activates B, step 1 fills B's children
      // and activates C, and step 2 fills C's children and activates its first IUID child.
      for (int i = 0; i < extensionPath.length; i++) {
         String activeUid = null;
         if (i + 1 < extensionPath.length) {
            // we try to determine which node should be active
            activeUid = extensionPath[i + 1].getId();
         }

         NavigationNode lastProcessedNode = processNavigationNode(node,
               objectId, activeUid);
         // Only the final step may find no active child; then the result is a success whose node
         // is null.
         if (lastProcessedNode == null && i != extensionPath.length - 1) {
            // an intermediate node of the path could not be loaded
            return new PathResult(false, null);
         }

         node = lastProcessedNode;
      }

      return new PathResult(true, node);
   }

   private NavigationNode processNavigationNode(NavigationNode parentNavigationNode,
         String objectId,
         String activeUid)
         throws Exception {
      // Only an IUID extension object has a uid under which hosted children can be looked up.
      if (!(parentNavigationNode.extensionObject instanceof IUID)) {
         _logger.warn("Cant explore the navigation path any further as extension object is not an IUID.");
         return null;
      }

      IUID iuid = (IUID)parentNavigationNode.extensionObject;
      List<Object> childExtensionObjects = ExtensionServiceUtil
            .getHostedExtensionObjectsByExtensionId(
                  _extensionService, iuid.getUid(), _objRefService, objectId);

      return processChildren(parentNavigationNode, childExtensionObjects, activeUid);
   }

   /**
    * Adds every child object as a node and returns the active one: the first IUID child whose uid
    * equals activeUid, or the first IUID child when activeUid is null.
    */
   private NavigationNode processChildren(NavigationNode parentNavigationNode,
         List<Object> childExtensionObjects,
         String activeUid) {
      NavigationNode lastProcessedNode = null;

      for (int i = 0; i < childExtensionObjects.size(); i++) {
         Object childObject = childExtensionObjects.get(i);

         NavigationNode childNode = new NavigationNode();
         childNode.extensionObject = childObject;

         // All children are attached, including non-IUID ones and those after the active one.
         parentNavigationNode.children.add(childNode);

         if (lastProcessedNode == null) {
            if (childObject instanceof IUID) {
               IUID iuid = (IUID)childObject;

               // activeUid is set from the first IUID child seen, so that child then matches
               // itself on the next line.
               if (activeUid == null) {
                  // use the first object as default active node
                  activeUid = iuid.getUid();
               }

               if (activeUid.equals(iuid.getUid())) {
                  parentNavigationNode.childIndexToActivate = i;
                  lastProcessedNode = childNode;
               }
            }
         }
      }
      // This is null when no IUID child matched, and childIndexToActivate is then left unchanged.
      return lastProcessedNode;
   }
}
