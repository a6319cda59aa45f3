/*
 * Immutable result of one safety evaluation: a reason string plus stable-tick progress toward the
 * required count.
 */
package com.drabetro.rollback;

public record CheckpointSafetyStatus(String reason, int stableTicks, int requiredStableTicks) {
    public static final String SAFE = "safe";
    public static final String FORCED = "forced";

    public boolean currentlySafe() {
        // FORCED counts as safe, so forced statuses pass every check.
        return SAFE.equals(this.reason) || FORCED.equals(this.reason);
    }

    public boolean stableEnough() {
        // Needs both a safe reason and a counter that has reached the required count.
        return this.currentlySafe() && this.stableTicks >= this.requiredStableTicks;
    }

    public boolean forced() {
        return FORCED.equals(this.reason);
    }
}
