/*
 * Holds one public message string, set directly or by constructor.
 */
package com.vmware.vise.vim.common.vapi.localization;

public class LocalizedMessage {

   public LocalizedMessage() {}
   public LocalizedMessage(String msg) {
      this.msg = msg;
   }

   public String msg;
}
