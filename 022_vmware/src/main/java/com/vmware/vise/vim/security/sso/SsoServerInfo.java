package com.vmware.vise.vim.security.sso;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains the information required to connect 
 * to an sso server.
 *
 */
public final class SsoServerInfo {
   
   private final String _adminAppUrl;
   
   private final String _stsUrl;
      
   private final KeyStore _keyStore;
   
   private final X509Certificate _sslCertificate;
   
   private final String _metadataUrl;
   
   /**
    * Builder fields are read once here, so later changes to the builder do not affect this
    * instance.
    */
   private SsoServerInfo(Builder builder) {
      assert (builder != null);
      _adminAppUrl = builder.adminAppUrl;
      _stsUrl = builder.stsUrl;
      _keyStore = builder.keyStore;
      _sslCertificate = builder.sslCertificate;
      _metadataUrl = builder.metadataUrl;
   }
   
   public String getAdminAppUrl() {
      return _adminAppUrl;
   }
   
   public String getMetadataUrl() {
      return _metadataUrl;
   }
   
   public String getStsUrl() {
      return _stsUrl;
   }
   
   public KeyStore getKeyStore() {
      return _keyStore;
   }
   
   public X509Certificate getSslCertificate() {
      return _sslCertificate;
   }
   
   /**
    * Equality depends only on the STS URL. Two instances whose STS URLs are both null are equal,
    * whatever their other fields.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (!(obj instanceof SsoServerInfo)) {
         return false;
      }

      SsoServerInfo other = (SsoServerInfo)obj;

      return StringUtils.equals(_stsUrl, other.getStsUrl());
   }
   
   /**
    * All fields are optional and may stay null. Each getInstance call builds a new, separate
    * snapshot of the current field values.
    */
   public static class Builder {
      public String adminAppUrl;
      public String stsUrl;
      public KeyStore keyStore;
      public X509Certificate sslCertificate;
      public String metadataUrl;

      public SsoServerInfo getInstance() {
         return new SsoServerInfo(this);
      }
   }
}
