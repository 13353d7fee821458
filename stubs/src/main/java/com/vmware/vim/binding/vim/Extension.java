// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim;

public class Extension extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vim.Description description;

   public com.vmware.vim.binding.vim.Description getDescription() {
      return description;
   }

   public void setDescription(com.vmware.vim.binding.vim.Description description) {
      this.description = description;
   }

   public String key;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String company;

   public String getCompany() {
      return company;
   }

   public void setCompany(String company) {
      this.company = company;
   }

   public String type;

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String version;

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String subjectName;

   public String getSubjectName() {
      return subjectName;
   }

   public void setSubjectName(String subjectName) {
      this.subjectName = subjectName;
   }

   public com.vmware.vim.binding.vim.Extension.ServerInfo[] server;

   public com.vmware.vim.binding.vim.Extension.ServerInfo[] getServer() {
      return server;
   }

   public void setServer(com.vmware.vim.binding.vim.Extension.ServerInfo[] server) {
      this.server = server;
   }

   public com.vmware.vim.binding.vim.Extension.ClientInfo[] client;

   public com.vmware.vim.binding.vim.Extension.ClientInfo[] getClient() {
      return client;
   }

   public void setClient(com.vmware.vim.binding.vim.Extension.ClientInfo[] client) {
      this.client = client;
   }

   public java.util.Calendar lastHeartbeatTime;

   public java.util.Calendar getLastHeartbeatTime() {
      return lastHeartbeatTime;
   }

   public void setLastHeartbeatTime(java.util.Calendar lastHeartbeatTime) {
      this.lastHeartbeatTime = lastHeartbeatTime;
   }
   public static class ServerInfo extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String url;

      public String getUrl() {
         return url;
      }

      public void setUrl(String url) {
         this.url = url;
      }

      public com.vmware.vim.binding.vim.Description description;

      public com.vmware.vim.binding.vim.Description getDescription() {
         return description;
      }

      public void setDescription(com.vmware.vim.binding.vim.Description description) {
         this.description = description;
      }

      public String company;

      public String getCompany() {
         return company;
      }

      public void setCompany(String company) {
         this.company = company;
      }

      public String type;

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String[] adminEmail;

      public String[] getAdminEmail() {
         return adminEmail;
      }

      public void setAdminEmail(String[] adminEmail) {
         this.adminEmail = adminEmail;
      }

      public String serverThumbprint;

      public String getServerThumbprint() {
         return serverThumbprint;
      }

      public void setServerThumbprint(String serverThumbprint) {
         this.serverThumbprint = serverThumbprint;
      }
   }
   public static class ClientInfo extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String version;

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public com.vmware.vim.binding.vim.Description description;

      public com.vmware.vim.binding.vim.Description getDescription() {
         return description;
      }

      public void setDescription(com.vmware.vim.binding.vim.Description description) {
         this.description = description;
      }

      public String company;

      public String getCompany() {
         return company;
      }

      public void setCompany(String company) {
         this.company = company;
      }

      public String type;

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String url;

      public String getUrl() {
         return url;
      }

      public void setUrl(String url) {
         this.url = url;
      }
   }
}
