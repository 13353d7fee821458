/*
 * Builds the URI for the vSphere client instance by passing the type
 * "vsphere:vSphereClientInstance" and the object id "root" to DefaultUriSchemeUtil.createUri.
 */
package com.vmware.vise.vim;

import com.vmware.vise.data.uri.DefaultUriSchemeUtil;

import java.net.URI;

/**
 * Utility to create URIs related to global objects
 */
public class GlobalObjectUtil {

   public static final String NAMESPACE = "vsphere:";
   public static final String VSPHERE_CLIENT_TYPE = NAMESPACE + "vSphereClientInstance";
   public static final String ROOT_OBJECT_ID = "root";

   public static URI getVSphereClientInstance(){
      return DefaultUriSchemeUtil.createUri(VSPHERE_CLIENT_TYPE, ROOT_OBJECT_ID);
   }
}
