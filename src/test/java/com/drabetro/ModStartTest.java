/*
 * Checks that starting the mod through Host registers the rollback sound, and that a death
 * restores a chest's contents and keeps the player's vitals in the checkpoint. The chest is filled
 * before the checkpoint and emptied after it, so only a rollback can bring the two diamonds back.
 * The exhaustion is set before the capture, so the stored vitals must hold that exact value.
 */
package com.drabetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class ModStartTest {
    @Test
    void startAppliesTheMixinsAndRegistersTheRollbackSound() {
        IntegratedServer server = Host.singleplayer("StartAlex");
        assertNotNull(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.fromNamespaceAndPath("return-by-death", "rollback")));
        ServerLevel level = server.overworld();
        BlockPos pos = new BlockPos(3, 64, 0);
        level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
        ((ChestBlockEntity) level.getBlockEntity(pos)).setItem(0, new ItemStack(Items.DIAMOND, 2));
        ServerPlayer alex = Host.join(server, "StartAlex");
        alex.getFoodData().addExhaustion(1.5F);
        Host.run(alex, "/rbd checkpoint");
        ((ChestBlockEntity) level.getBlockEntity(pos)).setItem(0, ItemStack.EMPTY);

        // Host.die deals the lethal hit and then ticks once, so the rollback has already run when
        // the assertions read the chest.
        Host.die(alex);

        assertEquals(2, ((ChestBlockEntity) level.getBlockEntity(pos)).getItem(0).getCount());
        // The checkpoint survives the rollback, and its vitals still hold the 1.5 exhaustion added
        // before the capture.
        assertEquals(1.5F, Host.data(server).getCheckpointSnapshot(alex.getUUID()).orElseThrow().vitals().exhaustion());
    }
}
