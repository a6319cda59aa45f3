/*
 * Tracks recent combat and post-return damage protection for players, and scans their surroundings
 * for threats. Two static maps keyed by UUID hold the game tick at which each state ends; they
 * exist only in memory. The damage hooks mark combat, startReturnProtection opens the protection
 * window, and onServerTick prunes expired entries using overworld time. unsafeReason combines the
 * combat map with entity scans at three radii and supplies a reason to CheckpointSafetyPolicy.
 */
package com.drabetro.rollback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;

public final class CombatSafetyService {
    private static final long RECENT_COMBAT_TICKS = RollbackConstants.COMBAT_RECENT_TICKS;
    private static final long RETURN_PROTECTION_TICKS = RollbackConstants.RETURN_PROTECTION_TICKS;
    private static final double HOSTILE_CLOSE_DISTANCE = RollbackConstants.COMBAT_CLOSE_HOSTILE_RANGE;
    private static final double HOSTILE_SCAN_DISTANCE = RollbackConstants.COMBAT_HOSTILE_RANGE;
    private static final double HOSTILE_TARGET_DISTANCE = RollbackConstants.COMBAT_TARGETING_RANGE;
    private static final double PROJECTILE_DISTANCE = RollbackConstants.COMBAT_PROJECTILE_RANGE;

    /**
     * The value is the tick at which the state ends; the state is active while that tick is still
     * in the future.
     */
    private static final Map<UUID, Long> RECENT_COMBAT_UNTIL_TICK = new HashMap<>();
    private static final Map<UUID, Long> RETURN_PROTECTION_UNTIL_TICK = new HashMap<>();

    private CombatSafetyService() {
    }

    public static void onServerTick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        pruneExpired(RECENT_COMBAT_UNTIL_TICK, now);
        pruneExpired(RETURN_PROTECTION_UNTIL_TICK, now);
    }

    public static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        // Returning false cancels the damage, and because combat is not recorded, blocked hits do
        // not start combat either.
        if (entity instanceof ServerPlayer player && isReturnProtected(player, source)) {
            return false;
        }
        recordCombat(entity, source);
        return true;
    }

    public static void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked) {
        // put overwrites the stored tick, so recording again only moves the expiry to this tick
        // plus the window.
        recordCombat(entity, source);
    }

    public static void startReturnProtection(ServerPlayer player) {
        RollbackSavedData data = RollbackSavedData.get(player.level().getServer());
        if (data.shouldUseReturnProtection()) {
            // For example, at tick 1000 the player is protected until 1000 plus the protection
            // length.
            RETURN_PROTECTION_UNTIL_TICK.put(player.getUUID(), currentTick(player) + RETURN_PROTECTION_TICKS);
        }
    }

    public static String unsafeReason(ServerPlayer player) {
        if (isRecentCombat(player)) {
            return "recent_combat";
        }

        ServerLevel level = player.level();
        // getEntities excludes the player itself. The inflated box is a cube, and any mob
        // targeting the player counts here, hostile or not.
        for (Entity entity : level.getEntities(player, player.getBoundingBox().inflate(HOSTILE_TARGET_DISTANCE))) {
            if (entity instanceof Mob mob && mob.getTarget() == player) {
                return "hostile_targeting";
            }
        }

        for (Entity entity : level.getEntities(player, player.getBoundingBox().inflate(HOSTILE_SCAN_DISTANCE))) {
            if (isDangerousNearbyMob(entity, player)) {
                // An ignited creeper is reported separately from other nearby threats.
                return entity instanceof Creeper creeper && creeper.isIgnited() ? "creeper_fuse" : "hostile_nearby";
            }
        }

        for (Entity entity : level.getEntities(player, player.getBoundingBox().inflate(PROJECTILE_DISTANCE))) {
            if (isDangerousProjectile(entity, player)) {
                return "projectile_nearby";
            }
        }

        return null;
    }

    private static void recordCombat(LivingEntity entity, DamageSource source) {
        // A damaged player is marked only for damage from a living entity or a projectile, while a
        // player who causes damage is always marked.
        if (entity instanceof ServerPlayer player && isCombatDamage(source)) {
            markRecentCombat(player);
        }

        Entity attacker = source.getEntity();
        if (attacker instanceof ServerPlayer player) {
            markRecentCombat(player);
        }
    }

    private static void markRecentCombat(ServerPlayer player) {
        RECENT_COMBAT_UNTIL_TICK.put(player.getUUID(), currentTick(player) + RECENT_COMBAT_TICKS);
    }

    private static boolean isRecentCombat(ServerPlayer player) {
        // A player with no entry defaults to 0 and counts as out of combat.
        return RECENT_COMBAT_UNTIL_TICK.getOrDefault(player.getUUID(), 0L) > currentTick(player);
    }

    private static boolean isReturnProtected(ServerPlayer player, DamageSource source) {
        RollbackSavedData data = RollbackSavedData.get(player.level().getServer());
        if (!data.isEnabled() || !data.shouldUseReturnProtection()) {
            return false;
        }
        if (RETURN_PROTECTION_UNTIL_TICK.getOrDefault(player.getUUID(), 0L) <= currentTick(player)) {
            return false;
        }
        // Damage tagged as bypassing invulnerability or effects gets through even while protected.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.is(DamageTypeTags.BYPASSES_EFFECTS);
    }

    private static boolean isCombatDamage(DamageSource source) {
        return source.getEntity() instanceof LivingEntity || source.getDirectEntity() instanceof Projectile;
    }

    private static boolean isDangerousNearbyMob(Entity entity, ServerPlayer player) {
        if (!(entity instanceof Mob mob) || entity.isRemoved() || !entity.isAlive()) {
            return false;
        }
        if (mob instanceof Creeper creeper && creeper.isIgnited()) {
            return true;
        }
        // Non-ignited mobs count only if they are enemies that target the player or are within the
        // close range. Squared distances avoid a square root: with a range of 4, a mob 3 blocks
        // away gives 9, which is within 16.
        return mob instanceof Enemy && (mob.getTarget() == player || mob.distanceToSqr(player) <= HOSTILE_CLOSE_DISTANCE * HOSTILE_CLOSE_DISTANCE);
    }

    private static boolean isDangerousProjectile(Entity entity, ServerPlayer player) {
        if (!(entity instanceof Projectile projectile) || entity.isRemoved()) {
            return false;
        }

        Entity owner = projectile.getOwner();
        // The player's own projectiles are ignored, and ownerless ones count. The distance check
        // narrows the cubic search box to a sphere.
        return owner != player && projectile.distanceToSqr(player) <= PROJECTILE_DISTANCE * PROJECTILE_DISTANCE;
    }

    private static long currentTick(ServerPlayer player) {
        return player.level().getGameTime();
    }

    private static void pruneExpired(Map<UUID, Long> map, long now) {
        // Removes each entry whose end tick has been reached.
        map.entrySet().removeIf(entry -> entry.getValue() <= now);
    }
}
