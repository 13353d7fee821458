package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * IPv4 configuration of a network interface of the VM guest.
 */
@data(base = "Object")
public class IPv4Config {

   /**
    * Interface name.
    */
   public String nic;

   /**
    * Configuration mode: "dhcp" or "static".
    */
   public String mode;

   /**
    * IPv4 address.
    */
   public String address;

   /**
    * Network prefix length.
    */
   public int prefix;

   /**
    * Default gateway.
    */
   public String defaultGateway;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();
      param.put("interface", nic);
      param.put("mode", mode);
      param.put("address", address);
      param.put("prefix", prefix);
      param.put("default_gateway", defaultGateway);

      return param;
   }

   static IPv4Config fromParam(Map<?, ?> param) {
      IPv4Config result = new IPv4Config();
      result.nic = (String) param.get("interface");
      result.mode = (String) param.get("mode");
      result.address = (String) param.get("address");
      result.prefix = XmlRpcUtil.getInt(param, "prefix");
      result.defaultGateway = (String) param.get("default_gateway");

      return result;
   }

   static IPv4Config[] fromArray(Object[] param) {
      IPv4Config[] paramArray = new IPv4Config[param.length];
      for (int i = 0; i < param.length; i++) {
         paramArray[i] = fromParam((Map<?, ?>) param[i]);
      }
      return paramArray;
   }

   static Object[] toParamArray(IPv4Config[] paramArray) {
      Object[] param = new Object[paramArray.length];
      for (int i = 0; i < paramArray.length; i++) {
         param[i] = paramArray[i].toParam();
      }
      return param;
   }
}
