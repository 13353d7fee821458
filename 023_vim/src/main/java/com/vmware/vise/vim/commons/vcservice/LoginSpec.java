package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/**
 * Specification for VC single server and linked mode login.
 */
public class LoginSpec
{
   /**
    * Every field is public and volatile, so a value written on one thread is visible to others.
    * Filling several fields is still not atomic as a group.
    */
   public volatile String       userName = null;
   public volatile String       password = null;
   public volatile String       locale;
   public volatile PrivateKey   privateKey;
   public volatile SamlToken    token;
   public volatile Class<?>     vmodlVersion;
   public volatile String       serviceUrl;
   public volatile String       thumbprint;
   public volatile String       serviceGuid;
   public volatile boolean      ignoreSslThumbprint = false;
   public volatile boolean      isSingleServerLogin = false;
   public volatile String       cloneSessionTicket;
   public volatile boolean      isHostClient        = false;
   public volatile ServiceDirectory serviceDirectory;
   public volatile String       sslTrustAnchor;
   // this is base64 encoded ByteArray
   public volatile String       base64SspiToken;

   /**
    * The service endpoints known for the VC, from the VC's group; null when not known.
    */
   public volatile ServiceEndpointEx[] endpoints;
}
