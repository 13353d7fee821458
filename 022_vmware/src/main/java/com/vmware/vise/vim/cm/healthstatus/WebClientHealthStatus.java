package com.vmware.vise.vim.cm.healthstatus;

import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

/**
 * The health of a service that the web client depends on: a status code and the messages that
 * explain it.
 */
public class WebClientHealthStatus {

   private final HealthStatus.Code _code;
   private final LocalizableMessage[] _messages;

   public WebClientHealthStatus(HealthStatus.Code code, LocalizableMessage[] messages) {
      _code = code;
      _messages = messages;
   }

   public HealthStatus.Code getCode() {
      return _code;
   }

   public LocalizableMessage[] getMessages() {
      return _messages;
   }
}
