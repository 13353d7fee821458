package com.vmware.vise.util;

import com.vmware.vise.util.internal.Config;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.session.SessionUtil;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

/**
 * Util to handle operation IDs.
 *
 */
public abstract class OpIdUtil {

   /**
    * lookupClass here is OpIdUtil itself.
    */
   private static final Log _logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());

   // Prefix used for opIds when neither a custom prefix nor a request opId is available.
   private static final String DEFAULT_OP_ID_PREFIX;
   /**
    * Shared by all threads and by both generate methods, and atomic, so no two ids from this class
    * share a counter value.
    */
   private static final AtomicLong _opCount;

   /**
    * Per thread. A prefix stays on a pooled thread for later work until it is set to null.
    */
   private static final ThreadLocal<String> _customOpIdPrefix;

   static {
      // Random for each load of this class, so default ids from separate processes do not collide.
      DEFAULT_OP_ID_PREFIX = UUID.randomUUID().toString();
      _logger.info("Generated DEFAULT_OP_ID_PREFIX: " + DEFAULT_OP_ID_PREFIX);

      _opCount = new AtomicLong();

      _customOpIdPrefix = new ThreadLocal<>();
   }

   /**
    * Generate a new opId.
    * 
    * @return a new intence of opId if created in the context of http requst otherwise - new instance of opId
    */
   public static String generateOpId() {
      // Prefix precedence is the thread's custom prefix, then the request's opId attribute, then
      // the default.
      String prefix = _customOpIdPrefix.get();
      if (prefix == null) {
         prefix = getOpIdFromRequest();
      }
      if (prefix == null) {
         prefix = DEFAULT_OP_ID_PREFIX;
      }

      // For example "<prefix>-42-ngc". The "-ngc" ending keeps these ids apart from the
      // "-amf-auto-" Flex ids.
      return prefix + "-" + _opCount.incrementAndGet() + "-ngc";
   }

   /**
    * Generate a new opId with a suffix.
    *
    * @param requestIdSuffix
    *           the opId suffixis it must not be null
    * @return a new intence of opId if created in the context of http requst
    *         otherwise - new instance of opId
    */
   public static String generateOpId(final String requestIdSuffix) {
      Assert.notNull(requestIdSuffix, "suffix must not be null");
      // The suffix goes after "-ngc", for example "<prefix>-7-ngc" plus the suffix.
      final String opId = generateOpId() + requestIdSuffix;

      return opId;
   }

   /**
    * Generate a new op ID for the Flex client.
    * <p/>
    * The ID has the form prefix-amf-auto-counter, where the prefix is the
    * custom opId prefix of the current thread or the default prefix.
    * Non-Flex IDs (i.e. the ones returned by the default generateOpId() method) are appended 
    * by -ngc at the end, so that they won't clash with the Flex ID pattern.
    *
    * @return  a Flex operation ID (prefix-amf-auto-counter)
    */
   public static String generateFlexOpId() {
      // Flex ids never take their prefix from the request's opId.
      String prefix = _customOpIdPrefix.get();
      if (prefix == null) {
         prefix = DEFAULT_OP_ID_PREFIX;
      }

      return prefix + "-amf-auto-" + _opCount.incrementAndGet();
   }

   /**
    * Get opId from Http request in a given context.
    * 
    * @return existent opId if opeation executed in the context of http reqest and null otherwise
    */
   public static String getOpIdFromRequest() {
      HttpServletRequest request = SessionUtil.getHttpRequest();
      if (request == null) {
         return null;
      }
      return getOpIdFromRequest(request);
   }

   /**
    * Get opId from Http request.
    * 
    * @param request
    *           {@link HttpServletRequest} must not be null
    * @return opId as String
    */
   public static String getOpIdFromRequest(HttpServletRequest request) {
      Validate.notNull(request);
      // The "opId" attribute must hold a String, otherwise the cast throws ClassCastException.
      return (String) request.getAttribute("opId");
   }

   /**
    * Gets the opId of the request, first giving the request a new one if it
    * has none.
    * 
    * @param request
    *           {@link HttpServletRequest} must not be null
    * @return the opId of the request
    */
   public static String getOrGenerateOpIdPrefix(HttpServletRequest request) {
      String opId = getOpIdFromRequest(request);
      if (opId == null) {
         opId = UUID.randomUUID().toString().substring(0, 8) + "-" + _opCount.incrementAndGet();
         setOpIdIntoRequest(request, opId);
      }
      return opId;
   }

   /**
    * Set current opId into Http request.
    * 
    * @param requestId
    *           opId must not be null
    */
   public static void setOpIdIntoRequest(String requestId) {
      HttpServletRequest request = SessionUtil.getHttpRequest();
      // Without a current request nothing is stored and no error is raised.
      if (request == null) {
         return;
      }

      setOpIdIntoRequest(request, requestId);
   }

   /**
    * Set current opId into Http request.
    * 
    * @param request
    *           {@link HttpServletRequest} must not be null
    * @param requestId
    *           opId must not be null
    */
   public static void setOpIdIntoRequest(HttpServletRequest request, String requestId) {
      Validate.notNull(request);

      // Under the servlet API, setting a null value removes the attribute.
      request.setAttribute("opId", requestId);
   }

   /**
    * Set custom opId prefix for the current thread.
    *
    * @param requestId the prefix to use, or null to clear it
    */
   public static void setCustomOpIdPrefix(final String requestId) {
      _customOpIdPrefix.set(requestId);
   }

   /**
    * Get a previously set custom opId prefix for the current thread.
    *
    * @return the custom opId prefix that has been set, or null if there is no
    *         such
    */
   public static String getCustomOpIdPrefix() {
      return _customOpIdPrefix.get();
   }

   
   
   /**
    * Determines the appropriate {@linkplain LogUtil.LogLevel log level} for logging
    * invocation-related messages for a given method. For Java methods
    * configured for trace-level logging, the returned log level is
    * {@link LogUtil.LogLevel#TRACE} if the supplied logger is enabled at
    * trace level, and {@link LogUtil.LogLevel#OFF} otherwise. For all other
    * methods, the returned log level is {@link LogUtil.LogLevel#DEBUG} if the
    * supplied logger is enabled at debug level, and
    * {@link LogUtil.LogLevel#OFF} otherwise.
    * <p>
    * The returned log level can be used for determining whether a specific
    * logging message would actually be realized, as well as for realizing the
    * logging message.
    * 
    * @param log the logger to take into account
    * @param method the concerned method
    * @return the determined log level for the specified logger and method
    * @throws IllegalArgumentException if {@code method} is {@code null}
    */
   public static LogUtil.LogLevel determineLogLevelFor(final org.apache.commons.logging.Log log,
                                               final Method method) {
      // A null log returns OFF before method is checked, so a null method then does not throw.
      if (log == null) {
         return LogUtil.LogLevel.OFF;
      }
      
      Validate.notNull(method);
      
      final String declaringClassName = method.getDeclaringClass().getName();
      final String methodName = method.getName();
      // The key holds only class and method names, so overloads of one method cannot be told
      // apart.
      final Pair<String, String> qualifiedMethodName = new Pair<String, String>(declaringClassName, methodName);
      
      if (Config.OP_ID_LOGGING_METHODS_TRACE_LEVEL.contains(qualifiedMethodName)) {
         return log.isTraceEnabled() ? LogUtil.LogLevel.TRACE : LogUtil.LogLevel.OFF;
      } else {
         return log.isDebugEnabled() ? LogUtil.LogLevel.DEBUG : LogUtil.LogLevel.OFF;
      }
   }
   
   /**
    * Determines whether a Java method has been configured to be exempt of
    * slow invocation logging.
    * 
    * @param method the Java method to check for
    * @return {@code false} if invocations of {@code method} have been known
    * to be slow and thus should be exempt of slow invocation logging;
    * {@code true} otherwise
    */
   public static boolean shouldSlowInvocationBeLogged(final Method method) {
      Validate.notNull(method);
      
      final String declaringClassName = method.getDeclaringClass().getName();
      final String methodName = method.getName();
      final Pair<String, String> qualifiedMethodName = new Pair<String, String>(declaringClassName, methodName);
      
      // Methods listed in the configuration return false, and all others return true.
      return !Config.OP_ID_LOGGING_METHODS_WHITELIST_SLOW.contains(qualifiedMethodName);
   }
}
