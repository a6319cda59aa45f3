/*
 * Drives the automatic rollback triggers with simulated ticks and events on single-player servers.
 * It covers timed checkpoints, capture on waking, rollback on a lethal hit, the reasons a
 * checkpoint is held back, and damage protection after a return. Checkpoint progress is read
 * through the latest checkpoint id, and text results are matched as substrings of chat messages or
 * command output.
 */
package com.drabetro.rollback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabetro.Host;
import com.drabetro.sound.RbdSoundEvents;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

import org.junit.jupiter.api.Test;

class ReturnByDeathJobsTest {
    /**
     * Latest checkpoint id the player owns, or 0 when there is none.
     */
    static long latest(ServerPlayer player) {
        return Host.data(player.getServer()).getLatestCheckpointId(player.getUUID()).orElse(0L);
    }

    @Test
    void automaticCheckpointFollowsTheIntervalAndFortySafeTicks() {
        IntegratedServer server = Host.singleplayer("EvtTimer");
        ServerPlayer timer = Host.join(server, "EvtTimer");
        Host.run(timer, "/rbd config notify true");
        Host.run(timer, "/rbd config interval 30");
        // Thirty seconds is 600 ticks, and the name counts 40 safe ticks on top; counted from
        // here, 638 ticks fall short and the 639th captures, so the test pins the boundary to one
        // tick.
        Host.tick(server, 638);
        // Checkpoint 1 already exists before any timer runs, since the player has owned it since
        // joining.
        assertEquals(1, latest(timer));
        Host.tick(server, 1);
        assertEquals(2, latest(timer));
        // The capture message reaches the player only because notify was turned on above.
        assertTrue(timer.getReceivedMessages().getLast().contains("Checkpoint captured  Source automatic"));

        // While airborne, 700 ticks, more than one full cycle, add no checkpoint, and status
        // reports the hold-up.
        timer.setOnGround(false);
        Host.tick(server, 700);
        assertEquals(2, latest(timer));
        assertTrue(Host.run(timer, "/rbd status").contains("Pending   airborne"));

        timer.setOnGround(true);
        // With chance at 0, a grounded player also passes 700 ticks without a capture.
        Host.run(timer, "/rbd config chance 0");
        Host.tick(server, 700);
        assertEquals(2, latest(timer));
    }

    @Test
    void wakingCapturesOnlyWhileTheSleepSettingIsOn() {
        IntegratedServer server = Host.singleplayer("EvtSleeper");
        ServerPlayer sleeper = Host.join(server, "EvtSleeper");
        BlockPos bed = new BlockPos(1, 64, 0);
        Host.run(sleeper, "/rbd config sleep true");
        sleeper.startSleeping(bed);
        sleeper.stopSleeping();
        // Waking moves the latest id from 1 to 2; after the setting is turned off, waking again
        // leaves it at 2.
        assertEquals(2, latest(sleeper));

        Host.run(sleeper, "/rbd config sleep false");
        sleeper.startSleeping(bed);
        sleeper.stopSleeping();
        assertEquals(2, latest(sleeper));
    }

