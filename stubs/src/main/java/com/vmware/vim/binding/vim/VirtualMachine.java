// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface VirtualMachine extends com.vmware.vim.binding.vim.ManagedEntity {
   com.vmware.vim.binding.vim.vm.ConfigInfo getConfig();

   com.vmware.vim.binding.vim.vm.RuntimeInfo getRuntime();

   com.vmware.vim.binding.vmodl.ManagedObjectReference getPrimaryVM();

   com.vmware.vim.binding.vim.VirtualMachine.Ticket acquireTicket(String ticketType);
   public static class Ticket extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String ticket;

      public String getTicket() {
         return ticket;
      }

      public void setTicket(String ticket) {
         this.ticket = ticket;
      }

      public String cfgFile;

      public String getCfgFile() {
         return cfgFile;
      }

      public void setCfgFile(String cfgFile) {
         this.cfgFile = cfgFile;
      }

      public String host;

      public String getHost() {
         return host;
      }

      public void setHost(String host) {
         this.host = host;
      }

      public int port;

      public int getPort() {
         return port;
      }

      public void setPort(int port) {
         this.port = port;
      }

      public String sslThumbprint;

      public String getSslThumbprint() {
         return sslThumbprint;
      }

      public void setSslThumbprint(String sslThumbprint) {
         this.sslThumbprint = sslThumbprint;
      }
   }
   public enum ConnectionState {
      connected, disconnected, orphaned, inaccessible, invalid;
   }
   public enum PowerState {
      poweredOff, poweredOn, suspended;
   }
   public enum TicketType {
      mks, device, guestControl, webmks;
   }
}
