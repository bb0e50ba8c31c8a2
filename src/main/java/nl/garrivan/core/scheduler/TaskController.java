/*
 * Drives one task on a shared scheduled executor as a Runnable that reschedules itself. start
 * queues the first run. Each run consults the cached schedule and then either waits, by
 * rescheduling itself with a delay capped at five seconds, or calls the task repeatedly until it
 * reports completion, reporting statuses back through ITaskControl. Every run queues exactly one
 * successor in its finally block, so at most one run of a controller is pending at a time.
 * requestStop sets a volatile flag that ends the invocation loop and stops further rescheduling.
 */
package nl.garrivan.core.scheduler;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.garrivan.core.Log;
import nl.garrivan.core.Preconditions;

import org.slf4j.Logger;

/**
 * Controller for a task.
 * <p>
 * Implementation private to Scheduler.
 */
class TaskController implements Runnable {

    private static final Logger LOG = Log.getLogger();
    /**
     * Upper bound on any wait between runs; it is also the delay used while disabled or when
     * execute throws.
     */
    private static final long CHECK_INTERVAL_MS = 5000L;
    private final ITaskControl taskControl;
    private final ITask task;
    private final String taskName;
    private final Duration scheduleRefreshTime;
    private final ScheduledExecutorService executor;
    private final Clock clock;
    /**
     * Starts at the epoch, so with a grid schedule such as FixedIntervalSchedule the first
     * computed next time is already past and an enabled task runs on its first check.
     */
    private Instant lastExecution = Instant.ofEpochSecond(0L);
    /**
     * Set when the last execution did not finish, which switches the next time to lastExecution
     * plus the retry delay; it is cleared when the enabled state changes.
     */
    private boolean inError;
    private Instant scheduleCacheTime;
    private ISchedule cachedSchedule;
    private volatile boolean stopRequested;

    TaskController(ITask task, String taskName, ITaskControl taskControl, Duration scheduleRefreshTime,
            ScheduledExecutorService executor) {
        this(task, taskName, taskControl, scheduleRefreshTime, executor, Clock.systemUTC());
    }

    TaskController(ITask task, String taskName, ITaskControl taskControl, Duration scheduleRefreshTime,
            ScheduledExecutorService executor, Clock clock) {
        this.task = task;
        this.taskName = taskName;
        this.taskControl = taskControl;
        this.scheduleRefreshTime = scheduleRefreshTime;
        this.executor = executor;
        this.clock = clock;
    }

    void start() {
        schedule(0L);
    }

    void requestStop() {
        stopRequested = true;
        task.requestStop();
    }

    @Override
    public void run() {
        // Once a stop is requested, the run returns without rescheduling, so the chain of runs
        // ends.
        if (stopRequested) {
            return;
        }
        // If execute throws, the finally still reschedules with this default, which keeps the task
        // alive.
        long delayMs = CHECK_INTERVAL_MS;
        try {
            delayMs = execute();
        } finally {
            schedule(delayMs);
        }
    }

    private void schedule(long delayMs) {
        try {
            // Rejection happens once the executor is shut down. Only an unexpected rejection is
            // logged, and either way the chain of runs ends here.
            executor.schedule(this, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // If stopping, we will end here.
            if (!stopRequested) {
                LOG.error("Failed to schedule task '" + taskName + "', task terminated.",
                        e);
            }
        }
    }

    private long execute() {
        // Null on the first run, so the comparison below reports STARTED or DISABLED once at
        // startup.
        Boolean wasEnabled = cachedSchedule == null ? null : cachedSchedule.isEnabled();
        ISchedule schedule = getSchedule();
        if (!Objects.deepEquals(schedule.isEnabled(), wasEnabled)) {
            updateStatus(schedule.isEnabled() ? ETaskStatus.STARTED : ETaskStatus.DISABLED);
            inError = false;
        }

        if (schedule.isEnabled()) {
            Instant nextTime = getNextExecutionTime(schedule);
            Instant now = Instant.now(clock);
            if (nextTime.isAfter(now)) {
                return getDelay(now, nextTime);
            } else {
                // lastExecution records the start of this attempt, which the schedule and the
                // retry delay are measured from. Returning 0 makes the next run compute the
                // following time at once.
                lastExecution = now;
                inError = !executeTaskUntilDone();
                return 0L;
            }
        } else {
            return CHECK_INTERVAL_MS;
        }
    }

    private Instant getNextExecutionTime(ISchedule schedule) {
        if (inError) {
            return lastExecution.plus(schedule.getRetryDelay());
        } else {
            return schedule.getNextExecutionTime(clock,
                    lastExecution);
        }
    }

    /**
     * Caps the wait at CHECK_INTERVAL_MS: a next time 12 s away yields 5000 ms, and one 800 ms
     * away yields 800 ms.
     */
    private static long getDelay(Instant now, Instant nextExecution) {
        Preconditions.checkArgument(!now.isAfter(nextExecution));
        Duration timeUntilNextExecution = Duration.between(now, nextExecution);
        return Math.min(CHECK_INTERVAL_MS, timeUntilNextExecution.toMillis());
    }

    private boolean executeTaskUntilDone() {
        long startTsNano = System.nanoTime();
        int invocations = 0;
        boolean taskDone = false;
        try {
            updateStatus(ETaskStatus.RUNNING);

            // Repeated invocations are how a long task yields control. A stop request between them
            // ends the loop with taskDone false, so the status becomes ERROR.
            while (!stopRequested) {
                invocations++;
                // the task returns false once it is done
                if (!task.execute()) {
                    taskDone = true;
                    break;
                }
                LOG.trace("Task '{}' not finished after {} invocations.", taskName, invocations);
            }
        } catch (AbortException e) {
            LOG.warn("Task '{}' aborted: {}", taskName, e.getMessage());
        } catch (Exception e) {
            LOG.error("Task '" + taskName + "' ended with exception; " + invocations + " invocation(s) :", e);
        } finally {
            ETaskStatus newStatus = taskDone ? ETaskStatus.DONE : ETaskStatus.ERROR;
            if (LOG.isDebugEnabled()) {
                long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTsNano);
                LOG.debug("Task '{}' execution ended; {} invocation(s) took {} ms (new status: {}).", taskName,
                        invocations, durationMs, newStatus);
            }
            updateStatus(newStatus);
        }
        return taskDone;
    }

    private ISchedule getSchedule() {
        Instant currTime = Instant.now(clock);
        // The schedule is fetched again only when none is cached or the cached one is older than
        // scheduleRefreshTime. The first fetch is always logged as a change, because no schedule
        // equals null.
        if ((cachedSchedule == null) || ((scheduleCacheTime.plus(scheduleRefreshTime)).isBefore(currTime))) {
            ISchedule newSchedule = taskControl.getSchedule();
            if (!newSchedule.equals(cachedSchedule)) {
                LOG.info("Task '{}' schedule changed, new = {}, old = {}.", taskName,
                        newSchedule, cachedSchedule);
            }
            cachedSchedule = newSchedule;
            scheduleCacheTime = currTime;
        }
        return cachedSchedule;
    }

    private void updateStatus(ETaskStatus status) {
        taskControl.updateStatus(status);
    }
}
