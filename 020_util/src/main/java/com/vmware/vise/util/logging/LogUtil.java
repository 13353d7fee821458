package com.vmware.vise.util.logging;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * This class is designed to encapsulate all the manipulations with MDC
 * from the rest of the code.
 * The tree tags are currently supported:
 * <li> userName - UserName as retrieved from the session. If not available,
 * it is set to _unknown_user_. This value is always available.
 * <li> requestGuid - a unique Id of the HTTP request. This Id is available
 * only when request information is populated
 * <li> sessionGuid - a combined field that contains 3 compressed fields separated by ' ':
 * 1. Hashed HTTP request Id - if exists
 * 2. Hashed HTTP session Id - if exists
 * 3. Hashed client Id - if exists
 *
 * If some fields are not available, a field of 6 or 8 '#' chars is used.
 */
public class LogUtil {
   private static final String REQUEST_INFO_KEY = "requestGuid";
   private static final String USER_NAME_KEY = "userName";
   private static final String COMBINED_INFO_KEY = "sessionGuid";

   /**
    * Name of the logger of operation ids: requests and the remote calls they make.
    */
   public static final String OP_ID_LOGGER_NAME = "com.vmware.vise.opId";

   private static final Log _opIdLogger = LogFactory.getLog(OP_ID_LOGGER_NAME);

   /**
    * The levels a message may be logged at; OFF when it is not logged.
    */
   public enum LogLevel {
      OFF,
      TRACE,
      DEBUG
   }

   /**
    * Changes logger levels at run time. Only the logback backend of slf4j
    * allows this.
    */
   public static final class LogLevelSetter {

      private LogLevelSetter() {
      }

      /**
       * Sets the level of the named logger.
       *
       * @param level a level name such as "DEBUG"
       * @throws UnsupportedOperationException if the slf4j backend is not logback
       */
      public static void setLogLevelStatic(String loggerName, String level) {
         org.slf4j.Logger logger = LoggerFactory.getLogger(loggerName);
         if (!(logger instanceof ch.qos.logback.classic.Logger)) {
            throw new UnsupportedOperationException(
                  "Log levels cannot be set for " + logger.getClass().getName());
         }
         ((ch.qos.logback.classic.Logger) logger).setLevel(
               ch.qos.logback.classic.Level.toLevel(level));
      }
   }

   private LogUtil() {
      // Not used
   }

   /**
    * @return the logger of operation ids
    */
   public static Log getOpIdLogger() {
      return _opIdLogger;
   }

   /**
    * Populates the MDC context using the passed request. If this method will
    * be called more than once within the same request, already inserted
    * values in MDC will be overwritten.
    * @param requestParam
    * @param sessionParam
    */
   private static void populateMDC(HttpServletRequest requestParam,
         HttpSession sessionParam) {
      // These are local copies so that a missing session can be filled in from the request without
      // reassigning the parameters.
      HttpServletRequest request = requestParam;
      HttpSession session = sessionParam;

      if (session == null) {
         if (request == null) {
            // With neither a request nor a session there is nothing to log, so all three keys are
            // cleared.
            removeRequestInfoFromLogContext();
            return;
         }
         // Passing false means no session is created only for logging. When none exists, session
         // stays null.
         session = request.getSession(false);
      }

      String userName = null;

      if (session != null) {
         userName = (String) SessionUtil.getData("USER_NAME", session);
      }
      if (StringUtil.isNullOrEmpty(userName)) {
         userName = "_unknown_user_";
      }
      /*
       * Always put userName
       */
      MDC.put(USER_NAME_KEY, userName);
      String requestId = null;
      // Session-only calls keep any request id placed in the MDC by an earlier request-based call
      // on this thread.
      if (request == null) {
         /*
          * We might still have a requestId in MDC.
          */
         requestId = MDC.get(REQUEST_INFO_KEY);
      } else {
         /*
          * We have current request. Let's extract request's identifier:
          */
         requestId = SessionUtil.getHashedRequestId(request);
         // When no hashed id is available, the existing MDC value is left as it is. The combined
         // field then uses the placeholder.
         if (requestId != null) {
            MDC.put(REQUEST_INFO_KEY, requestId);
         }
      }
      /*
       * We have the request identifier. The session identifiers are yet to be
       * extracted or recaled:
       */
      String sessionId = SessionUtil.getHashedSessionId(session);

      String hashedClientId = SessionUtil.getHashedClientId(session);

      // This clears userName as well, so it is put back to keep it available.
      if ((requestId == null) && (sessionId == null) && (hashedClientId == null)) {
         removeRequestInfoFromLogContext();
         MDC.put(USER_NAME_KEY, userName);
         return;
      }

      // The placeholders are 8 '#' chars for the request and 6 for session and client. With only
      // requestId R present, the value is "R ###### ######".
      StringBuilder sb = new StringBuilder(25);
      /*
       * sb must contain 3 6+(1 or 2)-char fields with a single space between them:
       */
      if (requestId != null) {
         sb.append(requestId);
      } else {
         sb.append("########");
      }
      sb.append(' ');

      if (sessionId != null) {
         sb.append(sessionId);
      } else {
         sb.append("######");
      }
      sb.append(' ');

      /*
       * Handle clientId
       */
      if (hashedClientId != null) {
         sb.append(hashedClientId);
      } else {
         sb.append("######");
      }

      MDC.put(COMBINED_INFO_KEY, sb.toString());
   }

   /**
    * Puts request or session information into the log context
    *
    * @param request
    */
   public static void putRequestInfoIntoLogContext(HttpServletRequest request) {
      populateMDC(request, null);
   }

   /**
    * Puts session information into the log context
    *
    * @param session
    */
   public static void putSessionInfoIntoLogContext(HttpSession session) {
      populateMDC(null, session);
   }

   /**
    * Removes the information that is populated on request basis
    * (but not on session basis)
    */
   public static void removeRequestInfoFromLogContext() {
      // This also removes userName, although the javadoc describes the information as
      // request-based only.
      MDC.remove(COMBINED_INFO_KEY);
      MDC.remove(REQUEST_INFO_KEY);
      MDC.remove(USER_NAME_KEY);
   }

   /**
    * Performs the following actions:
    * 1. Removes the information only populated on session basis
    * 2. If the request information is present, sets COMBINED_INFO_KEY
    * attribute using the saved request information
    */
   public static void removeSessionInfoFromLogContext() {
      MDC.remove(COMBINED_INFO_KEY);
      MDC.remove(USER_NAME_KEY);
      // After this, sessionGuid holds only the bare request id instead of the three-field form.
      String requestId = MDC.get(REQUEST_INFO_KEY);
      if (requestId != null) {
         MDC.put(COMBINED_INFO_KEY, requestId);
      }
   }

   /**
    * @return true if the request id exists in the MDC context
    */
   public static boolean containsRequestInfo() {
      return (MDC.get(REQUEST_INFO_KEY) != null);
   }
}
