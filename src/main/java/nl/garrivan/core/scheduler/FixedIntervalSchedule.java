/*
 * Immutable schedule that fires on a fixed grid of instants, anchored at relativeTo and spaced by
 * interval, regardless of when runs actually happened. The next time comes from snapping the last
 * execution down to its grid point and adding one interval. retryDelay is only returned for the
 * caller's retry handling.
 */
package nl.garrivan.core.scheduler;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Schedule that runs on a fixed interval.
 */
public final class FixedIntervalSchedule implements ISchedule {
    private final boolean enabled;
    private final Duration interval;
    private final Instant relativeTo;
    private final Duration retryDelay;

    public FixedIntervalSchedule(boolean enabled, Instant relativeTo, Duration interval, Duration retryDelay) {
        this.enabled = enabled;
        this.interval = interval;
        this.relativeTo = relativeTo;
        this.retryDelay = retryDelay;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public Duration getRetryDelay() {
        return retryDelay;
    }

    @Override
    public Instant getNextExecutionTime(Clock clock, Instant lastExecution) {
        // The clock argument is ignored; the result depends only on lastExecution. For relativeTo
        // 0, an interval of 1000 ms and a last execution at 2500 ms, the frame start is 2000 and
        // the next time is 3000.
        Instant lastStartOfTimeFrame = calculateStartOfTimeFrame(lastExecution);
        return lastStartOfTimeFrame.plusMillis(interval.toMillis());
    }

    private Instant calculateStartOfTimeFrame(Instant date) {
        long relMs = relativeTo.toEpochMilli();
        long intMs = interval.toMillis();
        long dateMillis = date.toEpochMilli();

        // Java's % keeps the sign of the dividend, so a date before relativeTo gives a negative
        // offset, which is corrected below. For example, relativeTo 3000, interval 1000 and date
        // 2500 give -500 and a frame start of 2000. An interval under one millisecond makes intMs
        // zero, and then this throws ArithmeticException.
        long offset = (dateMillis - relMs) % intMs;

        if (offset >= 0) { // after relMs
            return Instant.ofEpochMilli(dateMillis - offset);
        }
        return Instant.ofEpochMilli(dateMillis - (intMs + offset));
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, interval, relativeTo, retryDelay);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        FixedIntervalSchedule other = (FixedIntervalSchedule) obj;
        return Objects.deepEquals(other.enabled, enabled)
                && Objects.deepEquals(other.interval, interval)
                && Objects.deepEquals(other.relativeTo, relativeTo)
                && Objects.deepEquals(other.retryDelay, retryDelay);
    }

    @Override
    public String toString() {
        return String.format("FixedIntervalSchedule [enabled=%s, interval=%s, relativeTo=%s, retryDelay=%s]", enabled,
                interval, relativeTo, retryDelay);
    }
}
