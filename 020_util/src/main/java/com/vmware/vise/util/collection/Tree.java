package com.vmware.vise.util.collection;

/**
 * A tree of {@link Node}s.
 *
 * @param <T> the element type
 */
public interface Tree<T> {

   /**
    * @return the root node, or null for an empty tree
    */
   Node<T> getRoot();

   void setRoot(Node<T> root);

   /**
    * @return an iterator over all nodes of the tree
    */
   TreeIterator<T> iterator();
}
