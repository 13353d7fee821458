package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Firewall rule.
 */
@data(base = "Object")
public class FirewallAddressRule {
   /**
    * Enumerator for the available firewall rule policies.
    */
   public static enum FirewallRulePolicy {
      ALLOW, DENY
   }

   /**
    * Address pattern of rule
    */
   public String address;

   /**
    * Network prefix length of address
    */
   public int prefix;

   /**
    * Rule policy.
    */
   public FirewallRulePolicy policy;

   /**
    * Network interface to which the rule is applied to
    */
   public String nic;

   /**
    * Used to specify firewall rules ordering
    */
   public int order;

   /**
    * The order field is not written here; toParamArray conveys it through the array position
    * instead.
    */
   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();

      param.put("address", address);
      param.put("prefix", prefix);
      param.put("policy", policy.toString().toLowerCase());
      param.put("interface", nic);

      return param;
   }

   /**
    * Leaves order at 0; fromArray assigns it from the list position.
    */
   static FirewallAddressRule fromParam(Map<?, ?> param) {
      FirewallAddressRule rule =
            new FirewallAddressRule();

      rule.address = (String) param.get("address");
      rule.prefix = XmlRpcUtil.getInt(param, "prefix");
      rule.policy =
            FirewallRulePolicy.valueOf(((String) param.get("policy")).toUpperCase(Locale.ENGLISH));
      rule.nic = (String) param.get("interface");

      return rule;
   }

   /**
    * Orders are 1-based, so the map at index 2 gets order 3.
    */
   static FirewallAddressRule[] fromArray(Object[] param) {
      FirewallAddressRule[] paramArray = new FirewallAddressRule[param.length];
      for (int i = 0; i < param.length; i++) {
         paramArray[i] = fromParam((Map<?, ?>) param[i]);
         // The order is given by the position in the list
         paramArray[i].order = i + 1;
      }
      return paramArray;
   }

   static Object[] toParamArray(
         FirewallAddressRule[] paramArray) {
      Object[] param = new Object[paramArray.length];
      for (int i = 0; i < paramArray.length; i++) {
         // Output follows order, not input position: order 1 goes to index 0. Orders must be
         // distinct values from 1 to the length, or an index is out of range or a slot stays null.
         param[paramArray[i].order - 1] = paramArray[i].toParam();
      }
      return param;
   }
}
