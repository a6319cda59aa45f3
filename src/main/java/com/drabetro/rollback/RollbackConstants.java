/*
 * Collects the fixed tuning values for rollback: defaults and bounds for checkpoint interval,
 * chance and randomness, plus the combat detection ranges, return protection duration and
 * checkpoint retention limits.
 */
package com.drabetro.rollback;

public final class RollbackConstants {
	public static final boolean DEFAULT_ENABLED = true;
	public static final int DEFAULT_CHECKPOINT_INTERVAL_SECONDS = 30;
	public static final int MIN_CHECKPOINT_INTERVAL_SECONDS = 30;
	public static final int MAX_CHECKPOINT_INTERVAL_SECONDS = 120;
	/**
	 * 30 seconds at Minecraft's 20 ticks per second gives 600 ticks, and this is also the decode
	 * default for a player's countdown.
	 */
	public static final int CHECKPOINT_INTERVAL_TICKS = DEFAULT_CHECKPOINT_INTERVAL_SECONDS * 20;
	public static final int CHECKPOINT_STABLE_TICKS = 40;
	public static final int DEFAULT_CHECKPOINT_CHANCE_PERCENT = 100;
	public static final int MIN_CHECKPOINT_CHANCE_PERCENT = 0;
	public static final int MAX_CHECKPOINT_CHANCE_PERCENT = 100;
	public static final int DEFAULT_CHECKPOINT_RANDOMNESS_SECONDS = 0;
	public static final int MIN_CHECKPOINT_RANDOMNESS_SECONDS = 0;
	public static final int MAX_CHECKPOINT_RANDOMNESS_SECONDS = 120;
	public static final int ENTITY_SOFT_LIMIT = 2_000;
	public static final int COMBAT_RECENT_TICKS = 100;
	public static final int COMBAT_TARGETING_RANGE = 24;
	public static final int COMBAT_HOSTILE_RANGE = 16;
	public static final int COMBAT_PROJECTILE_RANGE = 8;
	public static final int COMBAT_CLOSE_HOSTILE_RANGE = 8;
	/**
	 * 64 is 8 squared, matching the 8-block ranges, so distances can be compared without taking
	 * square roots.
	 */
	public static final double COMBAT_CLOSE_HOSTILE_DISTANCE_SQUARED = 64.0D;
	public static final double COMBAT_PROJECTILE_DISTANCE_SQUARED = 64.0D;
	public static final int RETURN_PROTECTION_TICKS = 60;
	public static final int TIMELINE_CHECKPOINT_LIMIT = 24;
	public static final int OWNER_CHECKPOINT_LIMIT = 4;

	/**
	 * Only static constants live here, so the class is not instantiated.
	 */
	private RollbackConstants() {
	}
}
