/*
 * Presents a Constraint graph as a generic tree: each ConstraintNode wraps one constraint, and its
 * child nodes are built fresh on every getChildren call from a composite's nested constraints or a
 * relational constraint's single related constraint. Edits made through a node write straight into
 * the wrapped constraints' fields, so those constraints are the shared state and the node objects
 * are short-lived views. clone rebuilds the tree bottom up, making a copy of each constraint with
 * ObjectUtil.shallowCopy and re-linking the copied children onto it.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.collection.DepthFirstTreeIterator;
import com.vmware.vise.util.collection.Node;
import com.vmware.vise.util.collection.Tree;
import com.vmware.vise.util.collection.TreeIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * {@link Tree} implementation with an underlying {@link Constraint} tree. Can
 * be considered flyweight wrapper.
 */
public final class ConstraintTree implements Tree<Constraint>, Cloneable {

   /**
    * Replaceable through setRoot; the iterator and clone both start from it.
    */
   private Node<Constraint> _root;

   public ConstraintTree(Constraint rootConstraint) {
      this._root = new ConstraintNode(rootConstraint);
   }
   
   /**
    * Used by clone to wrap a root that is already built.
    */
   private ConstraintTree(Node<Constraint> root) {
      this._root = root;
   }

   @Override
   public Node<Constraint> getRoot() {
      return _root;
   }
   
   public void setRoot(Node<Constraint> root) {
      this._root = root;
   }
   
   @Override
   public TreeIterator<Constraint> iterator() {
      // The raw cast is needed because the depth-first iterator is built without a type argument.
      return (TreeIterator) new DepthFirstTreeIterator(this);
   }
   
   @Override
   public ConstraintTree clone() {
      // Children are copied before their parent, so each parent copy is rebuilt from finished
      // child copies.
      Node<Constraint> newRoot = copy(this._root);
      return new ConstraintTree(newRoot);
   }

   private Node<Constraint> copy(Node<Constraint> node) { 
      // Reading the children here creates new wrapper nodes and sets their parent to this node as
      // a side effect.
      final Collection<Node<Constraint>> children = node.getChildren();
      final Collection<Node<Constraint>> copies = new ArrayList<Node<Constraint>>(children.size());
      for (Node<Constraint> child : children) {
         copies.add(copy(child));
      }
      return newNode(node, copies);
   }
   
   private Node<Constraint> newNode(Node<Constraint> node, Collection<Node<Constraint>> copies) {
      // A node with no constraint is copied as an empty node, and its copied children are
      // discarded because there is nothing to attach them to.
      if (node.getData() == null) {
         return new ConstraintNode(null);
      }
      // clearChildren assigns a new empty array or null instead of altering the existing array, so
      // whatever child references the copy holds are dropped before the copied children are
      // appended in their original order. For a leaf constraint the clear does nothing and the
      // copy list is empty, so appendChild, which would throw, is never reached.
      Constraint constraintCopy = ObjectUtil.shallowCopy(node.getData(), node.getData().getClass());
      ConstraintNode newNode = new ConstraintNode(constraintCopy);
      newNode.clearChildren();
      for (Node<Constraint> copy : copies) { 
         newNode.appendChild(copy);
      }
      return newNode;
   }
   
   /**
    * Wrapper for the constraint type for generic operations.
    * 
    */
   public static class ConstraintNode implements Node<Constraint> {
      
      /**
       * Equality and hash code of the node go entirely by this constraint.
       */
      private final Constraint _constraint;
      
      /**
       * Set by whoever produced the node; getChildren sets it on each fresh child, and the remove
       * and clear methods reset it to null.
       */
      private Node<Constraint> _parent;
      
      public ConstraintNode(Constraint constraint) {
         this._constraint = constraint;
      }
      
      @Override
      public Constraint getData() {
         return _constraint;
      }

      public Node<Constraint> getParent() {
         return _parent;
      }
      
      @Override
      public void setParent(Node<Constraint> parent) {
         this._parent = parent;
      }
      
      /**
       * On a composite the nested array is copied one element longer with the child last, for
       * example 2 nested constraints become 3. On a relational constraint the related constraint
       * is replaced, and on a leaf an UnsupportedOperationException is thrown.
       */
      public void appendChild(Node<Constraint> node) {
         Constraint parent = this.getData();
         Constraint child = node.getData();
         addChild(parent, child);
         node.setParent(this);
      }
      
      /**
       * A relational constraint's related constraint is cleared only when it equals the given
       * child.
       */
      public void removeChild(Node<Constraint> node) {
         Constraint parent = this.getData();
         Constraint child = node.getData();
         removeChild(parent, child);
         node.setParent(null);
      }
      
      /**
       * The children are read before the clear so that those wrappers can have their parent reset
       * afterwards; on a leaf the constraint is left unchanged.
       */
      public void clearChildren() {
         List<Node<Constraint>> children = getChildren();
         clearChildren(this.getData());
         unregisterParent(children);
      }
      
      public Node<Constraint> getChild(int index) {
         return this.getChildren().get(index);
      }

      /**
       * Replaces rather than inserts: a composite accepts only an existing index, a relational
       * constraint only index 0.
       */
      public void setChild(int index, Node<Constraint> node) {
         Constraint parent = this.getData();
         Constraint child = node.getData();
         setChild(parent, index, child);
         node.setParent(this);
      }
      
