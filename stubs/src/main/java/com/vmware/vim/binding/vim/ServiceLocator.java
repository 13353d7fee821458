// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim;

public class ServiceLocator extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String instanceUuid;

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }

   public String url;

   public String getUrl() {
      return url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public com.vmware.vim.binding.vim.ServiceLocator.Credential credential;

   public com.vmware.vim.binding.vim.ServiceLocator.Credential getCredential() {
      return credential;
   }

   public void setCredential(com.vmware.vim.binding.vim.ServiceLocator.Credential credential) {
      this.credential = credential;
   }

   public String sslThumbprint;

   public String getSslThumbprint() {
      return sslThumbprint;
   }

   public void setSslThumbprint(String sslThumbprint) {
      this.sslThumbprint = sslThumbprint;
   }

   public ServiceLocator() {
   }

   public ServiceLocator(String instanceUuid, String url, com.vmware.vim.binding.vim.ServiceLocator.Credential credential, String sslThumbprint) {
      this.instanceUuid = instanceUuid;
      this.url = url;
      this.credential = credential;
      this.sslThumbprint = sslThumbprint;
   }
   public static class Credential extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }
   public static class NamePassword extends com.vmware.vim.binding.vim.ServiceLocator.Credential {
      private static final long serialVersionUID = 1L;

      public String username;

      public String getUsername() {
         return username;
      }

      public void setUsername(String username) {
         this.username = username;
      }

      public String password;

      public String getPassword() {
         return password;
      }

      public void setPassword(String password) {
         this.password = password;
      }

      public NamePassword() {
      }

      public NamePassword(String username, String password) {
         this.username = username;
         this.password = password;
      }
   }
   public static class SAMLCredential extends com.vmware.vim.binding.vim.ServiceLocator.Credential {
      private static final long serialVersionUID = 1L;

      public String token;

      public String getToken() {
         return token;
      }

      public void setToken(String token) {
         this.token = token;
      }

      public SAMLCredential() {
      }

      public SAMLCredential(String token) {
         this.token = token;
      }
   }
}
