package com.vmware.vise.mvc.tree;

import java.util.List;

/**
 * The paths of one object in a tree, sent as a Json object.
 * options: the options of the request, echoed
 * paths: each path as the uids of its objects, from the start object on
 */
public class TreePath {
   public String options;
   public List<List<String>> paths;
}
