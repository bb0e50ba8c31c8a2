package nl.garrivan.core.scheduler;

/**
 * Task definition for the Scheduler.
 */
public interface ITask {

    /**
     * Execute task.
     * <p>
     * This method is called from a worker thread of the scheduler. This method must only perform actions
     * which release control quickly, for example, by un-blocking through interrupts periodically.
     * 
     * @return <code>true</code> when the task needs more invocations, <code>false</code> when task done.
     * @throws AbortException
     *             Indicates that this task should be aborted.
     */
    boolean execute();

    /**
     * Request stop on task and return immediately.
     * <p>
     * The task is required to return from {@link #execute} quickly when not done processing, to allow the
     * Scheduler to stop.
     */
    void requestStop();
}
