/*
 * Copies the three load figures, min1, min5 and min15, between a LoadStats object and a map keyed
 * by the same names. They go out as boxed doubles and come back through XmlRpcUtil.getDouble, with
 * no scaling in either direction.
 */
package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Load statistics.
 */
@data(base = "Object")
public class LoadStats {
   /**
    * Short sliding timeframe.
    */
   public double min1;

   /**
    * Medium sliding timeframe.
    */
   public double min5;

   /**
    * Long sliding timeframe
    */
   public double min15;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();

      param.put("min1", min1);
      param.put("min5", min5);
      param.put("min15", min15);

      return param;
   }

   static LoadStats fromParam(Map<?, ?> param) {
      LoadStats ls = new LoadStats();

      ls.min1 = XmlRpcUtil.getDouble(param, "min1");
      ls.min5 = XmlRpcUtil.getDouble(param, "min5");
      ls.min15 = XmlRpcUtil.getDouble(param, "min15");

      return ls;
   }
}
