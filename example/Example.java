/*
 * Reads a typed configuration from the properties file named by the first argument and schedules
 * one task at a fixed interval. It waits until the task has printed the configured number of runs,
 * then stops the scheduler and prints the library's implementation version from its manifest. The
 * latch counted down by each run is the only state shared between the worker thread and main,
 * which blocks on it between start and stop.
 */
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Attributes;

import nl.garrivan.core.Dutch;
import nl.garrivan.core.config.Property;
import nl.garrivan.core.config.PropertyHelper;
import nl.garrivan.core.resources.ManifestFinder;
import nl.garrivan.core.scheduler.ETaskStatus;
import nl.garrivan.core.scheduler.FixedIntervalSchedule;
import nl.garrivan.core.scheduler.ISchedule;
import nl.garrivan.core.scheduler.ITask;
import nl.garrivan.core.scheduler.ITaskControl;
import nl.garrivan.core.scheduler.Scheduler;

/**
 * Example of the library: reads its settings from the properties file named by the first argument, runs a task on a
 * fixed interval that many times, and prints the library's version.
 */
public final class Example {
	/**
	 * PropertyHelper builds an instance whose getters return the named properties; min and max
	 * bound the accepted values.
	 */
	interface ExampleConfig {
		@Property(name = "task.name")
		String getTaskName();

		@Property(name = "task.intervalMs", min = "10", max = "60000")
		long getIntervalMs();

		@Property(name = "task.runs", min = "1")
		int getRuns();
	}

	public static void main(final String[] args) throws Exception {
		final ExampleConfig config;
		try {
			// Expects the path of the properties file as the first argument.
			config = PropertyHelper.newPropertyConfigInstance(ExampleConfig.class, args[0]);
		} catch (final IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.exit(1);
			// The return lets the compiler treat config as definitely assigned after the try, even
			// though exit does not come back.
			return;
		}
		// Starts at the configured run count, which is at least 1, and each printed run counts it
		// down once.
		final CountDownLatch remaining = new CountDownLatch(config.getRuns());
		final Duration interval = Duration.ofMillis(config.getIntervalMs());
		// The same duration fills both duration arguments; SchedulerTest uses the fourth as the
		// delay before retrying an aborted run.
		final ISchedule schedule = new FixedIntervalSchedule(true, Instant.now(), interval, interval);
		final Scheduler scheduler = new Scheduler(Clock.systemUTC());
		scheduler.addTask(new ITask() {
			@Override
			public boolean execute() {
				// Runs that start after the count reaches zero print nothing, so exactly the
				// configured number of lines appears.
				if (remaining.getCount() > 0) {
					System.out.println(config.getTaskName() + " run at "
							+ Dutch.DATETIMESECONDS_FORMAT.format(LocalDateTime.now(Dutch.ZONE_ID)));
					remaining.countDown();
				}
				// False ends this run; SchedulerTest shows that a task returning true is executed
				// again before DONE is reported.
				return false;
			}

			@Override
			public void requestStop() {
				// each run returns at once
			}
		}, config.getTaskName(), new ITaskControl() {
			@Override
			public ISchedule getSchedule() {
				return schedule;
			}

			@Override
			public void updateStatus(final ETaskStatus status) {
				// the runs print themselves
			}
		});
		scheduler.start();
		// stop is only reached once the last configured run has printed.
		remaining.await();
		scheduler.stop();
		// Run from a classes folder rather than a jar, ManifestFinder gives a dummy manifest whose
		// version is DEVELOPMENT_VERSION.
		System.out.println("nl.garrivan.core version " + ManifestFinder.getManifest(PropertyHelper.class)
				.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION));
	}
}
