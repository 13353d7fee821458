/*
 * Abstract type hierarchy in which subclasses fill root and the nodes map from type id to child
 * ids.
 */
package com.vmware.vise.mvc.tree;

import java.util.HashMap;
import java.util.Map;

public abstract class Tree {

    private final String _id = getClass().getSimpleName() ;

    protected abstract void buildRoot();
    protected abstract void buildNodes();

    protected String root;
    protected final Map<String, String[]> nodes = new HashMap<>();

    /**
     * Runs the abstract builders, root first, before any subclass field initializers execute.
     */
    Tree() {
        buildRoot();
        buildNodes();
    }

    public String getId() {
        return _id;
    }

    public String getRoot() {
        return root;
    }

    public String[] getChildren(String typeId) {
      return nodes.get(typeId);
    }

    public boolean hasChildren(String typeId) {
      String[] children = getChildren(typeId);
      // Missing and empty child arrays both count as leaves.
      return children != null && children.length > 0;
    }

}
