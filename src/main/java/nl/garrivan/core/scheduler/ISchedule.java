package nl.garrivan.core.scheduler;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

/**
 * Schedule definition for tasks.
 * <p>
 * Implementations must be immutable.
 */
public interface ISchedule {

    /**
     * Returns whether the schedule is enabled.
     * 
     * @return <code>true</code> if schedule is enabled, <code>false</code> otherwise.
     */
    boolean isEnabled();

    /**
     * Returns the next execution time based on the time of the last execution.
     * 
     * @param clock
     *            The clock to use.
     * @param lastExecution
     *            The time the last execution started.
     * @return The next execution time.
     */
    Instant getNextExecutionTime(Clock clock, Instant lastExecution);

    /**
     * Returns the retry delay in case a task fails.
     * 
     * @return A duration that can be added to the time an execution started to calculate a next try.
     */
    Duration getRetryDelay();
}
