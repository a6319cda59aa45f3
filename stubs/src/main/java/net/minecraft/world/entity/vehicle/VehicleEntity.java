// Stand-in for Minecraft's VehicleEntity: a rideable non-living entity such as a boat or minecart.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class VehicleEntity extends Entity {
    public VehicleEntity(EntityType<? extends VehicleEntity> type, Level level) {
        super(type, level);
    }
}
