package nl.garrivan.core.scheduler;

/**
 * Possible task statuses.
 */
public enum ETaskStatus {
    /** The task is started first time. */
    STARTED,
    /** The task is running. */
    RUNNING,
    /** The task is done. */
    DONE,
    /** The task has an error. */
    ERROR,
    /** The task is disabled. */
    DISABLED
}
