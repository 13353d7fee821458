package com.vmware.vise.util.debug;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to measure elapsed time.
 * The Time Monitor is enabled only if
 * the log level used is logger.info or above.
 *
 */
public final class TimeMonitor {

    private static final Log _logger = LogFactory.getLog(TimeMonitor.class);

    private long _initTime;

    /**
     * Starts the timer
     */
    public void init() {
        if (!_logger.isInfoEnabled()) {
            return;
        }
        _initTime = System.nanoTime();
    }

    /**
     * Log elapsed time for last init call
     *
     * @param operationId - log line identifier
     */
    public void logTime(String operationId) {
        if (!_logger.isInfoEnabled()) {
            return;
        }
        long time = System.nanoTime() - _initTime;
        _logger.info(operationId + ": " + time + " nanoseconds");
    }

    /**
     * Log elapsed time for last init call if it exceeds the threshold
     *
     * @param thresholdNanos - the elapsed nanoseconds above which the time is logged
     * @param operationId - log line identifier
     * @param type - the interface through which the target was called
     * @param target - the object that was called
     */
    public void logTimeIfExceeding(long thresholdNanos, String operationId, Class<?> type,
            Object target) {
        if (!_logger.isInfoEnabled()) {
            return;
        }
        long time = System.nanoTime() - _initTime;
        if (time > thresholdNanos) {
            _logger.info(operationId + ": " + type.getSimpleName() + " " + target + " took "
                    + time + " nanoseconds");
        }
    }
}
