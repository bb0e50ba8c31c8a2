package nl.garrivan.core.scheduler;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * A {@link ScheduledThreadPoolExecutor} that does not swallow what a run throws: the exception of a finished run is
 * thrown again, wrapped in an {@link UncheckedExecutionException}, so that it reaches the uncaught-exception handler of
 * the worker thread.
 */
final class ThrowingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    ThrowingScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // t is set when the pool calls again with what this method threw: that is not wrapped twice.
        if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
            // isDone() makes get() return without blocking. A periodic run that ended normally is
            // not done, so only failed, cancelled or one-shot runs are checked.
            try {
                ((Future<?>) r).get();
            } catch (CancellationException e) {
                // a cancelled run is no error
            } catch (ExecutionException e) {
                // Thrown from the worker thread, so it reaches that thread's uncaught-exception
                // handler with the run's own exception as cause.
                throw new UncheckedExecutionException(e.getCause());
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the pool.
                Thread.currentThread().interrupt();
            }
        }
    }
}
