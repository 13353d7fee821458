package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;

import java.util.HashMap;
import java.util.Map;

/**
 * IPv6 configuration of a network interface of the VM guest.
 */
@data(base = "Object")
public class IPv6Config {

   /**
    * Interface name.
    */
   public String nic;

   /**
    * Whether addresses come from DHCP.
    */
   public boolean dhcp;

   /**
    * Whether addresses are configured automatically.
    */
   public boolean autoconf;

   /**
    * The addresses of the interface.
    */
   public IPv6Address[] addresses;

   /**
    * Default gateway.
    */
   public String defaultGateway;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();
      param.put("interface", nic);
      param.put("dhcp", dhcp);
      param.put("autoconf", autoconf);
      param.put("addresses", addresses == null ? new Object[0] : IPv6Address.toParamArray(addresses));
      param.put("default_gateway", defaultGateway);

      return param;
   }

   static IPv6Config fromParam(Map<?, ?> param) {
      IPv6Config result = new IPv6Config();
      result.nic = (String) param.get("interface");
      result.dhcp = Boolean.TRUE.equals(param.get("dhcp"));
      result.autoconf = Boolean.TRUE.equals(param.get("autoconf"));
      result.addresses = param.get("addresses") == null ? new IPv6Address[0]
            : IPv6Address.fromArray((Object[]) param.get("addresses"));
      result.defaultGateway = (String) param.get("default_gateway");

      return result;
   }

   static IPv6Config[] fromArray(Object[] param) {
      IPv6Config[] paramArray = new IPv6Config[param.length];
      for (int i = 0; i < param.length; i++) {
         paramArray[i] = fromParam((Map<?, ?>) param[i]);
      }
      return paramArray;
   }

   static Object[] toParamArray(IPv6Config[] paramArray) {
      Object[] param = new Object[paramArray.length];
      for (int i = 0; i < paramArray.length; i++) {
         param[i] = paramArray[i].toParam();
      }
      return param;
   }
}
