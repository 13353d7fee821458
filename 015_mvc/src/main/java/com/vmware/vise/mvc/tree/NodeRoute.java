/*
 * Ordered list of type-id segments, which can be copied from any string collection.
 */
package com.vmware.vise.mvc.tree;

import java.util.ArrayList;
import java.util.Collection;

class NodeRoute extends ArrayList<String> {
   
   public NodeRoute() {
   }

   public NodeRoute(Collection<? extends String> c) {
      super(c);
   }
}
