/*
 * Creates SLF4J loggers named after the class name that StackTraceInfo returns for stack depth 1.
 */
package nl.garrivan.core;

import nl.garrivan.core.util.StackTraceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Log {
	private Log() {
	}

	public static Logger getLogger() {
		final String className = StackTraceInfo.getClassName(1);
		return LoggerFactory.getLogger(className);
	}
}
