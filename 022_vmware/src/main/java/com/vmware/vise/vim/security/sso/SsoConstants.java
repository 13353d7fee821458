/*
 * Holds fixed values for SSO clients: token lifetimes in milliseconds, and string identifiers for
 * SSO service types, CIS product and type ids, and endpoint types.
 */
package com.vmware.vise.vim.security.sso;

/**
 * Holds constants related to SsoService.
 *
 */
public final class SsoConstants {
   
   /**
    * The default lifetime of the SSO tokens: 8 hours.
    */
   public static final long DEFAULT_SSO_TOKEN_LIFETIME = 8L * 60L * 60L * 1000L; 
   
   /**
    * The minimal lifetime of the SSO tokens: 2 minutes.
    */
   public static final long MIN_SSO_TOKEN_LIFETIME = 2L * 60L * 1000L;
   
   /**
    * Service types are URNs; the admin and token-service values differ only in their last segment.
    */
   public static final String SSO_ADMIN_SERVICE_TYPE = "urn:sso:admin";

   public static final String SSO_STS_SERVICE_TYPE = "urn:sso:sts";
   
   public static final String CIS_PRODUCT_ID = "com.vmware.cis";
   
   public static final String CIS_VC_TYPE_ID = "vcenterserver";
   
   public static final String CIS_IS_TYPE_ID = "cs.inventory";
   
   public static final String CIS_VC_ENDPOINT_TYPE_ID = "com.vmware.vim";
   
   public static final String CIS_IS_ENDPOINT_TYPE_ID = "com.vmware.cis.inventory";
   
   public static final String SSO_SERVICE_TYPE_ID = "cs.identity";
   
   /**
    * The three identity endpoint types share the dotted prefix com.vmware.cis.cs.identity and
    * differ only in the final segment.
    */
   public static final String SSO_ADMIN_ENDPOINT_TYPE = "com.vmware.cis.cs.identity.admin";
   
   public static final String SSO_IDENTITY_ENDPOINT_TYPE = "com.vmware.cis.cs.identity.sso";
   
   public static final String WEBSSO_ENDPOINT_TYPE = "com.vmware.cis.cs.identity.websso";
}
