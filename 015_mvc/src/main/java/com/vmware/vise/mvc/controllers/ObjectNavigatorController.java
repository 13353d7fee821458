/*
 * Provides GET endpoints under /navigator that hand each request to the object navigator managers.
 * The category tree, either its root or a node by id, comes from ObjectNavigatorManager.
 * Navigation to a target view goes to ObjectNavigatorNavigationManager, and its response is
 * returned as it is.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vise.mvc.objectnavigator.ObjectNavigatorManager;
import com.vmware.vise.mvc.objectnavigator.ObjectNavigatorNavigationManager;
import com.vmware.vise.mvc.objectnavigator.model.CategoryNode;
import com.vmware.vise.mvc.objectnavigator.model.NavigationResponse;
import com.vmware.vise.util.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for navigation data
 */
@Controller
@RequestMapping("/navigator")
public class ObjectNavigatorController extends ExceptionHandler {

   private final ObjectNavigatorManager _objectNavigatorManager;
   private final ObjectNavigatorNavigationManager _objectNavigatorNavigationManager;

   @Autowired
   public ObjectNavigatorController(ObjectNavigatorManager objectNavigatorManager,
         ObjectNavigatorNavigationManager objectNavigatorNavigationManager) {
      _objectNavigatorManager = objectNavigatorManager;
      _objectNavigatorNavigationManager = objectNavigatorNavigationManager;
   }

   @RequestMapping(value = "/root", method = RequestMethod.GET)
   @ResponseBody
   public CategoryNode getRootElement() throws Exception {
      // Whatever the manager returns as the root category node is serialized as the response body.
      return _objectNavigatorManager.getRoot();
   }

   @RequestMapping(value = "/node", method = RequestMethod.GET)
   @ResponseBody
   public CategoryNode getCategoryNode(@RequestParam (value = "nodeId", required = false) String nodeId)
         throws Exception {
      // A missing or empty nodeId falls back to the root node's uid, so /node with no parameter
      // returns the root node's data.
      if (nodeId == null || StringUtil.isNullOrEmpty(nodeId)) {
         nodeId = _objectNavigatorManager.getRoot().uid;
      }
      return _objectNavigatorManager.getCategoryNode(nodeId);
   }

   /**
    * Dispatch the navigation response to further navigate to the required view.
    */
   @RequestMapping(value = "/navigate/{targetViewId:.*}", method = RequestMethod.GET)
   @ResponseBody
   public NavigationResponse handleNavigation(
         @PathVariable("targetViewId") String targetViewId,
         @RequestParam (value = "context",       required = false) String modelKey,
         @RequestParam (value = "navigator",     required = false) String navigator,
         @RequestParam (value = "prevNavigator", required = false) String prevNavigator) throws Exception {

      // The four values are passed through unchanged; the context parameter arrives as modelKey,
      // and any of the three optional ones may be null.
      return _objectNavigatorNavigationManager
            .handleNavigationRequest(targetViewId, modelKey, navigator, prevNavigator);
   }
}
