/*
 * Pairs an entity reference, typed only as Object, with a name string.
 */
package com.vmware.vise.core.model.monitor;

import com.vmware.vise.core.model.data;

@data
public class ClientEventEntityInfo {

   public Object entity;
   public String name;
}
