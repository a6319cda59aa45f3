/*
 * Saves and puts back only the stack a player holds on the cursor of the open menu, not any slot
 * contents.
 */
package com.drabetro.snapshot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public record ContainerSnapshot(ItemStack carriedStack) {
    public static final ContainerSnapshot EMPTY = new ContainerSnapshot(ItemStack.EMPTY);
    public static final Codec<ContainerSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("carried_stack", ItemStack.EMPTY).forGetter(ContainerSnapshot::carriedStack)
    ).apply(instance, ContainerSnapshot::new));

    public static ContainerSnapshot capture(ServerPlayer player) {
        return new ContainerSnapshot(player.containerMenu.getCarried().copy());
    }

    public void restore(ServerPlayer player) {
        // Clear the carried stack of the open menu and close any open container first.
        AbstractContainerMenu currentMenu = player.containerMenu;
        // The cursor is emptied before closing so closing the menu cannot hand the old carried
        // stack back to the player.
        currentMenu.setCarried(ItemStack.EMPTY);
        if (currentMenu != player.inventoryMenu) {
            player.closeContainer();
        }

        // Restore the carried stack through the player's inventory menu.
        player.inventoryMenu.setCarried(carriedStack.copy());
        // Both menus are synced because either may be the open one; after a close the open menu is
        // the inventory menu, and the second call repeats the first.
        player.inventoryMenu.broadcastFullState();
        player.containerMenu.broadcastFullState();
    }
}
