package com.vmware.vsphere.client.common.error;

import com.vmware.vim.binding.vmodl.LocalizableMessage;

/**
 * An error with its messages and the errors that caused it.
 */
public class ErrorStack {
   /** The message of the error, or null. */
   public String message;
   /** The localized messages of the error, or null. */
   public LocalizableMessage[] messages;
   /** The errors that caused this one, or null. */
   public ErrorStack[] cause;
}
