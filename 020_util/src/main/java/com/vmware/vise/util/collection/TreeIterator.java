package com.vmware.vise.util.collection;

import java.util.Iterator;

/**
 * Iterates over the nodes of a {@link Tree} and lets the caller change the
 * tree at the current node.
 *
 * @param <T> the element type
 */
public interface TreeIterator<T> extends Iterator<Node<T>> {

   /**
    * Appends a child to the node last returned by {@link #next()}.
    */
   void add(Node<T> node);

   /**
    * Replaces the node last returned by {@link #next()}.
    */
   void set(Node<T> node);
}
