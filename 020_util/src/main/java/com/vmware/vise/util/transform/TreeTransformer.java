package com.vmware.vise.util.transform;

import com.vmware.vise.util.collection.Node;
import com.vmware.vise.util.collection.Tree;
import com.vmware.vise.util.collection.TreeIterator;

/**
 * Applies a node transformer to every node of a tree, depth first. A node
 * whose result is transformed is replaced in the tree by the result's node.
 *
 * @param <T> the element type of the tree
 */
public class TreeTransformer<T> implements Transformer<Tree<T>> {

   private final Transformer<Node<T>> _nodeTransformer;

   public TreeTransformer(Transformer<Node<T>> nodeTransformer) {
      if (nodeTransformer == null) {
         throw new IllegalArgumentException("Invalid transformer.");
      }
      _nodeTransformer = nodeTransformer;
   }

   /**
    * Transforms the tree in place.
    *
    * @return the same tree; transformed if any node was, with the errors of
    *    all nodes
    */
   @Override
   public Result<Tree<T>> transform(Tree<T> tree) {
      boolean transformed = false;
      TransformationException error = null;
      TreeIterator<T> iterator = tree.iterator();
      while (iterator.hasNext()) {
         Result<Node<T>> result = _nodeTransformer.transform(iterator.next());
         if (result.isTransformed()) {
            iterator.set(result.getData());
            transformed = true;
         }
         error = TransformUtil.getCompositeError(error, result.getError());
      }
      return new Result<Tree<T>>(tree, transformed, error);
   }
}
