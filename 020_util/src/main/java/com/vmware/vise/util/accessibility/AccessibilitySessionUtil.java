package com.vmware.vise.util.accessibility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Reads and stores the accessibility preference of a session.
 */
public class AccessibilitySessionUtil {

   private static final String ACCESSIBILITY_REQUEST_PARAMETER = "accessible";

   /**
    * Extracts the accessibility preference from the request and saves it into the session.
    *
    * @param request the incoming request
    */
   public static void extractAndSaveAccessibilityPref(HttpServletRequest request) {
      /* Checks for the request parameter "accessible" and marks the session
       * as an accessible one when its value is "true".
       * When such a request parameter does not exist, the value will default
       * to false.
       */
      String parameterValue = request.getParameter(ACCESSIBILITY_REQUEST_PARAMETER);
      // getSession() creates a session when none exists, so every filtered request gets one. A
      // missing parameter, or any value other than "true" (ignoring case), stores false and
      // overwrites an earlier true.
      setAccessibilityPref(request.getSession(), Boolean.parseBoolean(parameterValue));
   }

   /**
    * A null session is ignored. A null flag removes the attribute, since setAttribute treats a
    * null value as a removal.
    */
   public static void setAccessibilityPref(HttpSession session, Boolean highContrastMode) {
      if (session != null) {
         session.setAttribute(
               ACCESSIBILITY_REQUEST_PARAMETER, highContrastMode);
      }
   }

   public static Boolean getAccessibilityPref(HttpSession session) {
      if (session == null) {
         return false;
      }
      // A null session gives false, but a session with no stored flag gives null.
      return (Boolean) session.getAttribute(ACCESSIBILITY_REQUEST_PARAMETER);
   }
}
