package nl.garrivan.core.scheduler;

/**
 * Interface to tasks to get schedule and set status.
 */
public interface ITaskControl {
    /**
     * Fetched again only after the task's schedule refresh time has passed.
     */
    ISchedule getSchedule();

    void updateStatus(ETaskStatus status);
}
