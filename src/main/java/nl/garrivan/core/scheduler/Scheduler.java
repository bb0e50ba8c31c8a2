package nl.garrivan.core.scheduler;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import nl.garrivan.core.Log;
import nl.garrivan.core.Preconditions;

import org.slf4j.Logger;

/**
 * Facility to schedule and run tasks on a pool of threads.
 */
public final class Scheduler {
    private static final Logger LOG = Log.getLogger();
    private static final long DEFAULT_REFRESH_TIME_SEC = 60L;
    private final ScheduledThreadPoolExecutor executor;
    private final List<TaskController> tasks = new ArrayList<>();
    private final Clock clock;

    /**
     * Guarded by this. Tasks can only be added before start, and it is never reset, so a stopped
     * scheduler cannot be started again.
     */
    private boolean started = false;

    public Scheduler(Clock clock) {
        this(Executors.defaultThreadFactory(), clock);
    }

    public Scheduler(ThreadFactory threadFactory, Clock clock) {
        this(newScheduledThreadPoolExecutor(threadFactory), clock);
    }

    private Scheduler(ScheduledThreadPoolExecutor executor, Clock clock) {
        this.executor = executor;
        this.clock = clock;
    }

    private static ScheduledThreadPoolExecutor newScheduledThreadPoolExecutor(ThreadFactory threadFactory) {
        // The core size stays 0 until start() sets it. Pending delayed reruns are dropped at
        // shutdown, so stop() does not wait for them.
        ScheduledThreadPoolExecutor executor = new ThrowingScheduledThreadPoolExecutor(0, threadFactory);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        return executor;
    }

    /**
     * Add a task with a default schedule refresh time.
     * 
     * @param task
     *            The task to run.
     * @param taskName
     *            The name of the task.
     * @param taskControl
     *            The control for the task.
     * @see #addTask(ITask, String, ITaskControl, Duration)
     */
    public synchronized void addTask(ITask task, String taskName, ITaskControl taskControl) {
        addTask(task, taskName, taskControl, Duration.ofSeconds(DEFAULT_REFRESH_TIME_SEC));
    }

    /**
     * Add a task.
     * <p>
     * The optional <i>scheduleRefreshTime</i> parameter can be used to set the period in which the schedule is
     * refreshed. Be aware that changes in schedule only become effective after an execution of the task
     * after the refresh time has passed.
     *
     * @param task
     *            The task to run.
     * @param taskName
     *            The name of the task.
     * @param taskControl
     *            The control for the task.
     * @param scheduleRefreshTime
     *            The period in which the schedule is retrieved.
     */
    public synchronized void addTask(ITask task, String taskName, ITaskControl taskControl,
            Duration scheduleRefreshTime) {
        Preconditions.checkState(!started);
        LOG.info("Adding task: {}.", taskName);
        tasks.add(new TaskController(task, taskName, taskControl, scheduleRefreshTime, executor, clock));
    }

    public synchronized void start() {
        // One thread per task by default, so no task waits for a thread held by another.
        start(tasks.size());
    }

    public synchronized void start(int numThreads) {
        Preconditions.checkState(!started);
        LOG.info("Configured {} threads for {} task(s).", numThreads, tasks.size());
        // Set before any task is scheduled, so the first runs already have threads.
        executor.setCorePoolSize(numThreads);
        for (TaskController task : tasks) {
            task.start();
        }
        started = true;
        LOG.info("Started {} task(s)", tasks.size());
    }

    public synchronized void stop() {
        // Integer.MAX_VALUE milliseconds is about 24.8 days, which in practice waits until every
        // task has ended.
        stop(Integer.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    public synchronized boolean stop(int maxWaitTime, TimeUnit timeUnit) {
        Preconditions.checkState(started);
        // Flags go up before shutdown, so the tasks' rejected reschedules are not logged as
        // errors.
        requestStop();
        executor.shutdown();
        LOG.info("Requested all tasks to stop");
        boolean stopped = false;
        try {
            stopped = executor.awaitTermination(maxWaitTime, timeUnit);
            LOG.info("Stopped all task(s)");
        } catch (InterruptedException e) {
            LOG.info("Interrupted while waiting for termination: {}", e.getMessage());
            // Restores the interrupt flag for the caller; the method then returns false.
            Thread.currentThread().interrupt();
        }
        return stopped;
    }

    private void requestStop() {
        for (TaskController task : tasks) {
            task.requestStop();
        }
    }

}