      /**
       * Each call returns new wrapper objects, so nodes from different calls are distinct objects
       * and should be compared with equals. The list is unmodifiable, so structural changes must
       * go through the node methods.
       */
      @Override
      public List<Node<Constraint>> getChildren() {
         Constraint data = getData();
         List<Node<Constraint>> result = toConstraintNodes(getChildren(data));
         registerParent(result, this);
         return Collections.unmodifiableList(result);
      }
      
      @Override
      public boolean equals(Object obj) { 
         if(!(obj instanceof ConstraintNode)) {
            return false;
         } 
         Constraint other = ((ConstraintNode)obj).getData();
         return this._constraint.equals(other);
      }

      @Override
      public int hashCode() {
         // For a constraint hash of 5 the result is 31 * 17 + 5 = 532.
         final int prime = 17;
         return 31 * prime + this._constraint.hashCode();
      }
      
      private static List<Node<Constraint>> toConstraintNodes(Constraint[] constraints) {
         List<Node<Constraint>> result = new ArrayList<>(constraints.length);
         for (Constraint constraint : constraints) {
            result.add(new ConstraintNode(constraint));
         }
         return result;
      }

      private static void registerParent(Collection<Node<Constraint>> nodes, Node<Constraint> parent) {
         for (Node<Constraint> node : nodes) {
            node.setParent(parent);
         }
      }

      private static void unregisterParent(Collection<Node<Constraint>> nodes) {
         for (Node<Constraint> node : nodes) {
            node.setParent(null);
         }
      }
      
      /**
       * A relational constraint with no related constraint yields a one-element array holding
       * null, which becomes a node with null data.
       */
      private static Constraint[] getChildren(Constraint constraint) {
         if (constraint instanceof CompositeConstraint) {
            return ((CompositeConstraint)constraint).nestedConstraints;
         } else if (constraint instanceof RelationalConstraint) {
            RelationalConstraint relationalConstraint = (RelationalConstraint)constraint;
            return new Constraint[]{ relationalConstraint.constraintOnRelatedObject };
         }
         // Any constraint that is neither composite nor relational is treated as a leaf with no
         // children.
         return new Constraint[]{};
      }
      
      private static void addChild(Constraint parent, Constraint child) {
         if (parent instanceof CompositeConstraint) {
            CompositeConstraint compositeConstraint = (CompositeConstraint)parent;
            Constraint[] newNesteds = Arrays.copyOf(
                  compositeConstraint.nestedConstraints, compositeConstraint.nestedConstraints.length + 1);
            newNesteds[newNesteds.length - 1] = child;
            compositeConstraint.nestedConstraints = newNesteds;
         } else if (parent instanceof RelationalConstraint) {
            RelationalConstraint relationalConstraint = (RelationalConstraint)parent;
            relationalConstraint.constraintOnRelatedObject = child;
         } else {
            throw new UnsupportedOperationException("Cannot perform this operation on leaf constraint.");
         }
      }
      
      private static void removeChild(Constraint parent, Constraint child) {
         if (parent instanceof CompositeConstraint) {
            CompositeConstraint compositeConstraint = (CompositeConstraint)parent;
            // Only the first nested constraint that equals the child is removed.
            List<Constraint> newNesteds = new ArrayList<>(Arrays.asList(compositeConstraint.nestedConstraints));
            // The array shrinks by one when a match is found and keeps its length otherwise.
            newNesteds.remove(child);
            compositeConstraint.nestedConstraints = newNesteds.toArray(new Constraint[newNesteds.size()]);
         } else if (parent instanceof RelationalConstraint) {
            RelationalConstraint relationalConstraint = (RelationalConstraint)parent;
            if (relationalConstraint.constraintOnRelatedObject.equals(child)) {
               relationalConstraint.constraintOnRelatedObject = null;
            }
         } else {
            throw new UnsupportedOperationException("Cannot perform this operation on leaf constraint.");
         }
      }
      
      private static void setChild(Constraint parent, int index, Constraint child) {
         if (parent instanceof CompositeConstraint) {
            CompositeConstraint compositeConstraint = (CompositeConstraint)parent;
            if (index < 0 || index >= compositeConstraint.nestedConstraints.length) { 
               throw new IllegalArgumentException("Invalid is out of range.");
            }
            // The existing nested array is written in place, so anything else holding that array
            // sees the change.
            compositeConstraint.nestedConstraints[index] = child;
         } else if (parent instanceof RelationalConstraint) {
            RelationalConstraint relationalConstraint = (RelationalConstraint)parent;
            if (index != 0) {
               throw new IllegalArgumentException("Invalid is out of range.");
            }
            relationalConstraint.constraintOnRelatedObject = child;
         } else {
            throw new UnsupportedOperationException("Cannot perform this operation on leaf constraint.");
         }
      }
      
      /**
       * Unlike the other edit helpers, a leaf is silently left unchanged here instead of causing
       * an exception.
       */
      private static void clearChildren(Constraint parent) {
         if (parent instanceof CompositeConstraint) {
            CompositeConstraint compositeConstraint = (CompositeConstraint)parent;
            compositeConstraint.nestedConstraints = new Constraint[0];
         } else if (parent instanceof RelationalConstraint) {
            RelationalConstraint relationalConstraint = (RelationalConstraint)parent;
            relationalConstraint.constraintOnRelatedObject = null;
         }
      }
   }
}
