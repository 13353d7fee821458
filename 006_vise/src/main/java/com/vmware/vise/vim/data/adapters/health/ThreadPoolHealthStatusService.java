/*
 * Reports a health code for one thread pool. getStatus reads the pool's current and maximum thread
 * counts and its queue's size and remaining capacity. It returns YELLOW, with one localizable
 * message and a warning log, when the pool is at its maximum and the ratio of remaining queue
 * capacity to queued tasks is below the threshold. Otherwise it returns GREEN with no messages.
 */
package com.vmware.vise.vim.data.adapters.health;

import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vise.vim.cm.healthstatus.WebClientHealthStatus;
import com.vmware.vise.vim.cm.healthstatus.WebClientHealthStatusService;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the current utilization of thread pool and sets an appropriate health
 * status code.
 *
 */
public final class ThreadPoolHealthStatusService
        implements
            WebClientHealthStatusService {
    /**
     * This is compared against remaining capacity divided by queued tasks, so YELLOW needs fewer
     * free slots than half the number of waiting tasks.
     */
    private static final double QUEUE_FREE_SPACE_THERSHOLD = 0.5;

    private final Logger _log = LoggerFactory.getLogger(getClass());

    private final ThreadPoolExecutor _monitoredPool;
    private final String _poolName;

    public ThreadPoolHealthStatusService(String poolName,
            ThreadPoolExecutor pool) {
        _poolName = poolName;
        _monitoredPool = pool;
    }

    @Override
    public WebClientHealthStatus getStatus() {
        int maxSize = _monitoredPool.getMaximumPoolSize();
        int currentSize = _monitoredPool.getPoolSize();
        int queueSize = _monitoredPool.getQueue().size();
        int queueRemainingCapacity = _monitoredPool.getQueue().remainingCapacity();
        // Example: 10 free slots and 30 queued tasks give 0.33. An empty queue divides by zero in
        // double arithmetic, giving Infinity, or NaN when capacity is also zero, and both fail the
        // < comparison, so the status stays GREEN.
        double queueFreeSpace = (double) queueRemainingCapacity / queueSize;

        HealthStatus.Code status;
        LocalizableMessage[] statusMessages;

        if (currentSize == maxSize
                && queueFreeSpace < QUEUE_FREE_SPACE_THERSHOLD) {
            String msg = createThreadPoolStatusMessage("is under high load",
                    currentSize, maxSize, queueRemainingCapacity, queueSize);

            _log.warn(msg);

            status = HealthStatus.Code.YELLOW;

            LocalizableMessage statusMessage = new LocalizableMessageImpl();
            statusMessage.setKey(
                    "healthstatus.dataadapters.thread-pool-overloaded");
            statusMessage.setMessage(msg);

            statusMessages = new LocalizableMessage[]{statusMessage};
        } else {
            _log.debug(createThreadPoolStatusMessage("status", currentSize,
                    maxSize, queueRemainingCapacity, queueSize));

            status = HealthStatus.Code.GREEN;
            statusMessages = new LocalizableMessage[]{};
        }

        return new WebClientHealthStatus(status, statusMessages);
    }

    private String createThreadPoolStatusMessage(String message, int currentSize,
            int maxSize, int queueRemainingCapacity, int queueSize) {
        // The reported queue maximum is queued tasks plus remaining capacity, for example 30 + 10
        // = 40.
        return String.format(
            "Thread pool %s %s: used threads = %d (max %d); tasks in queue = %d (max %d)",
            _poolName, message, currentSize, maxSize, queueSize, queueSize + queueRemainingCapacity);
    }
}
