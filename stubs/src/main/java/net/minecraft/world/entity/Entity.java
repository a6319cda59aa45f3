// Stand-in for Minecraft's Entity: position, motion, riding and saved data in plain fields; no physics.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    public boolean hurtMarked;
    public double fallDistance;
    public int invulnerableTime;
    private final EntityType<?> type;
    private final List<Entity> passengers = new ArrayList<>();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround = true;
    private int remainingFireTicks;
    private int airSupply = 300;
    private int ticksFrozen;
    private int portalCooldown;
    private Entity vehicle;
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x(), position.y(), position.z());
    }

    public ChunkPos chunkPosition() {
        return ChunkPos.containing(blockPosition());
    }

    public AABB getBoundingBox() {
        // Every type gets a fixed 0.6 by 1.8 box around the feet. The game sizes the box from the
        // type's dimensions.
        return new AABB(position.x() - 0.3, position.y(), position.z() - 0.3, position.x() + 0.3, position.y() + 1.8, position.z() + 0.3);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int remainingFireTicks) {
        this.remainingFireTicks = remainingFireTicks;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int airSupply) {
        this.airSupply = airSupply;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticksFrozen) {
        this.ticksFrozen = ticksFrozen;
    }

    public int getPortalCooldown() {
        return portalCooldown;
    }

    public void setPortalCooldown(int portalCooldown) {
        this.portalCooldown = portalCooldown;
    }

    public boolean isInWater() {
        // Only the block at the feet counts. The game checks the fluid the bounding box touches.
        return level.getBlockState(blockPosition()).is(Blocks.WATER);
    }

    public boolean isInLava() {
        return level.getBlockState(blockPosition()).is(Blocks.LAVA);
    }

    public boolean isSwimming() {
        // Never true here. The game tracks a swimming state.
        return false;
    }

    public boolean isInWall() {
        // Any block above the feet that is not air or fluid counts. The game checks for
        // suffocating blocks around the eyes.
        BlockState head = level.getBlockState(blockPosition().above());
        return !head.isAir() && !head.is(Blocks.WATER) && !head.is(Blocks.LAVA);
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
        if (vehicle == this || vehicle.isRemoved()) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void removeVehicle() {
        stopRiding();
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason != null) {
            return;
        }
        removalReason = reason;
        stopRiding();
        getPassengers().forEach(Entity::stopRiding);
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.removeEntity(this);
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    /**
     * Saves a rider too (the game's save, which refuses one, is not stood in for: nothing calls it).
     */
    public boolean saveAsPassenger(TagValueOutput output) {
        if (!shouldBeSaved()) {
            return false;
        }
        CompoundTag tag = output.tag();
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        // These keys differ from the game's: UUID is a string, not an int array, and the rotation
        // is two floats, not a Rotation list.
        tag.putString("UUID", uuid.toString());
        tag.store("Pos", Vec3.CODEC, position);
        tag.store("Motion", Vec3.CODEC, deltaMovement);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putInt("Fire", remainingFireTicks);
        tag.putInt("Air", airSupply);
        addAdditionalSaveData(tag);
        return true;
    }

    public void load(ValueInput input) {
        CompoundTag tag = input.tag();
        uuid = UUID.fromString(tag.getStringOr("UUID", uuid.toString()));
        position = tag.read("Pos", Vec3.CODEC).orElse(position);
        deltaMovement = tag.read("Motion", Vec3.CODEC).orElse(Vec3.ZERO);
        yRot = tag.getFloatOr("YRot", 0);
        xRot = tag.getFloatOr("XRot", 0);
        remainingFireTicks = tag.getIntOr("Fire", 0);
        airSupply = tag.getIntOr("Air", 300);
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    public void tick() {
        // Only the fire counter runs, with no movement, physics or fluid effects.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
