/*
 * Decides whether a player is currently in a state where a rollback checkpoint may be taken, and
 * tracks progress toward a required run of consecutive safe ticks. The private unsafeReason check
 * runs a fixed sequence of tests and returns the first failing reason string, or null when all
 * pass. evaluate turns that result into a status that advances or resets a stable-tick counter the
 * caller stores between ticks. evaluateManual judges only the present moment, and forced bypasses
 * every test.
 */
package com.drabetro.rollback;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class CheckpointSafetyPolicy {
    /**
     * The target count that CheckpointSafetyStatus.stableEnough compares the stable-tick counter
     * against.
     */
    public static final int REQUIRED_STABLE_TICKS = RollbackConstants.CHECKPOINT_STABLE_TICKS;

    private static final double RISKY_FALL_DISTANCE = 2.0;
    private static final double DANGEROUS_DOWNWARD_VELOCITY = -0.35;

    private CheckpointSafetyPolicy() {
    }

    public static CheckpointSafetyStatus forced() {
        return new CheckpointSafetyStatus(CheckpointSafetyStatus.FORCED, REQUIRED_STABLE_TICKS, REQUIRED_STABLE_TICKS);
    }

    public static CheckpointSafetyStatus evaluate(ServerPlayer player, int stableTicks) {
        String unsafeReason = unsafeReason(player);
        // The counter is capped and any unsafe reason resets it, so safety must hold on
        // consecutive calls. For example, if the required count were 20, an input of 19 gives 20,
        // an input of 20 stays at 20, and an unsafe tick gives 0.
        int nextStableTicks = unsafeReason == null ? Math.min(REQUIRED_STABLE_TICKS, stableTicks + 1) : 0;
        String reason = unsafeReason == null ? CheckpointSafetyStatus.SAFE : unsafeReason;
        return new CheckpointSafetyStatus(reason, nextStableTicks, REQUIRED_STABLE_TICKS);
    }

    public static CheckpointSafetyStatus evaluateManual(ServerPlayer player) {
        String unsafeReason = unsafeReason(player);
        String reason = unsafeReason == null ? CheckpointSafetyStatus.SAFE : unsafeReason;
        // A safe moment counts as fully stable at once, so a manual status passes stableEnough
        // without waiting.
        int stableTicks = unsafeReason == null ? REQUIRED_STABLE_TICKS : 0;
        return new CheckpointSafetyStatus(reason, stableTicks, REQUIRED_STABLE_TICKS);
    }

    /**
     * The first matching test wins, so a player both in lava and on fire reports in_lava. The
     * combat check, which scans nearby entities, comes after the simpler flag tests.
     */
    private static String unsafeReason(ServerPlayer player) {
        if (!player.isAlive() || player.isDeadOrDying()) {
            return "player_not_alive";
        }

        if (player.isFallFlying()) {
            return "fall_flying";
        }
        if (player.isInLava()) {
            return "in_lava";
        }
        if (player.isInWater() || player.isSwimming()) {
            return "in_water";
        }
        if (player.isOnFire()) {
            return "on_fire";
        }
        // A nonzero hurt timer or invulnerability timer means the player took damage very
        // recently.
        if (player.hurtTime > 0 || player.invulnerableTime > 0) {
            return "recent_damage";
        }
        String combatUnsafeReason = CombatSafetyService.unsafeReason(player);
        if (combatUnsafeReason != null) {
            return combatUnsafeReason;
        }
        if (player.isInWall()) {
            return "inside_block";
        }
        if (hasOpenNonPlayerContainer(player)) {
            return "container_open";
        }
        if (hasCarriedStack(player)) {
            return "cursor_stack";
        }
        if (!hasStableSupport(player)) {
            return "airborne";
        }

        Vec3 velocity = player.getDeltaMovement();
        // Either condition alone is enough: a vertical speed of -0.4 is below -0.35, and a fall
        // distance of 2.5 exceeds 2.0.
        if (velocity.y() < DANGEROUS_DOWNWARD_VELOCITY || player.fallDistance > RISKY_FALL_DISTANCE) {
            return "fall_risk";
        }

        return null;
    }

    private static boolean hasStableSupport(ServerPlayer player) {
        // Riding something counts as support even when the player is not standing on the ground.
        return player.onGround() || player.isPassenger();
    }

    private static boolean hasOpenNonPlayerContainer(ServerPlayer player) {
        // The open menu is the player's own inventory unless another screen is open, so any other
        // menu blocks the checkpoint.
        return player.containerMenu != player.inventoryMenu;
    }

    private static boolean hasCarriedStack(ServerPlayer player) {
        // Blocks while an item stack is held on the cursor in the open menu.
        return !player.containerMenu.getCarried().isEmpty();
    }
}
