/*
 * Moves file system usage figures between StorageStats objects and maps keyed by name, usedKBytes
 * and totalKBytes. fromArray turns an array of such maps, one per file system, into objects in the
 * same order.
 */
package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * File system statistics.
 */
@data(base = "Object")
public class StorageStats {
   /**
    * File system name.
    */
   public String name;

   /**
    * Used KB size.
    */
   public long usedKBytes;

   /**
    * Total KB size.
    */
   public long totalKBytes;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();

      param.put("name", name);
      param.put("usedKBytes", usedKBytes);
      param.put("totalKBytes", totalKBytes);

      return param;
   }

   static StorageStats fromParam(Map<?, ?> param) {
      StorageStats fss = new StorageStats();

      fss.name = (String) param.get("name");
      fss.usedKBytes = XmlRpcUtil.getLong(param, "usedKBytes");
      fss.totalKBytes = XmlRpcUtil.getLong(param, "totalKBytes");

      return fss;
   }

   static StorageStats[] fromArray(Object[] param) {
      StorageStats[] paramArray = new StorageStats[param.length];
      for (int i = 0; i < param.length; i++) {
         // Each element must be a map, or the cast throws ClassCastException; an empty input
         // yields an empty array.
         paramArray[i] = fromParam((Map<?, ?>) param[i]);
      }
      return paramArray;
   }
}
