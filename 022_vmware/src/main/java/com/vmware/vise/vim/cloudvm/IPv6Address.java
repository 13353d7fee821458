/*
 * Maps guest IPv6 address entries between objects and loosely typed maps, one at a time through
 * toParam and fromParam or in bulk through fromArray and toParamArray, which both keep the input
 * order. Reading fills all four fields, while writing puts only the address and prefix into the
 * map, leaving out origin and status.
 */
package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * IPv6 address information for the VM guest.
 */
@data(base = "Object")
public class IPv6Address {

   /**
    * Indicates possible values of IPv6 origin.
    */
   public static enum Ipv6Origin {
      DHCP, RANDOM, MANUAL, OTHER, LINKLAYER
   }

   /**
    * Indicates possible values of IPv6 status.
    */
   public static enum Ipv6Status {
      TENTATIVE, UNKNOWN, INACCESSIBLE, INVALID,
      DUPLICATE, PREFERRED, DEPRECATED, OPTIMISTIC
   }

   /**
    * IPv6 address.
    */
   public String address;

   /**
    * IPv6 network prefix length.
    */
   public int prefix;

   /**
    * The origin of the IPv6 address.
    */
   public Ipv6Origin origin;

   /**
    * The status of the IPv6 address.
    */
   public Ipv6Status status;

   Map<?, ?> toParam() {
      Map<Object, Object> param = new HashMap<>();

      param.put("address", address);
      param.put("prefix", prefix);

      return param;
   }

   static IPv6Address fromParam(Map<?, ?> param) {
      IPv6Address ip =
            new IPv6Address();

      ip.address = (String) param.get("address");
      ip.prefix = XmlRpcUtil.getInt(param, "prefix");
      // Origin and status must both be present as strings naming a constant in any case, so
      // "linklayer" becomes LINKLAYER; a missing key throws NullPointerException and an unknown
      // name throws IllegalArgumentException.
      ip.origin =
            Ipv6Origin.valueOf(((String) param.get("origin")).toUpperCase(Locale.ENGLISH));
      ip.status =
            Ipv6Status.valueOf(((String) param.get("status")).toUpperCase(Locale.ENGLISH));

      return ip;
   }

   static IPv6Address[] fromArray(Object[] param) {
      IPv6Address[] paramArray = new IPv6Address[param.length];
      // Each element must be a map, or the cast throws ClassCastException; result index i comes
      // from input index i.
      for (int i = 0; i < param.length; i++) {
         paramArray[i] = fromParam((Map<?, ?>) param[i]);
      }
      return paramArray;
   }

   static Object[] toParamArray(IPv6Address[] paramArray) {
      Object[] param = new Object[paramArray.length];
      for (int i = 0; i < paramArray.length; i++) {
         param[i] = paramArray[i].toParam();
      }
      return param;
   }
}
