/*
 * Tests the hooks that capture a checkpoint when an advancement is completed and that record block
 * changes so the owner's death can undo them. Each advancement case registers a made-up
 * advancement, awards only its "done" criterion and reads how many checkpoints the player owns. A
 * freshly joined player starts with one.
 */
package com.drabetro.rollback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabetro.Host;

import java.util.Optional;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class TriggerHookTest {
    /**
     * Display info built with false; the "hidden" case passes true and captures nothing.
     */
    private static final Optional<DisplayInfo> SHOWN = Optional.of(new DisplayInfo(false));

    /**
     * Registers the advancement, awards only "done" and returns the player's owned checkpoint
     * count afterwards.
     */
    private static int checkpointsAfterAward(ServerPlayer player, String name, Optional<DisplayInfo> display, Set<String> criteria) {
        AdvancementHolder holder = new AdvancementHolder(Identifier.withDefaultNamespace(name), new Advancement(display, criteria));
        player.getServer().getAdvancements().add(holder);
        player.getAdvancements().award(holder, "done");
        return Host.data(player.getServer()).getOwnerCheckpointCount(player.getUUID());
    }

    @Test
    void visibleAdvancementCapturesCheckpointOnce() {
        ServerPlayer amy = Host.join(Host.singleplayer("TrigAmy"), "TrigAmy");

        assertEquals(2, checkpointsAfterAward(amy, "seen", SHOWN, Set.of("done")));
        // Awarding the same id a second time leaves the count at 2.
        assertEquals(2, checkpointsAfterAward(amy, "seen", SHOWN, Set.of("done")));
    }

    @Test
    void advancementThatIsHiddenUnfinishedOrSwitchedOffCapturesNothing() {
        ServerPlayer bob = Host.join(Host.singleplayer("TrigBob"), "TrigBob");

        assertEquals(1, checkpointsAfterAward(bob, "hidden", Optional.of(new DisplayInfo(true)), Set.of("done")));
        assertEquals(1, checkpointsAfterAward(bob, "bare", Optional.empty(), Set.of("done")));
        // "half" also needs "more", so awarding "done" leaves it unfinished.
        assertEquals(1, checkpointsAfterAward(bob, "half", SHOWN, Set.of("done", "more")));
        Host.run(bob, "/rbd config advancement false");
        assertEquals(1, checkpointsAfterAward(bob, "off", SHOWN, Set.of("done")));
    }

    @Test
    void blockChangesUndoneByTheOwnersDeath() {
        IntegratedServer server = Host.singleplayer("TrigCal");
        ServerLevel level = server.overworld();
        BlockPos broken = new BlockPos(5, 64, 5);
        BlockPos placed = new BlockPos(6, 64, 5);
        BlockPos blasted = new BlockPos(20, 64, 20);
        level.setBlock(broken, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(blasted, Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer cal = Host.join(server, "TrigCal");

        // Stone becomes dirt and is then destroyed, yet the death restores stone, the state from
        // before the first recorded change, not the dirt in between.
        level.setBlock(broken, Blocks.DIRT.defaultBlockState(), 3);
        level.destroyBlock(broken, false);
        level.setBlock(placed, Blocks.STONE.defaultBlockState(), 3);
        // An explosion with no source entity clears the stone at 20, 64, 20, and that block is
        // restored too.
        level.explode(null, 20, 64, 21, 2);
        assertTrue(level.getBlockState(blasted).isAir());
        Host.die(cal);

        assertTrue(level.getBlockState(broken).is(Blocks.STONE));
        assertTrue(level.getBlockState(placed).isAir());
        assertTrue(level.getBlockState(blasted).is(Blocks.STONE));
    }
}
