/*
 * Grants reporting operations from a vSphere user session. Adding or removing templates is allowed
 * only for the user named "Administrator", deleting a report or document only for the user stored
 * as its "Owner", and every other operation for anyone. The user name and locale are taken from
 * the session once, at construction.
 */
package com.vmware.vise.reporting.service;

import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vise.reporting.service.data.Document;
import com.vmware.vise.reporting.service.data.Report;
import com.vmware.vise.reporting.util.Utils;

import java.util.Locale;

public class VimSecurityContext extends SecurityContext implements ContextInfo {

   private String _userId;
   private Locale _locale;

   public VimSecurityContext(UserSession session) {
      this._userId = session.userName;
      this._locale = Utils.createLocale(session.locale);
   }


   @Override
   public boolean checkPermission(Operation operation, Object object) {
      // Exact, case-sensitive comparison, so any other spelling of the name is not treated as
      // administrator.
      boolean isAdmin = _userId.equals("Administrator");
      switch (operation) {
         case ADD_TEMPLATE:
            return isAdmin;
         case REMOVE_TEMPLATE:
            return isAdmin;
         case READ_TEMPLATE:
            return true;
         case SEARCH_OBJECTS:
            return true;
         case CREATE_REPORT:
            return true;
         case MODIFY_REPORT:
            return true;
         case DELETE_REPORT:
            // The object must be a Report: null throws NullPointerException and a wrong type
            // throws ClassCastException. A missing Owner yields false, since equals(null) is
            // false.
            Report report = (Report) object;
            return _userId.equals(report.get("Owner"));
         case READ_REPORT:
            return true;
         case CREATE_DOCUMENT:
            return true;
         case DELETE_DOCUMENT:
            Document document = (Document) object;
            return _userId.equals(document.get("Owner"));
         case READ_DOCUMENT:
            return true;
         case SEND_EMAIL:
            return true;
         case PERSIST_DOCUMENT:
            return true;
         // Reached only by Operation constants not listed above.
         default:
            throw new IllegalArgumentException(operation.toString()
                  + " is not a recognized operation");
      }
   }

   @Override
   public String getUserId() {
      return _userId;
   }


   @Override
   public Locale getLocale() {
      return _locale;
   }
}
