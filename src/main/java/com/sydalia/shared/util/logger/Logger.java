/*
 * Wraps a java.util.logging logger fetched by name. Fine and finer messages pass straight through,
 * and every config overload writes a bracketed code, then the message, then the source in
 * parentheses when one is given. The Object[] overload appends the parameters as a list, and
 * builds that text only when CONFIG is loggable.
 */
package com.sydalia.shared.util.logger;

import java.util.Arrays;

/**
 * The log of the retriever, written through java.util.logging. A config message carries a code
 * and the object it came from.
 */
public class Logger {
	private final java.util.logging.Logger julLogger;

	public Logger(String name) {
		julLogger = java.util.logging.Logger.getLogger(name);
	}

	public boolean isLoggerLevelEnabled(Level level) {
		return julLogger.isLoggable(level.getJulLevel());
	}

	public void fine(String message) {
		julLogger.fine(message);
	}

	public void finer(String message) {
		julLogger.finer(message);
	}

	public void config(String code, String message, Object source) {
		// The cast picks the Throwable overload; a bare null would match both it and the Object[]
		// overload and would not compile.
		config(code, message, source, (Throwable) null);
	}

	public void config(String code, String message, Object source, Throwable t) {
		julLogger.log(java.util.logging.Level.CONFIG, configText(code, message, source), t);
	}

	public void config(String code, String message, Object source, Object[] params) {
		if (isLoggerLevelEnabled(Level.CONFIG)) {
			julLogger.config(configText(code, message, source) + " " + Arrays.asList(params));
		}
	}

	private static String configText(String code, String message, Object source) {
		// For code "E1", message "down" and a null source this gives "[E1] down"; a non-null
		// source adds its text in parentheses.
		return "[" + code + "] " + message + (source != null ? " (" + source + ")" : "");
	}
}
