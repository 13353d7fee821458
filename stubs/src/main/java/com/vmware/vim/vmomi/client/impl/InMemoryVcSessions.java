// Stands in for the management server (VC): the keep-alive of a logged-in session
// (ServiceInstance.currentTime), dispatched by InMemoryVc.
package com.vmware.vim.vmomi.client.impl;

import java.util.Calendar;

import com.vmware.vim.binding.vim.UserSession;

/**
 * Session activity of the VC stand-in.
 */
final class InMemoryVcSessions {

   private InMemoryVcSessions() {
   }

   /** The server's time, which is also the session's new last activity. */
   static Calendar currentTime(UserSession session) {
      session.lastActiveTime = Calendar.getInstance();
      return session.lastActiveTime;
   }
}
