/*
 * Logs JVM resource usage, but only if info logging is enabled at construction. It first writes
 * the OS name, architecture and Java version once. It then schedules UsageStatsLoggerTask on a
 * daemon Timer, which logs heap and non-heap usage, the loaded class count and thread counts
 * immediately and every trackingPeriod milliseconds. When info logging is off, no timer is created
 * and the object does nothing.
 */
package com.vmware.vise.util.debug;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to log JRE memory information.
 * The monitor is enabled only if the log level
 * used is logger.info or above.
 *
 */
public class SystemUsageMonitor {

    private static final Log _logger = LogFactory.getLog(SystemUsageMonitor.class);

    /**
     * Positional placeholders: heap usage text, non-heap usage text, then the loaded class count.
     */
    private static String USAGE_FORMAT = "\n Heap     : %1$s\n" +
                                         " non-Heap : %2$s\n" +
                                         " No of loaded classes : %3$d";

    private static String THREAD_USAGE_FORMAT = "\n Live Thread Count : %1$d\n" +
                                                " Peak Thread Count : %2$d\n" +
                                                " Daemon Thread Count : %3$d";

    private long _trackingPeriod;
    private Timer _timer;

    /**
     * Constructor
     * @param trackingPeriod Interval set for logging usage stats
     */
    public SystemUsageMonitor(long trackingPeriod) {
        // The level is checked only once, here; a later change of log level neither starts nor
        // stops the timer.
        if (!_logger.isInfoEnabled()) {
            // enabling only if info level
            return;
        }
        _trackingPeriod = trackingPeriod;
        initTimer();
    }

    /**
     * Starting point of task execution
     */
    private void initTimer() {
        // A daemon timer thread does not keep the JVM alive at shutdown.
        _timer = new Timer(true);
        writeSystemInfo();
        // The first run happens at once and then repeats at the fixed period. Timer rejects a
        // period of zero or less with IllegalArgumentException, which escapes the constructor.
        _timer.schedule(new UsageStatsLoggerTask(), 0, _trackingPeriod);
    }

    /**
     * Gathers basic info about system
     */
    private void writeSystemInfo() {
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            StringBuilder infoToLog = new StringBuilder("System info :");
            infoToLog.append("\n OS - ");
            infoToLog.append(os.getName());
            infoToLog.append("\n Arch - ");
            infoToLog.append(os.getArch());
            infoToLog.append("\n Java Version - ");
            // System.getProperties can throw SecurityException under a security manager, which the
            // catch below logs.
            infoToLog.append(System.getProperties().get("java.version"));
            _logger.info(infoToLog.toString());
        } catch (SecurityException se) {
            _logger.error("Exception in writing basic system info.", se);
        }
    }

    /**
     * Timer task responsible for JRE memory usage logging.
     *
     */
    private class UsageStatsLoggerTask extends TimerTask {

        /**
         * Log memory and thread usage info
         */
        @Override
        public void run() {
            MemoryMXBean mm = ManagementFactory.getMemoryMXBean();
            if (mm == null) {
                return;
            }
            MemoryUsage memUsage = mm.getHeapMemoryUsage();
            MemoryUsage nonHeapMemUsage = mm.getNonHeapMemoryUsage();

            String memToLog = String.format(USAGE_FORMAT, memUsage.toString(), nonHeapMemUsage.toString(),
                    ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());

            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            // Returning here also drops the memory text built above, so nothing is logged in that
            // run.
            if (threadMXBean == null) {
                return;
            }
            int daemonThreadCount = threadMXBean.getDaemonThreadCount();
            int peakThreadCount = threadMXBean.getPeakThreadCount();
            // This is the non-daemon count: with 40 threads of which 25 are daemons, 15 is logged
            // as the live count.
            int liveThreadCount = threadMXBean.getThreadCount() - daemonThreadCount;
            String threadsToLog = String.format(THREAD_USAGE_FORMAT, liveThreadCount, peakThreadCount,
                    daemonThreadCount);

            _logger.info(memToLog + threadsToLog);
        }
    }
}
