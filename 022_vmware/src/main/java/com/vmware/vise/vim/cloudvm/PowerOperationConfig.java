package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Options for power command
 */
@data(base = "Object")
public class PowerOperationConfig {

   /**
    * The delay between the command and its execution
    */
   public int delay;

   /**
    * The reason of the command
    */
   public String reason;

   /**
    * delay goes in boxed as Integer. reason may be null, which HashMap accepts.
    */
   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();

      param.put("delay", delay);
      param.put("reason", reason);

      return param;
   }

   /**
    * A missing reason leaves the field null; a non-string value throws ClassCastException.
    */
   static PowerOperationConfig fromParam(Map<?, ?> param) {
      PowerOperationConfig poc =
            new PowerOperationConfig();
      poc.delay = XmlRpcUtil.getInt(param, "delay");
      poc.reason = (String) param.get("reason");

      return poc;
   }
}
