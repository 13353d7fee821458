/*
 * Copies the swap-in and swap-out rates between a SwapStats object and a map with keys "inRate"
 * and "outRate". The doubles are boxed on output and read back with XmlRpcUtil.getDouble on input.
 */
package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Swap statistics.
 */
@data(base = "Object")
public class SwapStats {
   /**
    * Rate of data swapped in.
    */
   public double inRate;

   /**
    * Rate of data swapped out.
    */
   public double outRate;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();

      param.put("inRate", inRate);
      param.put("outRate", outRate);

      return param;
   }

   static SwapStats fromParam(Map<?, ?> param) {
      SwapStats ss = new SwapStats();

      ss.inRate = XmlRpcUtil.getDouble(param, "inRate");
      ss.outRate = XmlRpcUtil.getDouble(param, "outRate");

      return ss;
   }
}
