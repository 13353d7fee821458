/*
 * Moves uptime and idle time between SystemStats objects and maps keyed "uptime" and "idle".
 * toParam boxes the doubles, fromParam reads them with XmlRpcUtil.getDouble, and fromArray
 * converts a whole array of such maps.
 */
package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * VM guest system statistics.
 */
@data(base = "Object")
public class SystemStats {
   /**
    * Uptime.
    */
   public double uptime;

   /**
    * Idle time.
    */
   public double idle;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();

      param.put("uptime", uptime);
      param.put("idle", idle);

      return param;
   }

   static SystemStats fromParam(Map<?, ?> param) {
      SystemStats ss = new SystemStats();

      ss.uptime = XmlRpcUtil.getDouble(param, "uptime");
      ss.idle = XmlRpcUtil.getDouble(param, "idle");

      return ss;
   }

   static SystemStats[] fromArray(Object[] param) {
      SystemStats[] paramArray = new SystemStats[param.length];
      for (int i = 0; i < param.length; i++) {
         // Result index i comes from input index i, and each element must be a map.
         paramArray[i] = fromParam((Map<?, ?>) param[i]);
      }
      return paramArray;
   }
}
