/*
 * Carries out Active Directory join, leave and query by building a new VmAfClient for the given
 * server URL on every call and delegating to it, so no state is shared between calls. A failed
 * query is only logged and returns null. A failed join or leave is logged with its cause and then
 * rethrown as an unchecked exception that carries just a message.
 */
package com.vmware.vise.vim.activedirectory;

import com.vmware.af.DomainInfo;
import com.vmware.af.VmAfClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements functionality for ActiveDirectory
 */
public class ActiveDirectoryServiceImpl implements ActiveDirectoryService {

   private static final Log _logger = LogFactory.getLog(ActiveDirectoryServiceImpl.class);

   @Override
   public DomainInfo getActiveDirectory(String serverUrl) {
      try {
         VmAfClient afClient = new VmAfClient(serverUrl);
         return afClient.queryActiveDirectory(serverUrl);

      } catch (Exception e) {
         _logger.error("Error while querying active directory:" + e);
      }
      // Reached only when creating the client or the query threw, so callers must treat null as
      // "unknown" because the exception itself goes only to the log.
      return null;
   }

   @Override
   public void joinActiveDirectory(String serverUrl, String sessionTicket, String domain,
         String password, String organizationalUnit) {
      try {
         // A blank unit such as "   " becomes null, so the client gets no unit rather than an
         // empty one, while a non-blank value such as " OU1 " is passed on untrimmed.
         if (organizationalUnit != null && organizationalUnit.trim().equals("")) {
            organizationalUnit = null;
         }
         VmAfClient afClient = new VmAfClient(serverUrl);
         // The client call takes the password before the session ticket, which is the reverse of
         // this method's own parameter order.
         afClient.joinActiveDirectory(serverUrl, domain, password, sessionTicket,
               organizationalUnit);
      } catch (Exception e) {
         String errMessage = String.format("Failed to join the Active Directory Domain"
               + " for %s. Please set DNS properly in the appliance.", serverUrl);
         _logger.error(errMessage, e);
         // Only the message reaches the caller, and the original exception and its stack trace are
         // kept only in the log entry above.
         throw new RuntimeException(errMessage);
      }
   }

   @Override
   public void leaveActiveDirectory(String serverUrl, String domain, String password) {
      try {
         VmAfClient afClient = new VmAfClient(serverUrl);
         afClient.leaveActiveDirectory(serverUrl, domain, password);
      } catch (Exception e) {
         final String errMsg = String.format(
               "Failed to leave the Active Directory Domain for %s", serverUrl);
         _logger.error(errMsg, e);
         throw new RuntimeException(errMsg);
      }
   }

}
