/*
 * Drives Scheduler on the real clock with CountingTask, whose execute result comes from a
 * predicate on its call number. The ITaskControl of each task puts every status update into a
 * shared queue, which the tests read with a timeout to check the order of statuses. Covers a task
 * that finishes and is stopped, a retry after AbortException, a disabled schedule, a failing
 * control reaching the worker's uncaught-exception handler, and FixedIntervalSchedule's frame
 * arithmetic. JUnit makes a new instance per test, so each test has its own queue and scheduler.
 */
package nl.garrivan.core.scheduler;

import static nl.garrivan.core.scheduler.ETaskStatus.DISABLED;
import static nl.garrivan.core.scheduler.ETaskStatus.DONE;
import static nl.garrivan.core.scheduler.ETaskStatus.ERROR;
import static nl.garrivan.core.scheduler.ETaskStatus.RUNNING;
import static nl.garrivan.core.scheduler.ETaskStatus.STARTED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class SchedulerTest {
    /**
     * Filled from scheduler threads and read by the test thread, which waits on it for the next
     * status.
     */
    private final BlockingQueue<ETaskStatus> statuses = new LinkedBlockingQueue<>();
    private final Scheduler scheduler = new Scheduler(Clock.systemUTC());

    /** Counts its calls; answers whether it needs more with the predicate on the call number. */
    private static final class CountingTask implements ITask {
        private final AtomicInteger calls = new AtomicInteger();
        private final IntPredicate needsMore;
        /**
         * Volatile because the thread that calls requestStop need not be the test thread reading
         * it.
         */
        private volatile boolean stopRequested;

        CountingTask(IntPredicate needsMore) {
            this.needsMore = needsMore;
        }

        @Override
        public boolean execute() {
            // Calls are numbered from 1, so the predicate call < 3 gives true, true, then false.
            return needsMore.test(calls.incrementAndGet());
        }

        @Override
        public void requestStop() {
            stopRequested = true;
        }
    }

    private ITaskControl control(Supplier<ISchedule> schedule) {
        return new ITaskControl() {
            @Override
            public ISchedule getSchedule() {
                return schedule.get();
            }

            @Override
            public void updateStatus(ETaskStatus status) {
                statuses.add(status);
            }
        };
    }

    private List<ETaskStatus> nextStatuses(int count) throws InterruptedException {
        ETaskStatus[] result = new ETaskStatus[count];
        for (int i = 0; i < count; i++) {
            // poll gives null after 10 seconds, so a missing status makes the list comparison fail
            // instead of hanging.
            result[i] = statuses.poll(10, TimeUnit.SECONDS);
        }
        return List.of(result);
    }

    private CountingTask start(IntPredicate needsMore, boolean enabled) {
        CountingTask task = new CountingTask(needsMore);
        // The one-hour interval leaves only the first frame within a test, while the 50 ms delay
        // lets the retry test see a second attempt quickly.
        ISchedule schedule = new FixedIntervalSchedule(enabled, Instant.now(), Duration.ofHours(1),
                Duration.ofMillis(50));
        scheduler.addTask(task, "test", control(() -> schedule));
        scheduler.start();
        return task;
    }

    @Test
    void runsTaskUntilDoneAndStops() throws InterruptedException {
        CountingTask task = start(call -> call < 3, true);
        // Three executions within a single run report RUNNING once, and DONE follows the call that
        // returns false.
        assertEquals(List.of(STARTED, RUNNING, DONE), nextStatuses(3));
        assertEquals(3, task.calls.get());
        // The timed stop returns true when shutdown finished in time, and it has called
        // requestStop on the task.
        assertTrue(scheduler.stop(10, TimeUnit.SECONDS));
        assertTrue(task.stopRequested);
    }

    @Test
    void retriesAbortedTaskAfterRetryDelay() throws InterruptedException {
        CountingTask task = start(call -> {
            throw new AbortException("abort " + call);
        }, true);
        // Each attempt throws AbortException, is reported as ERROR and is retried after 50 ms
        // instead of the hour; two cycles are checked.
        assertEquals(List.of(STARTED, RUNNING, ERROR, RUNNING, ERROR), nextStatuses(5));
        scheduler.stop();
        // At least two, since more retries may start before stop takes effect.
        assertTrue(task.calls.get() >= 2);
    }

    @Test
    void disabledScheduleDoesNotExecute() throws InterruptedException {
        CountingTask task = start(call -> false, false);
        // A disabled schedule is only reported as DISABLED and execute is never called.
        assertEquals(List.of(DISABLED), nextStatuses(1));
        scheduler.stop();
        assertEquals(0, task.calls.get());
    }

    @Test
    void scheduleFailureReachesUncaughtExceptionHandler() throws Exception {
        CompletableFuture<Throwable> uncaught = new CompletableFuture<>();
        RuntimeException failure = new IllegalStateException("no schedule");
        // Every worker thread gets a handler that completes the future with whatever escapes it.
        Scheduler throwing = new Scheduler(runnable -> {
            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            thread.setUncaughtExceptionHandler((t, e) -> uncaught.complete(e));
            return thread;
        }, Clock.systemUTC());
        // getSchedule throws, and the handler receives an UncheckedExecutionException whose cause
        // is that same exception.
        throwing.addTask(new CountingTask(call -> false), "failing", control(() -> {
            throw failure;
        }));
        throwing.start();
        Throwable thrown = uncaught.get(10, TimeUnit.SECONDS);
        throwing.stop();
        assertInstanceOf(UncheckedExecutionException.class, thrown);
        assertSame(failure, thrown.getCause());
    }

    @Test
    void nextExecutionIsNextFrameBoundaryFromRelativeTo() {
        ISchedule schedule = new FixedIntervalSchedule(true, Instant.ofEpochMilli(1000), Duration.ofMillis(100),
                Duration.ZERO);
        Clock clock = Clock.systemUTC();
        // Frames fall at 1000 + k * 100, so 1250 gives 1300; 950 lies before relativeTo and gives
        // 1000 itself.
        assertEquals(Instant.ofEpochMilli(1300), schedule.getNextExecutionTime(clock, Instant.ofEpochMilli(1250)));
        assertEquals(Instant.ofEpochMilli(1000), schedule.getNextExecutionTime(clock, Instant.ofEpochMilli(950)));
    }
}
