package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IdVersionPair;

import java.util.Set;

/**
 * An interface used for filtering extensionsinfo based on some filter logic.
 *
 */
public interface ExtensionFilter {

   /**
    * Filter the passed collection of extensions in place based on some logic
    *
    * @param packageRefs
    */
   void filterPackages(Set<IdVersionPair> packageRefs);
}
