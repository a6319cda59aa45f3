/*
 * An immutable record holds nine settings: a checkpoint interval, five on/off flags, a chance, a
 * random extra delay, and two more flags. Decoding through CODEC and every with-method both go
 * through normalized. normalized clamps the three int fields to the MIN/MAX bounds in
 * RollbackConstants and keeps the booleans as given. The tick helpers turn the stored seconds into
 * game ticks at 20 per second, and nextIntervalTicks adds a fresh random delay on each call.
 */
package com.drabetro.config;

import com.drabetro.rollback.RollbackConstants;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Only intervalSeconds, checkpointChancePercent and checkpointRandomnessSeconds are ever adjusted,
 * and only when the record is built through normalized rather than this canonical constructor.
 */
public record RbdConfig(
        int intervalSeconds,
        boolean notifyCheckpoints,
        boolean safeCheckpoints,
        boolean sleepCheckpoints,
        boolean advancementCheckpoints,
        int checkpointChancePercent,
        int checkpointRandomnessSeconds,
        boolean returnProtection,
        boolean rollbackSound) {
    /**
     * Built with the canonical constructor, so its values are used exactly as written; each one
     * matches the fallback CODEC uses for the same key.
     */
    public static final RbdConfig DEFAULT = new RbdConfig(RollbackConstants.DEFAULT_CHECKPOINT_INTERVAL_SECONDS, false, true, true, true,
            RollbackConstants.DEFAULT_CHECKPOINT_CHANCE_PERCENT, RollbackConstants.DEFAULT_CHECKPOINT_RANDOMNESS_SECONDS, false, true);

    /**
     * Every key is optional, and a missing key decodes to the same default DEFAULT holds. Decoded
     * values pass through normalized, so for example a checkpoint_chance_percent above
     * MAX_CHECKPOINT_CHANCE_PERCENT loads as that maximum. Encoding writes the current fields
     * under these snake_case keys.
     */
    public static final Codec<RbdConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("interval_seconds", RollbackConstants.DEFAULT_CHECKPOINT_INTERVAL_SECONDS)
                    .forGetter(RbdConfig::intervalSeconds),
            Codec.BOOL.optionalFieldOf("notify_checkpoints", false).forGetter(RbdConfig::notifyCheckpoints),
            Codec.BOOL.optionalFieldOf("safe_checkpoints", true).forGetter(RbdConfig::safeCheckpoints),
            Codec.BOOL.optionalFieldOf("sleep_checkpoints", true).forGetter(RbdConfig::sleepCheckpoints),
            Codec.BOOL.optionalFieldOf("advancement_checkpoints", true).forGetter(RbdConfig::advancementCheckpoints),
            Codec.INT.optionalFieldOf("checkpoint_chance_percent", RollbackConstants.DEFAULT_CHECKPOINT_CHANCE_PERCENT)
                    .forGetter(RbdConfig::checkpointChancePercent),
            Codec.INT.optionalFieldOf("checkpoint_randomness_seconds", RollbackConstants.DEFAULT_CHECKPOINT_RANDOMNESS_SECONDS)
                    .forGetter(RbdConfig::checkpointRandomnessSeconds),
            Codec.BOOL.optionalFieldOf("return_protection", false).forGetter(RbdConfig::returnProtection),
            Codec.BOOL.optionalFieldOf("rollback_sound", true).forGetter(RbdConfig::rollbackSound))
            .apply(instance, RbdConfig::normalized));

    /**
     * Like the other eight with-methods, this rebuilds the whole record through normalized,
     * replacing one field and copying the rest. The new value is therefore clamped, and the
     * receiver is not modified.
     */
    public RbdConfig withIntervalSeconds(int intervalSeconds) {
        return normalized(intervalSeconds, notifyCheckpoints, safeCheckpoints, sleepCheckpoints, advancementCheckpoints,
                checkpointChancePercent, checkpointRandomnessSeconds, returnProtection, rollbackSound);
    }

    public RbdConfig withNotifyCheckpoints(boolean notifyCheckpoints) {
        return normalized(intervalSeconds, notifyCheckpoints, safeCheckpoints, sleepCheckpoints, advancementCheckpoints,
                checkpointChancePercent, checkpointRandomnessSeconds, returnProtection, rollbackSound);
    }

    public RbdConfig withSafeCheckpoints(boolean safeCheckpoints) {
        return normalized(intervalSeconds, notifyCheckpoints, safeCheckpoints, sleepCheckpoints, advancementCheckpoints,
                checkpointChancePercent, checkpointRandomnessSeconds, returnProtection, rollbackSound);
    }

    public RbdConfig withSleepCheckpoints(boolean sleepCheckpoints) {
        return normalized(intervalSeconds, notifyCheckpoints, safeCheckpoints, sleepCheckpoints, advancementCheckpoints,
                checkpointChancePercent, checkpointRandomnessSeconds, returnProtection, rollbackSound);
    }

    public RbdConfig withAdvancementCheckpoints(boolean advancementCheckpoints) {
        return normalized(intervalSeconds, notifyCheckpoints, safeCheckpoints, sleepCheckpoints, advancementCheckpoints,
                checkpointChancePercent, checkpointRandomnessSeconds, returnProtection, rollbackSound);
    }

    public RbdConfig withCheckpointChancePercent(int checkpointChancePercent) {
        return normalized(intervalSeconds, notifyCheckpoints, safeCheckpoints, sleepCheckpoints, advancementCheckpoints,
                checkpointChancePercent, checkpointRandomnessSeconds, returnProtection, rollbackSound);
    }

    public RbdConfig withCheckpointRandomnessSeconds(int checkpointRandomnessSeconds) {
        return normalized(intervalSeconds, notifyCheckpoints, safeCheckpoints, sleepCheckpoints, advancementCheckpoints,
                checkpointChancePercent, checkpointRandomnessSeconds, returnProtection, rollbackSound);
    }

    public RbdConfig withReturnProtection(boolean returnProtection) {
        return normalized(intervalSeconds, notifyCheckpoints, safeCheckpoints, sleepCheckpoints, advancementCheckpoints,
                checkpointChancePercent, checkpointRandomnessSeconds, returnProtection, rollbackSound);
    }

    public RbdConfig withRollbackSound(boolean rollbackSound) {
        return normalized(intervalSeconds, notifyCheckpoints, safeCheckpoints, sleepCheckpoints, advancementCheckpoints,
                checkpointChancePercent, checkpointRandomnessSeconds, returnProtection, rollbackSound);
    }

    /**
     * Converts to ticks at 20 per second, so 300 seconds gives 6000 ticks; no random delay is
     * included.
     */
    public int intervalTicks() {
        return intervalSeconds * 20;
    }

    public int nextIntervalTicks() {
        // The extra delay is drawn uniformly from 0 to checkpointRandomnessSeconds inclusive,
        // hence the + 1; a randomness of zero skips the random call. For example, interval 300
        // with randomness 60 gives 300 to 360 seconds, which is 6000 to 7200 ticks.
        int extraSeconds = checkpointRandomnessSeconds == 0
                ? 0
                : ThreadLocalRandom.current().nextInt(checkpointRandomnessSeconds + 1);
        return (intervalSeconds + extraSeconds) * 20;
    }

    /**
     * Public, so other code can also turn raw values into a clamped config.
     */
    public static RbdConfig normalized(int intervalSeconds, boolean notifyCheckpoints, boolean safeCheckpoints,
            boolean sleepCheckpoints, boolean advancementCheckpoints, int checkpointChancePercent,
            int checkpointRandomnessSeconds, boolean returnProtection, boolean rollbackSound) {
        return new RbdConfig(
                clampInterval(intervalSeconds),
                notifyCheckpoints,
                safeCheckpoints,
                sleepCheckpoints,
                advancementCheckpoints,
                clampCheckpointChance(checkpointChancePercent),
                clampCheckpointRandomness(checkpointRandomnessSeconds),
                returnProtection,
                rollbackSound);
    }

    /**
     * A value above MAX returns MAX, a value below MIN returns MIN, and anything between is
     * returned unchanged. The two clamps below follow the same pattern with their own constants.
     */
    private static int clampInterval(int intervalSeconds) {
        return Math.max(RollbackConstants.MIN_CHECKPOINT_INTERVAL_SECONDS, Math.min(RollbackConstants.MAX_CHECKPOINT_INTERVAL_SECONDS, intervalSeconds));
    }

    private static int clampCheckpointChance(int checkpointChancePercent) {
        return Math.max(RollbackConstants.MIN_CHECKPOINT_CHANCE_PERCENT, Math.min(RollbackConstants.MAX_CHECKPOINT_CHANCE_PERCENT, checkpointChancePercent));
    }

    private static int clampCheckpointRandomness(int checkpointRandomnessSeconds) {
        return Math.max(RollbackConstants.MIN_CHECKPOINT_RANDOMNESS_SECONDS, Math.min(RollbackConstants.MAX_CHECKPOINT_RANDOMNESS_SECONDS, checkpointRandomnessSeconds));
    }
}
