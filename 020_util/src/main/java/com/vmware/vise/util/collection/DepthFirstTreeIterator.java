package com.vmware.vise.util.collection;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * The {@link DepthFirstTreeIterator} is an iterator that flattens a tree into
 * a sequential stream, using a depth-first traversal. For example, if given the
 * following tree:
 * <pre>
 * a
 *    b: a, 1
 *       b1: b, 2
 *       b2: b, 3
 *    c: a, 1
 *       c1: c, 2
 *       c2: c, 3
 * Then the elements will be retrieved in the following order: a, c, c2, c1, b,
 * b2, b1.
 * </pre>
 *
 * @param <T> the container element type of the tree that will be iterated over.
 */
public class DepthFirstTreeIterator<T> implements TreeIterator<T> {

   private static final String INVALID_STATE_MSG =
         "The 'next' method has not yet been called, or the 'remove'/'set' method has already been called.";

   private final Tree<T> _tree;
   /**
    * Nodes still to visit. The top of the stack is returned by the next call to next().
    */
   private final Stack<Node<T>> _fringe;
   /**
    * Null until next() is called, and again after remove() or add(). remove, add and set all
    * require a current node.
    */
   private Node<T> _currentNode;

   /**
    * Constructor.
    *
    * @param tree the tree that will be iterated over.
    *
    * @throws IllegalArgumentException if the supplied tree is <code>null</code>.
    */
   public DepthFirstTreeIterator(Tree<T> tree) {
      _fringe = new Stack<Node<T>>();

      if (tree == null) {
         throw new IllegalArgumentException("Invalid tree.");
      }
      _tree = tree;

      // A tree with a null root yields an iterator with no elements.
      if (tree.getRoot() != null) {
         _fringe.push(tree.getRoot());
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean hasNext() {
      return !_fringe.isEmpty();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Node<T> next() {
      if (!hasNext()) {
         throw new NoSuchElementException();
      }

      _currentNode = _fringe.pop();
      // Children are pushed in list order, so the last child is visited first. This gives the
      // documented order a, c, c2, c1, b, b2, b1.
      registerChildrenForVisiting(_currentNode);
      return _currentNode;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void remove() {
      if (_currentNode == null) {
         throw new IllegalStateException(INVALID_STATE_MSG);
      }

      // Children were already pushed when this node was returned by next(). They are withdrawn
      // first so the removed subtree is not visited. removeAll matches nodes by equals.
      unregisterChildrenFromVisiting(_currentNode);
      removeNode(_currentNode.getParent(), _currentNode);
      // Cleared so that a second remove, or an add or set, without a new next() throws.
      _currentNode = null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void add(Node<T> newNode) {
      if (newNode == null) {
         throw new IllegalArgumentException("Invalid tree node.");
      }

      if (_currentNode == null) {
         throw new IllegalStateException(INVALID_STATE_MSG);
      }

      addNode(_currentNode, newNode);
      // The added node is pushed onto the stack, so the next call to next() returns it before any
      // remaining siblings.
      _fringe.push(newNode);
      _currentNode = null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void set(Node<T> newNode) {
      if (newNode == null) {
         throw new IllegalArgumentException("Invalid node.");
      }

      if (_currentNode == null) {
         throw new IllegalStateException(INVALID_STATE_MSG);
      }

      // The old node's pending children are swapped for those of the replacement, so traversal
      // continues into the new subtree. Further remove, add or set calls act on newNode.
      unregisterChildrenFromVisiting(_currentNode);
      replaceNode(_currentNode.getParent(), _currentNode, newNode);
      registerChildrenForVisiting(newNode);
      _currentNode = newNode;
   }

   /**
    * Removes the {@link Node} from its associated parent. If the parent is
    * <code>null</code>, then the tree will be empty after the method completes.
    *
    * @param parent the parent node.
    * @param node the node to remove.
    */
   private void removeNode(Node<T> parent, Node<T> node) {
      assert node != null;

      if (parent != null) {
         parent.removeChild(node);
      } else {
         _tree.setRoot(null);
      }
   }

   /**
    * Appends the {@link Node} to the supplied parent. If the parent is
    * <code>null</code>, then the new node will become the root of the tree.
    * <p>
    * Note: if the parent is null from some strange reason when this method is
    * invoked then the supplied node will replace the old tree root.
    *
    * @param parent the parent node to which the new node will be appended.
    * @param node the node to append.
    */
   private void addNode(Node<T> parent, Node<T> node) {
      assert node != null;

      if (parent != null) {
         parent.appendChild(node);
      } else {
         _tree.setRoot(node);
      }
   }

   /**
    * Replaces an existing node with a new one. If the parent is <code>null</code>,
    * the new node will become the root of the tree.
    * <p>
    * Note: if the parent is <code>null</code> from some strange reason when
    * this method is invoked then the supplied node replace the old tree root.
    * <p>
    * If it happens that the <code>parent</code> isn't <code>null</code> yet
    * it is unable to find <code>oldNode</code> in the <code>parent</code>'s
    * children list then the supplied <code>newNode</code> is appended to the
    * <code>parent</code>'s children.
    *
    * @param parent the parent node
    * @param oldNode the current node
    * @param newNode the replacement node
    */
   private void replaceNode(Node<T> parent, Node<T> oldNode, Node<T> newNode) {
      assert oldNode != null && newNode != null;

      if (parent != null) {
         // indexOf finds the old node by equals. If it is not found, the new node is appended
         // rather than rejected.
         int index = parent.getChildren().indexOf(oldNode);
         if (index >= 0) {
            parent.setChild(index, newNode);
         } else {
            parent.appendChild(newNode);
         }
      } else {
         _tree.setRoot(newNode);
      }
   }

   /**
    * Removes all child nodes of the supplied <code>node</code> from the nodes
    * that are still to be visited.
    *
    * @param node the node whose child nodes shouldn't be yet visited
    */
   private void unregisterChildrenFromVisiting(Node<T> node) {
      assert node != null;
      List<Node<T>> children = node.getChildren();
      _fringe.removeAll(children);
   }

   /**
    * Registers all child nodes of the supplied <code>node</code> as new
    * nodes to be visited.
    *
    * @param node the {@link Node} whose children will be registered.
    */
   private void registerChildrenForVisiting(Node<T> node) {
      assert node != null;

      List<Node<T>> children = node.getChildren();
      for (Node<T> child : children) {
         _fringe.push(child);
      }
   }
}
