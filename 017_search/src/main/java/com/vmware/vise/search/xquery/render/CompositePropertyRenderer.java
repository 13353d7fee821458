package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.util.Renderer;

/**
 * A property renderer made of child renderers.
 */
public interface CompositePropertyRenderer extends Renderer {
   void addChild(PropertyRenderer renderer);

   void removeChild(PropertyRenderer renderer);

   PropertyRenderer[] getChildren();
}
