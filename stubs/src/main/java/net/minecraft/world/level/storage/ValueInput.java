// Stand-in for Minecraft's ValueInput: saved entity data being read.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public record ValueInput(CompoundTag tag) {
}
