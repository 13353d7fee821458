/*
 * Forwards tree navigation requests under /tree to the injected TreeManager. These requests fetch
 * a tree's root nodes, optionally for a context object; the children of a node, given its type and
 * object reference; the path to an object; the types a tree supports; and properties for a batch
 * of object ids. Handlers pass their parameters through unchanged and return the manager's result
 * as the body. Only the properties request checks its input, and only it is restricted to POST.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vise.mvc.tree.TreeManager;
import com.vmware.vise.mvc.tree.TreeNodeItem;
import com.vmware.vise.mvc.tree.TreePath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/tree")
public class TreeController extends ExceptionHandler {
   private static final Log _logger = LogFactory.getLog(TreeController.class);
   private final TreeManager _treeManager;

   @Autowired
   public TreeController(TreeManager treeManager) {
      _treeManager = treeManager;
   }

   @ResponseBody
   @RequestMapping("/root")
   public List<TreeNodeItem> getRoot(@RequestParam("treeId") String treeId,
            @RequestParam(value = "objRef", required = false) String contextObjRef) {
      return _treeManager.getRoot(treeId, contextObjRef);
   }

   @ResponseBody
   @RequestMapping("/children")
   public List<TreeNodeItem> getChildren(@RequestParam("treeId") String treeId,
            @RequestParam("nodeTypeId") String parentTypeId,
            @RequestParam("objRef") String parentObjRef) {
      return _treeManager.getChildren(treeId, parentTypeId, parentObjRef);
   }

   @ResponseBody
   @RequestMapping("/path")
   public TreePath getPath(@RequestParam("treeId") String treeId,
            @RequestParam(value = "rootRef", required = false) String rootObjRef,
            @RequestParam("objRef") String objRef,
            @RequestParam(value = "options", required = false) String options) {
      return _treeManager.getPath(treeId, rootObjRef, objRef, options);
   }

   @ResponseBody
   @RequestMapping("/supportedTypes")
   public List<String> getSupportedTypes(@RequestParam("treeId") String treeId) {
      return _treeManager.getSupportedTypes(treeId);
   }

   /**
    * Retrieves a map of object id and objects' properties
    * from the given list of object id.
    *
    * @param requestParams request params which should contains a
    *                      ArrayList of objects' ids
    * @return the map of given objects' ids and objects's properties
    * @throws Exception
    */
   @ResponseBody
   @RequestMapping(value = "/propertiesByObjectIds", method = RequestMethod.POST)
   public Map<String, Map<String, Object>> getPropertiesByObjectIds(
            @RequestBody Map<String, ArrayList<String>> requestParams)
               throws Exception {
      // The JSON body must carry the id list under the key 'objectIds'. A body without that key is
      // rejected with IllegalArgumentException, while an empty list is passed on to the manager.
      List<String> objectIds = requestParams.get("objectIds");
      if (objectIds == null) {
         throw new IllegalArgumentException("ObjectIds are required.");
      }

      return _treeManager.getPropertiesByObjectIds(objectIds);
   }
}
