package com.vmware.vise.util.core.dump;

/**
 * Tells where the core dumps of the server are written.
 */
public interface CoreDumpLocator {

   /**
    * @return the path of the folder holding the core dumps
    */
   String getCoreDumpDirectory();
}
