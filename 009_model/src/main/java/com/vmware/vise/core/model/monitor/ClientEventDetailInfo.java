/*
 * Holds an event's descriptive text in public string fields with no logic: key, descriptions,
 * category, four formatOn variants and a full format.
 */
package com.vmware.vise.core.model.monitor;

import com.vmware.vise.core.model.data;

@data
public class ClientEventDetailInfo {

   public String key;
   public String description;
   public String category;
   public String longDescription;
   public String formatOnComputeResource;
   public String formatOnHost;
   public String formatOnVm;
   public String formatOnDatacenter;
   public String fullFormat;
}
