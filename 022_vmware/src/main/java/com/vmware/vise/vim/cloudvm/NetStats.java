/*
 * Carries per-interface packet and byte counters between loosely typed maps and NetStats objects,
 * in both directions. fromArray builds one object per map, and the field nic travels under the key
 * "interface".
 */
package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Network statistics.
 */
@data(base = "Object")
public class NetStats {
   /**
    * Network interface the stats are related to.
    */
   public String nic;

   /**
    * Received packets.
    */
   public long rxPackets;

   /**
    * Transmitted packets.
    */
   public long txPackets;

   /**
    * Received bytes.
    */
   public long rxBytes;

   /**
    * Transmitted bytes.
    */
   public long txBytes;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();

      param.put("interface", nic);
      param.put("rxPackets", rxPackets);
      param.put("txPackets", txPackets);
      param.put("rxBytes", rxBytes);
      param.put("txBytes", txBytes);

      return param;
   }

   static NetStats fromParam(Map<?, ?> param) {
      NetStats ns = new NetStats();

      // The key is "interface" rather than the field name, matching what toParam writes; a value
      // that is not a String throws ClassCastException.
      ns.nic = (String) param.get("interface");
      ns.rxPackets = XmlRpcUtil.getLong(param, "rxPackets");
      ns.txPackets = XmlRpcUtil.getLong(param, "txPackets");
      ns.rxBytes = XmlRpcUtil.getLong(param, "rxBytes");
      ns.txBytes = XmlRpcUtil.getLong(param, "txBytes");

      return ns;
   }

   static NetStats[] fromArray(Object[] param) {
      NetStats[] paramArray = new NetStats[param.length];
      // Each element must be a map, and the results keep the input order and length.
      for (int i = 0; i < param.length; i++) {
         paramArray[i] = fromParam((Map<?, ?>) param[i]);
      }
      return paramArray;
   }
}
