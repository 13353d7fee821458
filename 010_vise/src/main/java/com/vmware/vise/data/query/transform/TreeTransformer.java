package com.vmware.vise.data.query.transform;

import com.vmware.vise.util.collection.Node;
import com.vmware.vise.util.collection.Tree;
import com.vmware.vise.util.collection.TreeIterator;

/**
 * Built out of a node {@link Transformer} (similar to the visitor pattern),
 * this transformer performs a <i>depth first</i> traversal of a {@link Tree}
 * instance and applies its node transformer on it.
 *
 * <p>
 * The tree iterator used by this transformer is assumed to guarantee that
 * <code>tree.get(Cursor)</code> is not <code>null</code> upon a call to
 * <code>next()</code>. If that assumption is correct, this transformer is not
 * expected to encounter null {@link Node} instances.
 *
 * @see Transformer
 */
public class TreeTransformer<T> implements Transformer<Tree<T>, Tree<T>> {
   private final Transformer<Node<T>, Node<T>> _transformer;

   public TreeTransformer(Transformer<Node<T>, Node<T>> nodeTransformer) {
      // A null node transformer is rejected here so that transform() never calls through a null
      // delegate.
      if (nodeTransformer == null) {
         throw new IllegalArgumentException("Invalid transformer.");
      }
      _transformer = nodeTransformer;
   }


   /**
    * Performs a <i>depth-first</i> traversal of the tree indicated by
    * <code>data</code> and applies the node transformation. The original
    * structure is rewritten as a result of the transformation. The
    * {@link Tree.Cursor} is NOT changed within this transformation.
    *
    * @param tree
    *           The tree to be transformed
    * @return The transformer result for the tree by aggregating the results of
    *         the '_transformer.transform()' calls.
    */
   @Override
   public Result<Tree<T>> transform(Tree<T> tree) {
      boolean isTransformed = false;
      TransformationException ex = null;
      // The tree must be non-null.
      final TreeIterator<T> iterator = tree.iterator();
      while (iterator.hasNext()) {
         final Node<T> currentNode = iterator.next();
         final Result<Node<T>> result = transformNode(iterator, currentNode);
         isTransformed = isTransformed || result.isTransformed();
         // Errors from all nodes are merged, and a failing node does not stop the traversal.
         ex = TransformUtil.getCompositeError(ex, result.getError());
      }
      // The same tree instance is returned; any changes were written into it through the iterator.
      return new Result<Tree<T>>(tree, isTransformed, ex);
   }

   private Result<Node<T>> transformNode(
      TreeIterator<T> iterator,
      Node<T> node) {
      final Result<Node<T>> result = _transformer.transform(node);
      final Node<T> transformedNode = result.getData();
      // The node is replaced only when the result says it was transformed. Data returned without
      // that flag is ignored.
      if (result.isTransformed()) {
         iterator.set(transformedNode);
      }
      return result;
   }
}
