/*
 * Forwards BlazeDS log events to the SLF4J logger named after each event's category, mapping
 * BlazeDS numeric levels onto error, warn, info, debug or trace. Before logging, it may switch
 * that logger to the event's level through LogUtil.LogLevelSetter so the message is not filtered
 * out. The constructor probes once whether levels can be set, and later failures to set a level
 * are reported only once per target.
 */
package com.vmware.vise.util.logging;

import ch.qos.logback.classic.Level;

import flex.messaging.log.AbstractTarget;
import flex.messaging.log.LogEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes BlazeDS log events to SLF4J logging framework.
 *
 */
public class Slf4jLoggingTarget extends AbstractTarget {
   // BlazeDS log event levels
   private static final short _ALL = 0;
   private static final short _DEBUG = 2;
   private static final short _INFO = 4;
   private static final short _WARN = 6;
   private static final short _ERROR = 8;
   private static final short _FATAL = 1000;

   private static final Logger _logger = LoggerFactory.getLogger(Slf4jLoggingTarget.class);
   private final boolean _canSetLogLevelProgrammatically;
   /**
    * Set after the first failure to adjust a level, so later failures stay silent.
    */
   private volatile boolean _alreadyLoggedError;

   public Slf4jLoggingTarget() {
      // check if log level can be set programmatically.
      // If not, log levels are never adjusted for incoming events
      boolean canSetLogLevel;
      try {
         // Probe call on a throwaway logger name: an UnsupportedOperationException turns off all
         // level adjustment for this target.
         LogUtil.LogLevelSetter.setLogLevelStatic("_dummy_logger_", Level.DEBUG.levelStr);
         canSetLogLevel = true;
      } catch (UnsupportedOperationException e) {
         canSetLogLevel = false;
      }
      _canSetLogLevelProgrammatically = canSetLogLevel;
   }

   @Override
   public void logEvent(LogEvent event) {
      //create logger with the same name
      Logger logger = LoggerFactory.getLogger(event.logger.getCategory());

      //check if error(8), warn(6), info(4), debug(2), trace(0)
      //match the log level and log leveled messages
      short level = event.level;

      // Runs before the level checks below, so an INFO (4) event reaching a logger set to WARN
      // first switches it to INFO and is then logged rather than dropped.
      setLogLevel(logger, level);

      // Ranges, not exact values: an unlisted level such as 5 falls to info, and anything below 2
      // goes to trace.
      if (level >= _ERROR) { //8 or 1000 = fatal
         logger.error(event.message, event.throwable);
      } else if (level >= _WARN) {
         logger.warn(event.message, event.throwable);
      } else if (level >= _INFO) {
         logger.info(event.message, event.throwable);
      } else if (level >= _DEBUG) {
         logger.debug(event.message, event.throwable);
      } else {
         logger.trace(event.message, event.throwable);
      }
   }

   private void setLogLevel(Logger logger, short targetLevel) {
      if (!_canSetLogLevelProgrammatically) {
         return;
      }

      try {
         // Only the exact constants match; a level such as 5 leaves the logger unchanged, and _ALL
         // (0) maps to TRACE.
         switch (targetLevel) {
            case _ERROR:
            case _FATAL:
               if (!logger.isErrorEnabled()) {
                  LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.ERROR.levelStr);
               }
               break;
            case _WARN:
               if (!logger.isWarnEnabled()) {
                  LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.WARN.levelStr);
               }
               break;
            case _INFO:
               if (!logger.isInfoEnabled()) {
                  LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.INFO.levelStr);
               }
               break;
            case _DEBUG:
               if (!logger.isDebugEnabled()) {
                  LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.DEBUG.levelStr);
               }
               break;
            case _ALL:
               if (!logger.isTraceEnabled()) {
                  LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.TRACE.levelStr);
               }
               break;
         }
      } catch (Exception e) {
         if (!_alreadyLoggedError) {
            _logger.error("Failed to set log level", e);
            _alreadyLoggedError = true;
         }
      }
   }
}
