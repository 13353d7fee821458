package com.vmware.vise.search.util;

/**
 * Renders a part of a query as text.
 */
public interface Renderer {
   String render();
}
