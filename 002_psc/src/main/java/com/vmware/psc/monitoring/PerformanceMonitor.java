/*
 * Times each intercepted call and keeps per-method statistics in three concurrent maps keyed by
 * Method: invocation count, total elapsed milliseconds and the longest single run. invoke measures
 * the wall-clock time around proceed and, whether the call returns or throws, first updates the
 * maps and then checks the run against the method's PerformanceMonitored threshold. A counter
 * shared by all methods writes a full INFO report of averages and maxima on every
 * REPORTING_INTERVAL-th call. Updates use atomic counters or compare-and-replace, so many threads
 * can update the same method's entries at once.
 */
package com.vmware.psc.monitoring;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * MethodInterceptor that tracks method performance and logs it.
 */
@Component
public final class PerformanceMonitor
    implements MethodInterceptor
{
    /** Logger for this class */
    private static final Log _logger = LogFactory.getLog(PerformanceMonitor.class);

    /**
     * Tracks the number of invocations for each method.
     */
    private final ConcurrentMap<Method, AtomicInteger> _invocationCountByMethod =
            new ConcurrentHashMap<Method, AtomicInteger>();

    /**
     * Tracks the total elapsed time for each method.
     */
    private final ConcurrentMap<Method, AtomicLong> _totalExecutionTimeByMethod =
            new ConcurrentHashMap<Method, AtomicLong>();

    /**
     * Tracks the max elapsed time for each method.
     */
    private final ConcurrentMap<Method, Long> _maxExecutionTimeByMethod =
            new ConcurrentHashMap<Method, Long>();

    /**
     * Tracks the total count of method invocations.
     */
    private final AtomicInteger _invocationCount = new AtomicInteger(0);

    /**
     * Defines how often statistics will be logged.
     */
    private static final int REPORTING_INTERVAL = 100;

    /**
     * Runs the intercepted call unchanged and returns its result or rethrows its exception; the
     * timing and logging in finally do not alter the outcome unless they throw themselves.
     */
    @Override
    public Object invoke(final MethodInvocation invocation)
        throws Throwable
    {
        final Method method = invocation.getMethod();
        // Millisecond wall clock, so calls shorter than one tick can be recorded as 0 ms.
        final long start = System.currentTimeMillis();
        try
        {
            return invocation.proceed();
        }
        finally
        {
            // Measured in finally so that calls which throw are also counted and timed; stats are
            // updated before logging, so a report triggered by this call already includes it.
            final long elapsed = System.currentTimeMillis() - start;
            updateStats(method, elapsed);
            logStats(method, elapsed);
        }
    }

    /**
     * Updates the method execution stats.
     *
     * @param method The method for which stats are to be updated. Cannot be null.
     * @param executionTime The method's execution time.
     */
    private void updateStats(@Nonnull final Method method, final long executionTime) {
        assert method != null;
        // Creates the counter lazily: putIfAbsent stores a new AtomicInteger, but if another
        // thread stored one first, that object is returned and used instead, so no increment lands
        // on a discarded counter.
        AtomicInteger numInvocations = _invocationCountByMethod.get((method));
        if (numInvocations == null) {
            numInvocations = new AtomicInteger(0);
            final AtomicInteger oldValue = _invocationCountByMethod.putIfAbsent(method, numInvocations);
            if (oldValue != null) {
                numInvocations = oldValue;
            }
        }
        numInvocations.incrementAndGet();

        // Same create-or-adopt step for the running total; this entry is created only after the
        // count entry, which is why the report tolerates a missing total.
        AtomicLong totalExecutionTime = _totalExecutionTimeByMethod.get((method));
        if (totalExecutionTime == null) {
            totalExecutionTime = new AtomicLong(0);
            final AtomicLong oldValue = _totalExecutionTimeByMethod.putIfAbsent(method, totalExecutionTime);
            if (oldValue != null) {
                totalExecutionTime = oldValue;
            }
        }
        totalExecutionTime.addAndGet(executionTime);

        // Long is immutable, so the maximum is kept by compare-and-replace rather than an atomic
        // holder; on first sight this run's time is stored as the maximum and the loop below does
        // not run.
        Long maxExecutionTime = _maxExecutionTimeByMethod.get((method));
        if (maxExecutionTime == null) {
            maxExecutionTime = executionTime;
            final Long oldValue = _maxExecutionTimeByMethod.putIfAbsent(method, maxExecutionTime);
            if (oldValue != null) {
                maxExecutionTime = oldValue;
            }
        }
        // Retries until this time is stored or a value at least as large is present. Example:
        // stored 40, this run 55, replace(40, 55) succeeds; if another thread had stored 60
        // meanwhile, replace fails, the re-read gives 60 and the loop ends because 55 is not
        // greater.
        while (executionTime > maxExecutionTime) {
            if (_maxExecutionTimeByMethod.replace(method, maxExecutionTime, executionTime)) return;
            maxExecutionTime = _maxExecutionTimeByMethod.get((method));
        }
    }

    /**
     * Log the method execution stats.
     *
     * @param method The invoked method. Cannot be null.
     * @param executionTime The execution time for this particular invocation. 
     */
    private void logStats(@Nonnull final Method method, final long executionTime) {
        assert method != null;

        // With the annotation's default of Long.MAX_VALUE no run can exceed the threshold, so only
        // methods that set maxExecutionTime ever produce a warning.
        final PerformanceMonitored annotation = method.getAnnotation(PerformanceMonitored.class);
        final long maxExecutionTime = annotation.maxExecutionTime();

        if (executionTime > maxExecutionTime) {
            _logger.warn(new StringBuilder()
                .append("Method ")
                .append(method.toGenericString())
                .append(" execution time ")
                .append(executionTime)
                .append("ms exceeded threshold of ")
                .append(maxExecutionTime)
                .append("ms")
                .toString());
        }

        // Counts calls to all methods together: with an interval of 100, the 100th, 200th and so
        // on intercepted call writes the full report, whichever method it was.
        final int numInvocations = _invocationCount.incrementAndGet();
        if (numInvocations % REPORTING_INTERVAL != 0) return;

        logAllExecutionTimes();
    }

    /**
     * Logs the current execution stats.
     */
    private void logAllExecutionTimes()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append('\n');

        for(final Map.Entry<Method, AtomicInteger> entry : _invocationCountByMethod.entrySet()) {
            final Method method = entry.getKey();
            final AtomicInteger numInvocations = entry.getValue();
            final long count =  numInvocations.get();
            // Don't divide by 0!
            if (count == 0) continue;

            final AtomicLong totalExecutionTimeHolder = _totalExecutionTimeByMethod.get(method);
            // A method can have a count entry before updateStats has created its total entry; such
            // a method is left out of this report.
            if (totalExecutionTimeHolder == null) continue;

            final long totalExecutionTime = totalExecutionTimeHolder.get();
            // Integer division truncates: a total of 250 ms over 3 calls reports 83 ms.
            final long average = totalExecutionTime / count;

            sb.append("Average Execution Time for method ")
              .append(method.toGenericString())
              .append(": ")
              .append(average)
              .append("ms\n");

            final Long maxExecutionTimeHolder = _maxExecutionTimeByMethod.get(method);
            if (maxExecutionTimeHolder != null) {
                sb.append("Maximum Execution Time for method ")
                  .append(method.toGenericString())
                  .append(": ")
                  .append(maxExecutionTimeHolder.longValue())
                  .append("ms\n");
            }
        }

        // The whole report goes out as one INFO message that starts with a newline and has one or
        // two lines per method.
        _logger.info(sb.toString());
    }
}
