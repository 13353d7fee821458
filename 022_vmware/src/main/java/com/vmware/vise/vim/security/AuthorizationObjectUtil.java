/*
 * Builds and recognizes the root permission node URI, made from a fixed type and id through
 * DefaultUriSchemeUtil, and the global permissions URN.
 */
package com.vmware.vise.vim.security;

import com.vmware.vise.data.uri.DefaultUriSchemeUtil;

import java.net.URI;

public class AuthorizationObjectUtil {
   private static final String ROOT_NODE_ID   = "root";
   public static final String AUTH_SERVICE_ROOT_URN = "urn:acl:global:permissions";
   public static final String NAMESPACE = "acl:";
   public static final String PERMISSON_NODE_TYPE = NAMESPACE
         + "PermissionNode";
   public static final String ROOT_PERMISSION_NODE_TYPE = NAMESPACE
         + "RootPermissionNode";
   /**
    * Built once at class load from the type and id constants.
    */
   public static final URI ROOT_NODE_URI = getRootNode();


   public static URI getRootNode() {
      return DefaultUriSchemeUtil.createUri(ROOT_PERMISSION_NODE_TYPE, ROOT_NODE_ID);
   }


   public static boolean isRootNode(URI uri) {
      // Any exception while reading the type or id gives false instead of propagating.
      try {
         if(ROOT_PERMISSION_NODE_TYPE.equals(DefaultUriSchemeUtil.getType(uri)) &&
            ROOT_NODE_ID.equals(DefaultUriSchemeUtil.getId(uri))) {
            return true;
         }
      } catch (Exception e) {
         return false;
      }
      return false;

   }


   public static boolean isAuthServiceRootUri(URI uri) {
      // Only an exact match of the whole string counts, and null gives false.
      return uri != null && AUTH_SERVICE_ROOT_URN.equals(uri.toString());
   }
}
