/*
 * Translates guest routing table entries between NetworkRoute objects and maps keyed by
 * destination, prefix, gateway and interface, one entry at a time or as whole arrays through
 * fromArray and toParamArray. Both array methods keep element positions, and toParam writes the
 * same four keys that fromParam reads.
 */
package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The routing table entry for the VM guest.
 */
@data(base = "Object")
public class NetworkRoute {

   /**
    * Destination for route.
    */
   public String destination;

   /**
    * Prefix of destination network.
    */
   public int prefix;

   /**
    * Gateway for destination.
    */
   public String gateway;

   /**
    * Network interface to which the route is applied to.
    */
   public String nic;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();

      param.put("destination", destination);
      param.put("prefix", prefix);
      param.put("gateway", gateway);
      // The field nic is stored under "interface", which is the key fromParam reads it back from.
      param.put("interface", nic);

      return param;
   }

   static NetworkRoute fromParam(Map<?, ?> param) {
      NetworkRoute nr = new NetworkRoute();

      nr.destination = (String) param.get("destination");
      nr.prefix = XmlRpcUtil.getInt(param, "prefix");
      nr.gateway = (String) param.get("gateway");
      nr.nic = (String) param.get("interface");

      return nr;
   }

   static NetworkRoute[] fromArray(Object[] param) {
      NetworkRoute[] paramArray = new NetworkRoute[param.length];
      for (int i = 0; i < param.length; i++) {
         paramArray[i] = fromParam((Map<?, ?>) param[i]);
      }
      return paramArray;
   }

   static Object[] toParamArray(NetworkRoute[] paramArray) {
      Object[] param = new Object[paramArray.length];
      // An empty input gives an empty array, and a null element throws NullPointerException.
      for (int i = 0; i < paramArray.length; i++) {
         param[i] = paramArray[i].toParam();
      }
      return param;
   }
}
