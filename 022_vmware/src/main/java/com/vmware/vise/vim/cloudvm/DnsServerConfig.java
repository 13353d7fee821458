/*
 * Converts the guest DNS settings to and from a loosely typed map, with the mode carried as a
 * lower-case string under "mode" and the server list under "servers".
 */
package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.ArrayUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * DNS parameters of the VM guest.
 */
@data(base = "Object")
public class DnsServerConfig {

   /**
    * DNS configuration mode
    */
   public static enum Mode {
      DHCP, STATIC
   }

   /**
    * DNS servers addresses.
    */
   public String[] servers;

   /**
    * Mode for DNS settings.
    */
   public Mode mode;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();

      // Locale.ENGLISH keeps the case mapping independent of the default locale, so STATIC becomes
      // "static"; a null mode throws NullPointerException.
      param.put("mode", mode.toString().toLowerCase(Locale.ENGLISH));
      param.put("servers", ArrayUtil.toSafe(servers, String.class));

      return param;
   }

   static DnsServerConfig fromParam(Map<?, ?> param) {
      DnsServerConfig config =
            new DnsServerConfig();

      config.mode =
            Mode.valueOf(((String) param.get("mode")).toUpperCase(Locale.ENGLISH));
      // The servers value must be an Object array of strings, and each element is cast into a new
      // String array.
      Object[] servers = (Object[]) param.get("servers");
      config.servers = new String[servers.length];
      for (int i = 0; i < servers.length; i++) {
         config.servers[i] = (String)servers[i];
      }

      return config;
   }
}
