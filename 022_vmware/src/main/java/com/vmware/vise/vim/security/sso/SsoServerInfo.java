/*
 * Holds the connection details for one SSO server: the endpoint URLs in use, every endpoint URL
 * found, the SSL certificates, a key store and a vmodl version class. Instances are made only
 * through the nested Builder, whose public fields are copied once into final fields. After that
 * the getters return the stored values. Equality and hashing look only at the STS URL, so
 * instances can be keyed or de-duplicated by token service endpoint.
 */
package com.vmware.vise.vim.security.sso;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Set;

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

   private final Class<?> _vmodlVersion;

   private final X509Certificate _adminAppSslCertificate;

   private final X509Certificate _metadataSslCertificate;

   private final Set<String> _allAdminAppUrls;

   private final Set<String> _allStsUrls;

   private final Set<String> _allMetadataUrls;
   
   /**
    * Private so that Builder.getInstance is the only way in; the assert runs only when assertions
    * are enabled.
    */
   private SsoServerInfo(Builder builder) {
      assert (builder != null);
      _adminAppUrl = builder.adminAppUrl;
      _stsUrl = builder.stsUrl;
      _keyStore = builder.keyStore;
      _sslCertificate = builder.sslCertificate;
      _metadataUrl = builder.metadataUrl;
      _vmodlVersion = builder.vmodlVersion;
      _adminAppSslCertificate = builder.adminAppSslCertificate;
      _metadataSslCertificate = builder.metadataSslCertificate;
      // The sets are stored by reference, not copied, so later changes to a builder's set objects
      // show through these getters.
      _allAdminAppUrls = builder.allAdminAppUrls;
      _allStsUrls = builder.allStsUrls;
      _allMetadataUrls = builder.allMetadataUrls;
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

   public Class<?> getVmodlVersion() {
      return _vmodlVersion;
   }

   public X509Certificate getAdminAppSslCertificate() {
      return _adminAppSslCertificate;
   }

   public X509Certificate getMetadataSslCertificate() {
      return _metadataSslCertificate;
   }

   /** All admin endpoints found; null if none. */
   public Set<String> getAllAdminAppUrls() {
      return _allAdminAppUrls;
   }

   /** All token service endpoints found; null if none. */
   public Set<String> getAllStsUrls() {
      return _allStsUrls;
   }

   /** All metadata endpoints found; null if none. */
   public Set<String> getAllMetadataUrls() {
      return _allMetadataUrls;
   }

   @Override
   public String toString() {
      // Null fields print as the text "null" through string concatenation instead of throwing.
      return "SSO server: sts=" + _stsUrl + ", admin=" + _adminAppUrl + ", metadata=" + _metadataUrl;
   }

   /**
    * The endpoints in use, every endpoint found and the subjects of the SSL certificates.
    */
   public String toExtendedString() {
      return toString() + "\n  all sts=" + _allStsUrls + "\n  all admin=" + _allAdminAppUrls
            + "\n  all metadata=" + _allMetadataUrls + "\n  sts certificate="
            + subject(_sslCertificate) + "\n  admin certificate="
            + subject(_adminAppSslCertificate) + "\n  metadata certificate="
            + subject(_metadataSslCertificate) + "\n  vmodl version="
            + (_vmodlVersion == null ? null : _vmodlVersion.getName());
   }

   /**
    * Returns null for a missing certificate, so toExtendedString prints "null" rather than failing
    * with a NullPointerException.
    */
   private static String subject(X509Certificate certificate) {
      return certificate == null ? null : certificate.getSubjectX500Principal().getName();
   }
   
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (!(obj instanceof SsoServerInfo)) {
         return false;
      }

      SsoServerInfo other = (SsoServerInfo)obj;

      // Only the STS URL counts: two instances with the same STS URL but different admin URLs or
      // certificates are equal. StringUtils.equals also treats two null URLs as equal.
      return StringUtils.equals(_stsUrl, other.getStsUrl());
   }

   @Override
   public int hashCode() {
      // Kept consistent with equals: a null STS URL hashes to 0, and equal URLs give equal hashes.
      return _stsUrl == null ? 0 : _stsUrl.hashCode();
   }
   
   /**
    * Fields are public and mutable with no checks, so any field may be left null.
    */
   public static class Builder {
      public String adminAppUrl;
      public String stsUrl;
      public KeyStore keyStore;
      public X509Certificate sslCertificate;
      public String metadataUrl;
      public Class<?> vmodlVersion;
      public X509Certificate adminAppSslCertificate;
      public X509Certificate metadataSslCertificate;
      public Set<String> allAdminAppUrls;
      public Set<String> allStsUrls;
      public Set<String> allMetadataUrls;

      /**
       * Each call builds a new instance from the builder's current field values, so one builder
       * can produce several differing instances.
       */
      public SsoServerInfo getInstance() {
         return new SsoServerInfo(this);
      }
   }
}
