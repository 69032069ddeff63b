package com.sydalia.shared.util.logger;

/** The levels that a Logger writes at, each standing for a java.util.logging level. */
public final class Level {
	public final static Level FINE = new Level(java.util.logging.Level.FINE);
	public final static Level FINER = new Level(java.util.logging.Level.FINER);
	public final static Level CONFIG = new Level(java.util.logging.Level.CONFIG);

	private final java.util.logging.Level julLevel;

	private Level(java.util.logging.Level julLevel) {
		this.julLevel = julLevel;
	}

	/** Get the java.util.logging level this level stands for */
	java.util.logging.Level getJulLevel() {
		return julLevel;
	}
}
