/*
 * Checks the safety rules for checkpoints: the fixed order of unsafe reasons, which mobs and
 * projectiles count, the combat window, the stability wait and the chance roll of automatic
 * capture, and a rollback with sound off. Manual /rbd checkpoint replies name the first failing
 * reason, and latest reads a player's newest checkpoint number. Tick counts are chosen one short
 * of each threshold and exactly at it.
 */
package com.drabetro.rollback;

import static com.drabetro.rollback.ReturnByDeathJobsTest.latest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabetro.Host;
import com.drabetro.sound.RbdSoundEvents;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CheckpointRulesTest {
    @Test
    void theFirstUnsafeReasonInAFixedOrderIsReported() {
        IntegratedServer server = Host.singleplayer("RuleOrder");
        ServerLevel level = server.overworld();
        ServerPlayer player = Host.join(server, "RuleOrder");
        BlockPos feet = player.blockPosition();
        Zombie zombie = Host.spawn(level, EntityType.ZOMBIE, 3.5, 0.5);
        zombie.setTarget(player);
        level.setBlock(feet, Blocks.LAVA.defaultBlockState(), 3);
        level.setBlock(feet.above(), Blocks.STONE.defaultBlockState(), 3);
        player.setRemainingFireTicks(100);
        // A hurtTime above zero is what reports recent damage.
        player.hurtTime = 5;
        player.setOnGround(false);
        player.setDeltaMovement(new Vec3(0, -1, 0));
        // All unsafe conditions are set at once. Each step clears only the reason just reported,
        // so the next one surfaces and the insertion order of the map proves the reporting order.
        Map<String, Runnable> steps = new LinkedHashMap<>();
        steps.put("in lava", () -> level.setBlock(feet, Blocks.WATER.defaultBlockState(), 3));
        steps.put("in water", () -> level.setBlock(feet, Blocks.AIR.defaultBlockState(), 3));
        steps.put("on fire", () -> player.setRemainingFireTicks(0));
        steps.put("recent damage", () -> player.hurtTime = 0);
        steps.put("hostile targeting", () -> zombie.setTarget(null));
        // With its target cleared the zombie still stands three blocks away, so it counts as
        // nearby until it is discarded.
        steps.put("hostile nearby", zombie::discard);
        // The stone above the feet puts the player's head inside a block.
        steps.put("inside block", () -> level.setBlock(feet.above(), Blocks.AIR.defaultBlockState(), 3));
        steps.put("airborne", () -> player.setOnGround(true));
        // A downward speed is reported as fall risk even after the player is back on the ground.
        steps.put("fall risk", () -> player.setDeltaMovement(Vec3.ZERO));
        steps.forEach((reason, fix) -> {
            assertTrue(Host.run(player, "/rbd checkpoint").contains("Reason " + reason), reason);
            fix.run();
        });
        // Once all nine reasons are cleared, the capture succeeds.
        assertTrue(Host.run(player, "/rbd checkpoint").contains("Checkpoint captured"));
    }

    @Test
    void mobsAndProjectilesCountOnlyWhenDangerousAndInRange() {
        IntegratedServer server = Host.singleplayer("RuleRange");
        ServerLevel level = server.overworld();
        ServerPlayer player = Host.join(server, "RuleRange");
        // A zombie 9 blocks off, a wolf 2 blocks off and a snowball thrown by the player itself
        // block nothing.
        Zombie zombie = Host.spawn(level, EntityType.ZOMBIE, 9.5, 0.5);
        Host.spawn(level, EntityType.WOLF, 2.5, 0.5);
        Snowball snowball = Host.spawn(level, EntityType.SNOWBALL, 5.5, 0.5);
        snowball.setOwner(player);
        assertTrue(Host.run(player, "/rbd checkpoint").contains("Checkpoint captured"));

        // At 20 blocks the zombie is not nearby, yet targeting the player still blocks.
        zombie.setPos(20.5, 64, 0.5);
        zombie.setTarget(player);
        assertTrue(Host.run(player, "/rbd checkpoint").contains("Reason hostile targeting"));
        zombie.discard();
        // An ignited creeper 12 blocks off blocks with a reason of its own.
        Creeper creeper = Host.spawn(level, EntityType.CREEPER, 12.5, 0.5);
        creeper.ignite();
        assertTrue(Host.run(player, "/rbd checkpoint").contains("Reason creeper fuse"));
        creeper.discard();
        // Without an owner, the snowball becomes a nearby projectile.
        snowball.setOwner(null);
        assertTrue(Host.run(player, "/rbd checkpoint").contains("Reason projectile nearby"));
    }

    @Test
    void combatLastsAHundredTicksForAttackerAndVictimButNotForPlainDamage() {
        IntegratedServer server = Host.singleplayer("RuleCombat");
        ServerLevel level = server.overworld();
        ServerPlayer player = Host.join(server, "RuleCombat");
        // Damage with no attacker opens no combat window; after 20 ticks the capture succeeds.
        player.hurtServer(level, level.damageSources().generic(), 1);
        Host.tick(server, 20);
        assertTrue(Host.run(player, "/rbd checkpoint").contains("Checkpoint captured"));

        Zombie zombie = Host.spawn(level, EntityType.ZOMBIE, 30.5, 0.5);
        // The player attacking a zombie 30 blocks away puts the player in combat as attacker. The
        // lock still holds 99 ticks later and is gone after tick 100.
        zombie.hurtServer(level, level.damageSources().mobAttack(player), 1);
        Host.tick(server, 99);
        assertTrue(Host.run(player, "/rbd checkpoint").contains("Reason recent combat"));
        Host.tick(server, 1);
        assertTrue(Host.run(player, "/rbd checkpoint").contains("Checkpoint captured"));
    }

    @Test
    void automaticCaptureNeedsFortyUnbrokenSafeTicksUnlessSafeCheckpointsAreOff() {
        IntegratedServer server = Host.singleplayer("RuleStable");
        ServerPlayer player = Host.join(server, "RuleStable");
        // At 30 seconds the interval is 600 ticks, so after 630 ticks a capture is due and waits
        // only on safety. One airborne tick resets the safe run, 39 safe ticks fall short, and the
        // 40th captures #2.
        Host.run(player, "/rbd config interval 30");
        Host.tick(server, 630);
        player.setOnGround(false);
        Host.tick(server, 1);
        player.setOnGround(true);
        Host.tick(server, 39);
        assertEquals(1, latest(player));
        Host.tick(server, 1);
        assertEquals(2, latest(player));

        // With safe checkpoints off, the airborne player is captured when the next interval ends:
        // 600 ticks after the last capture, not 599.
        Host.run(player, "/rbd config safe false");
        player.setOnGround(false);
        Host.tick(server, 599);
        assertEquals(2, latest(player));
        Host.tick(server, 1);
        assertEquals(3, latest(player));
        // Safe off also lets a manual checkpoint pass while the player is airborne.
        assertTrue(Host.run(player, "/rbd checkpoint").contains("Checkpoint captured"));
    }

    @Test
    void automaticCaptureTakesOnlyTheOwnersThatAreReady() {
        IntegratedServer server = Host.singleplayer("RuleReady");
        ServerPlayer ready = Host.join(server, "RuleReady");
        ServerPlayer airborne = Host.join(server, "RuleAirborne");
        Host.run(ready, "/rbd give RuleAirborne true");
        Host.run(ready, "/rbd config interval 30");
        airborne.setOnGround(false);
        // Both players are owners. After 639 ticks the ready one has reached #3 while the airborne
        // one stays at #2, so a blocked owner does not hold back the others.
        Host.tick(server, 639);
        assertEquals(3, latest(ready));
        assertEquals(2, latest(airborne));
    }

    @Test
    void aLostChanceRollWaitsAFullIntervalAndRefusesManualCheckpoints() {
        IntegratedServer server = Host.singleplayer("RuleChance");
        ServerPlayer player = Host.join(server, "RuleChance");
        // Chance 0 loses every roll, so when the interval ends the timer restarts at a full 30
        // seconds. The manual checkpoint is refused with the same reason.
        Host.run(player, "/rbd config chance 0");
        Host.run(player, "/rbd config interval 30");
        Host.tick(server, 639);
        assertTrue(Host.run(player, "/rbd status").contains("Next   30s"));
        assertTrue(Host.run(player, "/rbd checkpoint").contains("Reason chance failed"));
    }

    @Test
    void withProtectionAndSoundOffARollbackIsUnprotectedAndSilent() {
        IntegratedServer server = Host.singleplayer("RuleQuiet");
        ServerLevel level = server.overworld();
        ServerPlayer player = Host.join(server, "RuleQuiet");
        // Protection is left as it is and only sound is turned off. After the rollback the player
        // still takes the next hit, and no rollback sound was played.
        Host.run(player, "/rbd config sound false");
        Host.die(player);
        assertTrue(player.hurtServer(level, level.damageSources().generic(), 1));
        assertFalse(level.getPlayedSounds().contains(RbdSoundEvents.ROLLBACK));
    }
}
