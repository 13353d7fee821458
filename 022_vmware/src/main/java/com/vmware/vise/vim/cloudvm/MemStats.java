/*
 * Moves total and free memory between a MemStats object and a map with keys "total" and "free".
 * The long values are boxed on output and read back with XmlRpcUtil.getLong on input, with no unit
 * conversion.
 */
package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory statistics.
 */
@data(base = "Object")
public class MemStats {
   /**
    * Total memory available.
    */
   public long total;

   /**
    * Free memory available.
    */
   public long free;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();

      param.put("total", total);
      param.put("free", free);

      return param;
   }

   static MemStats fromParam(Map<?, ?> param) {
      MemStats ms = new MemStats();

      ms.total = XmlRpcUtil.getLong(param, "total");
      ms.free = XmlRpcUtil.getLong(param, "free");

      return ms;
   }
}
