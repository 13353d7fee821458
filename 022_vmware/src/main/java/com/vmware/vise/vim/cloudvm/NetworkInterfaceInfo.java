package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A network interface of the VM guest.
 */
@data(base = "Object")
public class NetworkInterfaceInfo {

   /**
    * Interface name.
    */
   public String name;

   /**
    * Whether the interface is up.
    */
   public boolean up;

   /**
    * MAC address.
    */
   public String mac;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();
      param.put("name", name);
      param.put("status", up ? "up" : "down");
      param.put("mac", mac);

      return param;
   }

   static NetworkInterfaceInfo fromParam(Map<?, ?> param) {
      NetworkInterfaceInfo result = new NetworkInterfaceInfo();
      result.name = (String) param.get("name");
      result.up = "up".equalsIgnoreCase((String) param.get("status"));
      result.mac = (String) param.get("mac");

      return result;
   }

   static NetworkInterfaceInfo[] fromArray(Object[] param) {
      NetworkInterfaceInfo[] paramArray = new NetworkInterfaceInfo[param.length];
      for (int i = 0; i < param.length; i++) {
         paramArray[i] = fromParam((Map<?, ?>) param[i]);
      }
      return paramArray;
   }

   static Object[] toParamArray(NetworkInterfaceInfo[] paramArray) {
      Object[] param = new Object[paramArray.length];
      for (int i = 0; i < paramArray.length; i++) {
         param[i] = paramArray[i].toParam();
      }
      return param;
   }
}
