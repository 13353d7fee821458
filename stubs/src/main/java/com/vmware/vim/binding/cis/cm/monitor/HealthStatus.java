// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.cis.cm.monitor;

public class HealthStatus {
   private static final long serialVersionUID = 1L;
   public enum Code {
      GREEN, YELLOW, ORANGE, RED, GRAY;
   }
}
