package com.vmware.vise.util;

/**
 * An object with a unique id.
 */
public interface IUID {

   String getUid();

   void setUid(String uid);
}
