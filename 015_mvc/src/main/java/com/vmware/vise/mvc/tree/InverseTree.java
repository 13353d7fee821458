/*
 * Indexes routes by type id for a Tree, keeping for each type a list of NodeRoute values where no
 * two are equal once the segments of self-chaining types are removed. Register self-chaining types
 * through addSelfChaining before adding routes, because addRoute checks that set at the time of
 * each call.
 */
package com.vmware.vise.mvc.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class InverseTree {
   
   Tree _tree;
   Map<String, List<NodeRoute>> _typeRoutes = new HashMap<String, List<NodeRoute>>();
   Set<String> _selfChaining = new HashSet<String>();

   InverseTree(Tree tree) {
      _tree = tree;
   }
   
   public Tree getRealTree() {
      return _tree;
   }

   void addRoute(String type, NodeRoute nodeRoute) {
      boolean add = true;
      List<NodeRoute> list = _typeRoutes.get(type);
      if ( list == null ) {
         list = new ArrayList<NodeRoute>();
         _typeRoutes.put(type, list);
      }
      // keep the longer route
      int i = 0;
      while(i < list.size()) {
         NodeRoute existing = list.get(i);
         // Routes match when they are equal after dropping self-chaining segments. With F
         // self-chaining, [A, F, F, B] and [A, F, B] both reduce to [A, B], so the longer one
         // stays in that slot.
         if ( removeSelfChaining(existing).equals(removeSelfChaining(nodeRoute)) ) {
            if ( existing.size() < nodeRoute.size() )
               list.set(i, nodeRoute);
            add = false;
            break;
         }
         i++;
      }
      if ( add )
         list.add(nodeRoute);
   }

   List<NodeRoute> getRoutes(String type) {
      List<NodeRoute> routes = _typeRoutes.get(type);
      // Unknown types get the shared immutable empty list.
      return routes == null? Collections.EMPTY_LIST : routes;
   }
   
   void addSelfChaining(String type) {
      _selfChaining.add(type);
   }
   
   boolean isSelfChaining(String type) {
      return _selfChaining.contains(type);
   }
   
   private NodeRoute removeSelfChaining(NodeRoute nodeRoute) {
      NodeRoute route = new NodeRoute();
      for(String seg : nodeRoute) {
         if ( !isSelfChaining(seg) )
            route.add(seg);
      }
      return route;
   }
}
