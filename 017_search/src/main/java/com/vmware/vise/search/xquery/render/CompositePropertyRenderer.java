package com.vmware.vise.search.xquery.render;

/**
 * A property renderer made of child renderers.
 */
public interface CompositePropertyRenderer extends PropertyRenderer {
   void addChild(PropertyRenderer renderer);

   void removeChild(PropertyRenderer renderer);

   PropertyRenderer[] getChildren();
}
