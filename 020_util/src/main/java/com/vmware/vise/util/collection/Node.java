package com.vmware.vise.util.collection;

import java.util.List;

/**
 * A node of a {@link Tree}: holds one element and links to its parent and
 * children.
 *
 * @param <T> the element type
 */
public interface Node<T> {

   T getData();

   /**
    * @return the parent node, or null for the root
    */
   Node<T> getParent();

   void setParent(Node<T> parent);

   /**
    * @return the child nodes in order
    */
   List<Node<T>> getChildren();

   Node<T> getChild(int index);

   /**
    * Replaces the child at the given index.
    */
   void setChild(int index, Node<T> node);

   /**
    * Adds a child after the existing ones and makes this node its parent.
    */
   void appendChild(Node<T> node);

   /**
    * Removes the child and clears its parent.
    */
   void removeChild(Node<T> node);
}
