/*
 * Converts the support shell settings, an enabled flag and a timeout, between a ShellConfig object
 * and a map with keys "enabled" and "timeout".
 */
package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of the support shell.
 */
@data(base = "Object")
public class ShellConfig {
   /**
    * Is the shell enabled.
    */
   public boolean enabled;

   /**
    * Timeout for shell.
    */
   public int timeout;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();

      param.put("enabled", enabled);
      param.put("timeout", timeout);

      return param;
   }

   static ShellConfig fromParam(Map<?, ?> param) {
      ShellConfig sc = new ShellConfig();

      // The value must be a Boolean; if the key is missing, unboxing null throws
      // NullPointerException.
      sc.enabled = (Boolean) param.get("enabled");
      sc.timeout = XmlRpcUtil.getInt(param, "timeout");

      return sc;
   }

}
