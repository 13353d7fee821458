package com.vmware.vise.messaging.remoting;

import com.vmware.vise.messaging.internal.Config;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;

import flex.messaging.FlexContext;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;
import flex.messaging.services.remoting.adapters.JavaAdapter;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Our remoting service adapter replacement for the
 * flex.messaging.services.remoting.adapters.JavaAdapter adapter. This is
 * necessary so we can associate an opId with an AMF request and push it into
 * the Flex request so it can later be picked up by our logging component. This
 * class also helps in logging elapsed time for AMF methods.
 */
public class JavaAdapterEx extends JavaAdapter {

   /**
    * The default logger.
    */
   private static final Log _logger = LogFactory.getLog(JavaAdapterEx.class);

   /**
    * Our aggregated log for long taking AMF requests and operation id's appear
    * in that log.
    */
   private static final Log _opIdLogger = LogUtil.getOpIdLogger();

   /**
    * Whitelisted methods that can be called without clientId.
    * Format: "destination::operation". Note that method names
    * are case sensitive.
    */
   private static final Set<String> _whiteListedAmfCalls = new HashSet<String>();

   static {
      // Add whitelisted AMF calls to whitelisted set
      // Format: "destination::operation"
      _whiteListedAmfCalls.add("userSessionServiceInternal::getUserSession");
      _whiteListedAmfCalls.add("userSessionServiceInternal::initSession");
      _whiteListedAmfCalls.add("userSessionServiceInternal::sessionPing");
      _whiteListedAmfCalls.add("configurationService::getProperty");
      _whiteListedAmfCalls.add("configurationService::getConfiguration");
      _whiteListedAmfCalls.add("backendLogService::error");
      _whiteListedAmfCalls.add("backendLogService::warn");
      _whiteListedAmfCalls.add("backendLogService::info");
      _whiteListedAmfCalls.add("backendLogService::debug");
      _whiteListedAmfCalls.add("backendLogService::trace");
   }


   @Override
   public Object invoke(Message message) {
      Throwable error = null;
      String debugMsg = null;
      long startTime = 0L;
      HttpServletRequest request = FlexContext.getHttpRequest();
      // This runs outside the try, so a rejected session or client id throws before any timing log
      // entry is written. It also throws before an opId is stored in the request.
      associateSessionWithClientId(request, message);
      // opId is null when there is no HTTP request. The log lines then show 'null'.
      String opId = storeOpIdInFlexRequest(request, message);

      try {
         if (_opIdLogger.isDebugEnabled()) {
            debugMsg = getMessageDebugInfo(message);
            _opIdLogger.debug("Processing AMF message with opId '" + opId + "': " + debugMsg
                  + "  (" + JavaAdapterEx.class.getName() + ")");
         }
         // The clock starts after the debug message is built, so string building is not counted in
         // the elapsed time.
         startTime = System.nanoTime();

         return super.invoke(message);
      } catch (RuntimeException e) {
         error = e;
         throw e;
      } finally {
         final long elapsedTime = (System.nanoTime() - startTime);
         // A fast call that failed is written at debug level below, so it appears only when debug
         // logging is enabled.
         if (elapsedTime > Config.AMF_INVOKE_LOG_TIMEOUT_IN_NANOS
               || _opIdLogger.isDebugEnabled() || error != null){

            boolean isSlow = false;

            final StringBuilder sb = new StringBuilder(200);
            sb.append("AMF processing for opId '").append(opId).append("' to URL ")
                  .append(request != null ? request.getRequestURI() : null).append(' ');

            // For example, with the 30000 ms threshold, a call of 31,500,000,000 ns is logged as
            // "took too long: 31500 ms".
            final long elapsedTimeInMillis = TimeUnit.NANOSECONDS.toMillis(elapsedTime);

            if (elapsedTime > Config.AMF_INVOKE_LOG_TIMEOUT_IN_NANOS){
               isSlow = true;
               // The debug info was only built earlier if debug logging was enabled, so it is
               // built here on demand.
               if (debugMsg == null) {
                  debugMsg = getMessageDebugInfo(message);
               }
               sb.append('(').append(debugMsg).append(") ");
               sb.append("took too long: ").append(elapsedTimeInMillis).append(" ms");

            }
            else {
               sb.append("completed in ").append(elapsedTimeInMillis).append(" ms");
            }

            if (error != null) {
               sb.append(" with error: " + error.toString());
            }

            if (isSlow) {
               _opIdLogger.warn(sb.toString());
            }
            else {
               _opIdLogger.debug(sb.toString());
            }
         }
      }
   }


   /**
    * Only RemotingMessage calls can be whitelisted. The match is an exact, case-sensitive lookup
    * of "destination::operation".
    */
   private static boolean isAmfCallWhitelisted(Message msg) {
      if (!(msg instanceof RemotingMessage)){
         return false;
      }

      String descriptor = getMessageDescriptor((RemotingMessage) msg);

      if (descriptor != null && _whiteListedAmfCalls.contains(descriptor)) {
         // whitelisted AMF calls, return positive result
         return true;
      }

      return false;
   }

