/*
 * Turns one plugin.xml extension element, for a named extension point, into XML text.
 */
package com.vmware.vise.vim.extension.flex;

import org.w3c.dom.Element;

interface ExtensionHandler {
   String handle(String extensionPoint, Element extension);
}
