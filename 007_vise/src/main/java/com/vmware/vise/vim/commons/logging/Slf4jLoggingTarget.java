/*
 * Forwards Flex log events to SLF4J loggers named by each event's category, picking the SLF4J
 * method from the event level. Before each write, setLogLevel may ask LogUtil.LogLevelSetter to
 * enable that level on the target logger so the event is not filtered out. The constructor probes
 * once whether the setter works and stores the answer, so later events skip level changes if the
 * probe threw UnsupportedOperationException. Failures while setting levels are reported once,
 * tracked by a volatile flag that calling threads share.
 */
package com.vmware.vise.vim.commons.logging;

import ch.qos.logback.classic.Level;

import com.vmware.vise.util.logging.LogUtil;

import flex.messaging.log.AbstractTarget;
import flex.messaging.log.LogEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes Flex LogEvents to an SLF4J Logger
 */
public class Slf4jLoggingTarget extends AbstractTarget {

   private static final Logger _logger = LoggerFactory.getLogger(Slf4jLoggingTarget.class);

   private final boolean _canSetLogLevelProgrammatically;
   private volatile boolean _alreadyLoggedError;

   public Slf4jLoggingTarget() {
      boolean canSet;
      try {
         // Probes with a throwaway logger name; only UnsupportedOperationException disables level
         // setting, and any other exception escapes the constructor.
         LogUtil.LogLevelSetter.setLogLevelStatic("_dummy_logger_", "DEBUG");
         canSet = true;
      } catch (UnsupportedOperationException ignored) {
         canSet = false;
      }
      _canSetLogLevelProgrammatically = canSet;
   }

   /**
    * Log a Flex LogEvent through SLF4J at the level matching the source level
    *
    * @param event LogEvent describing the message to be written to the log
    */
   @Override
   public void logEvent(LogEvent event) {
      final Logger logger = LoggerFactory.getLogger(event.logger.getCategory());
      final short logLevel = event.level;
      // Runs before the write so that, for example, a WARN event on a logger with warn disabled
      // first has WARN requested for that logger.
      setLogLevel(logger, logLevel);
      // Checks run from the highest level down, so FATAL, which setLogLevel groups with ERROR, is
      // written with error, and anything below DEBUG falls through to trace.
      if (logLevel >= LogEvent.ERROR) {
         logger.error(event.message, event.throwable);
      } else if (logLevel >= LogEvent.WARN) {
         logger.warn(event.message, event.throwable);
      } else if (logLevel >= LogEvent.INFO) {
         logger.info(event.message, event.throwable);
      } else if (logLevel >= LogEvent.DEBUG) {
         logger.debug(event.message, event.throwable);
      } else {
         logger.trace(event.message, event.throwable);
      }
   }

   /**
    * Set the level on logger from the source logLevel
    */
   private void setLogLevel(Logger logger, short logLevel) {

      if (!_canSetLogLevelProgrammatically) {
         return;
      }

      try {
         switch (logLevel) {
         case LogEvent.ERROR:
         case LogEvent.FATAL:
            // The enabled check means a logger that is already as verbose or more is left
            // untouched, so levels are only lowered, never raised.
            if (!logger.isErrorEnabled()) {
               LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.ERROR.levelStr);
            }
            break;
         case LogEvent.WARN:
            if (!logger.isWarnEnabled()) {
               LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.WARN.levelStr);
            }
            break;
         case LogEvent.INFO:
            if (!logger.isInfoEnabled()) {
               LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.INFO.levelStr);
            }
            break;
         case LogEvent.DEBUG:
            if (!logger.isDebugEnabled()) {
               LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.DEBUG.levelStr);
            }
            break;
         // ALL is the only code mapped to TRACE; a level value with no case here leaves the logger
         // as it is.
         case LogEvent.ALL:
            if (!logger.isTraceEnabled()) {
               LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.TRACE.levelStr);
            }
            break;
         default:
            break;
         }
      } catch (Exception e) {
         // Only the first failure is logged; later failures are swallowed without output.
         if (!_alreadyLoggedError) {
            _logger.error("Failed to set log level", e);
            _alreadyLoggedError = true;
         }
      }

   }
}
