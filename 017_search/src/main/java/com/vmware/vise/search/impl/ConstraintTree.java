package com.vmware.vise.search.impl;

import com.vmware.vise.util.collection.DepthFirstTreeIterator;
import com.vmware.vise.util.collection.Node;
import com.vmware.vise.util.collection.Tree;
import com.vmware.vise.util.collection.TreeIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps an {@link ConstraintInternal} in a {@link Tree}. 
 * 
 * The tree structure relies on the Constraint's internal Parent/Children Constraints.
 * 
 * The tree is mutable and changes to the underlying constraints will be reflected in the tree.
 * For example, if you get the root node of the tree and change the type of its constraints by
 * setting a parent to one of its children, this should be reflected in the original tree.
 * 
 * Multiple {@link ConstraintNode}s with the same underlying constraint are equal to each other.
 * 
 * @see ConstraintNode
 */
final class ConstraintTree implements Tree<ConstraintInternal> {
   /**
    * Nodes are thin wrappers. The tree's shape comes only from the constraints' parent and child
    * links.
    */
   private Node<ConstraintInternal> _root;
   
   /**
    * @param node
    *    The constraint to wrap in a tree.
    */
   ConstraintTree(ConstraintInternal node) {
      _root = new ConstraintNode(node);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public Node<ConstraintInternal> getRoot() {
      return _root;
   }
   
   /**
    * Sets the tree root.
    * 
    * @param node
    *    The new root for the tree.
    */
   public void setRoot(Node<ConstraintInternal> node) {
      _root = node;
   }
   
   /**
    * Returns a depth-first iterator over the tree.
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public TreeIterator<ConstraintInternal> iterator() {
      // The raw cast adapts the untyped DepthFirstTreeIterator to the typed interface.
      return (TreeIterator) new DepthFirstTreeIterator(this);
   }

   /**
    * Encapsulates an {@link ConstraintInternal} node.
    * 
    * @see ConstraintTree
    */
   public static class ConstraintNode implements Node<ConstraintInternal> {
      private final ConstraintInternal _constraint;
      
      ConstraintNode(ConstraintInternal constraint) {
         _constraint = constraint;
      }
      
      /**
       * Get the encapsulated {@link ConstraintInternal}.
       */
      @Override
      public ConstraintInternal getData() {
         return _constraint;
      }

      /**
       * Get the parent of the underlying {@link ConstraintInternal}.
       */
      public Node<ConstraintInternal> getParent() {
         // Builds a new wrapper on every call. Identity comparison of wrappers fails, so callers
         // must compare with equals.
         ConstraintInternal parentConstraint = _constraint.getParentConstraint();
         if (parentConstraint == null) {
            return null;
         } else {
            return new ConstraintNode(parentConstraint);
         }
      }

      /**
       * Sets the parent of the underlying {@link ConstraintInternal}.
       */
      public void setParent(Node<ConstraintInternal> newParent) {
         // Changes only the parent link. The new parent's child list is not updated, so call
         // appendChild for that.
         ConstraintInternal parentConstraint = 
               (newParent == null) ? null : newParent.getData();
         _constraint.setParentConstraint(parentConstraint);
      }

      /**
       * Appends a child to the underlying {@link ConstraintInternal}.
       */
      public void appendChild(Node<ConstraintInternal> child) {
         // On a leaf constraint this throws UnsupportedOperationException from ConstraintBase.
         _constraint.addChild(child.getData());
      }

      /**
       * Removes a child from the underlying {@link ConstraintInternal}.
       */
      public void removeChild(Node<ConstraintInternal> child) {
         _constraint.removeChild(child.getData());
      }

      /**
       * Get the child at the given index.
       */
      public Node<ConstraintInternal> getChild(int index) {
         // Builds the whole child list on each call. An index out of range throws
         // IndexOutOfBoundsException.
         return getChildren().get(index);
      }

      /**
       * Replaces the child at the given index.
       */
      public void setChild(int index, Node<ConstraintInternal> newChild) {
         _constraint.setChild(index, newChild.getData());
      }
      
      /**
       * Get an unmodifiable list of the node's children.
       */
      public List<Node<ConstraintInternal>> getChildren() {
         // A snapshot: later changes to the constraint's children do not show up in the returned
         // list.
         return toConstraintNodes(_constraint.getChildren());
      }
      
      /**
       * Overridden to perform a comparison on the underlying constraints.
       */
      @Override
      public boolean equals(Object other) {
         if (!(other instanceof ConstraintNode)) {
            return false;
         }
         ConstraintInternal otherConstraint
               = ((ConstraintNode) other).getData();
         // Equality is delegated to the wrapped constraint, so two wrappers for the same
         // constraint are equal.
         return _constraint.equals(otherConstraint);
      }
      
      /**
       * Overridden to use the underlying constraint's hash code.
       */
      @Override
      public int hashCode() {
         int hash = 17;
         // Depends only on the constraint's hash, so it stays consistent with equals: 17 * 31 +
         // constraint hash.
         hash = hash * 31 + _constraint.hashCode();
         return hash;
      }
      
      /**
       * Utility method to wrap an array of {@link ConstraintInternal}s
       * into an unmodifiable list of {@link ConstraintNode}.
       */
      private static List<Node<ConstraintInternal>> toConstraintNodes(
            ConstraintInternal[] constraints) {
         
         List<Node<ConstraintInternal>> cNodes
               = new ArrayList<Node<ConstraintInternal>>(constraints.length);
         for (ConstraintInternal constraint : constraints) {
            cNodes.add(new ConstraintNode(constraint));
         }
         return Collections.unmodifiableList(cNodes);
      }
   }
}
