// Stand-in for Minecraft's EnderDragonPart: a part of the dragon, never snapshotted by the mod.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EnderDragonPart extends Entity {
    public EnderDragonPart(EntityType<?> type, Level level) {
        super(type, level);
    }
}