   private static String getMessageDescriptor(final RemotingMessage msg) {
      if (msg == null) {
         return null;
      }

      // A null destination or operation becomes the text "null" here, which matches no whitelist
      // entry.
      return msg.getDestination() + "::" + msg.getOperation();
   }

   /**
    * Check if the provided message is an AMF call to backendLogService.
    *
    * @param msg AMF message to check
    * @return true if the AMF message is call to backendLogService, else false.
    *         If input is null returns false.
    */
   private static boolean isAmfCallToBackendLogService(Message msg) {
      // This matches any operation on backendLogService, not only the five whitelisted log levels.
      if (!(msg instanceof RemotingMessage)) {
         return false;
      }

      RemotingMessage msgObj = (RemotingMessage) msg;

      if ("backendLogService".equals(msgObj.getDestination())) {
         return true;
      }

      return false;
   }

   /**
    * Associate request session with clientId from header. If session is already
    * associated with clientId check they are matching. Throws an exception if
    * session is invalidated or the clientId is invalid or clientId and session
    * don't match.
    *
    * @param request The HttpRequest
    * @param msg The flex AMF Message
    */
   private static void associateSessionWithClientId(HttpServletRequest request, Message msg) {
      // With no request or no existing session, no checks are made and the call proceeds.
      if (request == null) {
         return;
      }

      // Passing false means no session is created just to run these checks.
      HttpSession session = request.getSession(false);

      if (session == null) {
         return;
      }

      if (SessionUtil.isLogoutInitiated(session)) {
         _logger.error(String.format("An attempt was made to access a logged-out session, (%s), %s",
               SessionUtil.getSessionInfo(), getMessageDebugInfo(msg)));
         throw new NotAuthenticatedError();
      }

      // The header is cast, so a value that is not a String throws ClassCastException.
      String clientIdFromHeader = (String) msg.getHeader("webClientSessionId");

      // A missing or empty client id is accepted only for whitelisted calls. Any other call is
      // rejected before invoke reaches its try block.
      if (StringUtil.isNullOrEmpty(clientIdFromHeader)) {
         if (isAmfCallWhitelisted(msg)) {
            return;
         }
         else {
            throw new IllegalArgumentException("Invalid AMF request.");
         }
      }

      // Any header value that differs from the session's current client id goes through
      // association. A rejection signalled by IllegalArgumentException becomes
      // NotAuthenticatedError, except for backendLogService calls.
      if (!clientIdFromHeader.equals(SessionUtil.getClientId(session))) {
         try {
            SessionUtil.associateSessionWithClientId(session, clientIdFromHeader);
         } catch (IllegalArgumentException e) {
            if (isAmfCallToBackendLogService(msg)) {
               // The AMF call to backendLogService is allowed to
               // associate an invalid clientId with a session, because it's
               // important to log messages even when the clientId stored
               // in the sessions is out-dated
               return;
            }
            _logger.error(String.format("The clientId is invalid. This is probably because"
                  + " a different session associated with the clientId has expired or logged out. %s",
                  getMessageDebugInfo(msg)));
            throw new NotAuthenticatedError();
         }

      } else if (SessionUtil.isAssociatedWithInvalidClientId(session)) {
         if (isAmfCallToBackendLogService(msg)) {
            // The AMF call to backendLogService is allowed to pass, because
            // it's important to log messages even when the clientId stored
            // in the session is out-dated
            return;
         }
         String contextPath = request.getContextPath();
         _logger.error(String.format(
               "An attempt was made to access a session associated with an invalid clientId. "
               + "(%s, context path = %s), %s",
               SessionUtil.getSessionInfo(), contextPath, getMessageDebugInfo(msg)));
         throw new NotAuthenticatedError();
      }
   }

   /**
    * Gets debug info for AMF message.
    *
    * @param msg AMF message
    * @return debug info
    */
   private static String getMessageDebugInfo(Message msg) {
      // msg must not be null. Only a RemotingMessage adds the operation name.
      StringBuffer debugInfo = new StringBuffer("destination = " + msg.getDestination());

      if (msg instanceof RemotingMessage)
         debugInfo.append(", operation = ").append(((RemotingMessage) msg).getOperation());

      debugInfo.append(", messageId = ").append(msg.getMessageId());

      return debugInfo.toString();
   }

   /**
    * Associates the specified operation ID with the specified request.
    * If there is no operation ID in the specified AMF message, generates a
    * new one. Returns the operation ID used.
    */
   private static String storeOpIdInFlexRequest(HttpServletRequest request, Message msg) {
      String opId = null;

      if (request == null) {
         return opId;
      }

      // An opId sent by the client is reused as text. Otherwise a new one is generated, so every
      // request that has an HTTP request gets one.
      Object opIdObj = msg.getHeaders().get("opId");

      if (opIdObj == null) {
         opId = OpIdUtil.generateFlexOpId();
      } else {
         opId = opIdObj.toString();
      }
      // The opId is stored before super.invoke runs, so logging during the call can read it from
      // the request.
      OpIdUtil.setOpIdIntoRequest(request, opId);
      return opId;
   }

}