    @Test
    void lethalHitRollsTheWorldAndPlayersBackOnTheNextTick() {
        IntegratedServer server = Host.singleplayer("EvtDeath");
        ServerLevel level = server.overworld();
        ServerPlayer alex = Host.join(server, "EvtDeath");
        ServerPlayer beth = Host.join(server, "EvtFriend");
        ServerPlayer away = Host.join(server, "EvtAway");
        // This player leaves before the death and is back at 7.5 after rejoining; that is also
        // where it stood at checkpoint time.
        away.setPos(7.5, 64, 7.5);
        BlockPos stone = new BlockPos(4, 64, 0);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        alex.setHealth(15);
        alex.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 3));
        alex.addEffect(new MobEffectInstance(MobEffects.SPEED, 1000, 0, false, true, true));
        // One block tick is scheduled before the checkpoint and one after it; after the rollback
        // only the earlier one is left, so scheduled ticks are restored with the world.
        level.getBlockTicks().schedule(new ScheduledTick<>(Blocks.STONE, stone, level.getGameTime() + 1000, TickPriority.NORMAL, 0));
        Host.run(alex, "/rbd checkpoint");
        // Game time taken right after the checkpoint; the rollback must reset the level to exactly
        // this value.
        long time = level.getGameTime();
        level.getBlockTicks().schedule(new ScheduledTick<>(Blocks.STONE, stone.above(), time + 500, TickPriority.NORMAL, 1));

        // Each change from here to the lethal hit happens after the checkpoint, and each is
        // expected to be undone below.
        level.destroyBlock(stone, true);
        alex.setPos(40.5, 70, -12.5);
        alex.getInventory().setItem(0, ItemStack.EMPTY);
        alex.removeAllEffects();
        beth.setPos(9.5, 64, 9.5);
        server.getPlayerList().remove(away);
        Host.run(alex, "/rbd give EvtFriend true");
        // This player joins after the checkpoint; the rollback removes it from the player list and
        // tells it why.
        ServerPlayer late = Host.join(server, "EvtLate");
        Host.tick(server, 20);
        // 100 damage would kill, yet the player is still alive; the rollback itself shows only
        // after the following tick.
        alex.hurtServer(level, level.damageSources().generic(), 100);
        assertTrue(alex.isAlive());
        Host.tick(server, 1);

        assertTrue(level.getBlockState(stone).is(Blocks.STONE));
        assertEquals(time, level.getGameTime());
        assertTrue(level.getBlockTicks().hasScheduledTick(stone, Blocks.STONE));
        assertFalse(level.getBlockTicks().hasScheduledTick(stone.above(), Blocks.STONE));
        // Position, health 15, three diamonds and Speed come back from the checkpoint; Blindness
        // was never applied by the test, so it arrives with the rollback.
        assertEquals(new Vec3(0.5, 64, 0.5), alex.position());
        assertEquals(15, alex.getHealth());
        assertEquals(3, alex.getInventory().getItem(0).getCount());
        assertTrue(alex.hasEffect(MobEffects.SPEED) && alex.hasEffect(MobEffects.BLINDNESS));
        assertEquals(new Vec3(0.5, 64, 0.5), beth.position());
        assertNull(server.getPlayerList().getPlayer(late.getUUID()));
        assertTrue(late.getReceivedMessages().getLast().contains("Rolled back to a checkpoint from before you joined"));
        assertEquals(2, Host.data(server).getTimelineEventCount());
        assertTrue(level.getPlayedSounds().contains(RbdSoundEvents.ROLLBACK));

        ServerPlayer back = Host.join(server, "EvtAway");
        Host.tick(server, 1);
        assertEquals(new Vec3(7.5, 64, 7.5), back.position());
    }

    @Test
    void deathBeforeTheFirstCheckpointIsNormalAndTellsWhy() {
        // Water is placed at 0, 64, 0, where joined players stand in the other tests. With the
        // join checkpoint held back ("in water"), the lethal hit is an ordinary death and the
        // message gives the reason.
        IntegratedServer server = Host.singleplayer("EvtPending");
        ServerLevel level = server.overworld();
        level.setBlock(new BlockPos(0, 64, 0), Blocks.WATER.defaultBlockState(), 3);
        ServerPlayer player = Host.join(server, "EvtPending");
        player.hurtServer(level, level.damageSources().generic(), 100);
        assertTrue(player.isDeadOrDying());
        assertTrue(player.getReceivedMessages().getLast().contains("Checkpoint still pending  Reason in water"));
    }

    @Test
    void combatAndANearbyHostileHoldCheckpointsBack() {
        IntegratedServer server = Host.singleplayer("EvtFighter");
        ServerLevel level = server.overworld();
        ServerPlayer fighter = Host.join(server, "EvtFighter");
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(5.5, 64, 0.5);
        level.addFreshEntity(zombie);
        // The zombie 5 blocks away is the damage source, which is what marks the player as in
        // combat.
        fighter.hurtServer(level, level.damageSources().mobAttack(zombie), 1);
        Host.tick(server, 20);
        assertTrue(Host.run(fighter, "/rbd checkpoint").contains("Reason recent combat"));
        // About 100 ticks after the hit, the combat reason has given way, but the zombie is still
        // near, so the other reason shows.
        Host.tick(server, 80);
        assertTrue(Host.run(fighter, "/rbd checkpoint").contains("Reason hostile nearby"));
    }

    @Test
    void returnProtectionCancelsDamageForThreeSecondsUnlessItBypassesInvulnerability() {
        IntegratedServer server = Host.singleplayer("EvtShield");
        ServerLevel level = server.overworld();
        ServerPlayer shield = Host.join(server, "EvtShield");
        Host.run(shield, "/rbd config protection true");
        shield.hurtServer(level, level.damageSources().generic(), 100);
        // Three seconds is 60 ticks: after this run, ordinary damage is still cancelled (false),
        // out-of-world damage still lands, and one tick later ordinary damage lands again.
        Host.tick(server, 60);
        assertFalse(shield.hurtServer(level, level.damageSources().generic(), 1));
        assertTrue(shield.hurtServer(level, level.damageSources().fellOutOfWorld(), 1));
        Host.tick(server, 1);
        assertTrue(shield.hurtServer(level, level.damageSources().generic(), 1));
    }
}
