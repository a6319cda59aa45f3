// Stand-in for Minecraft's Mob: a living entity with an attack target and a leash; no AI.
package net.minecraft.world.entity;

import com.mojang.datafixers.util.Either;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity implements Leashable {
    private LivingEntity target;
    private LeashData leashData;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    @Override
    public LeashData getLeashData() {
        return leashData;
    }

    @Override
    public boolean isLeashed() {
        return leashData != null && (leashData.leashHolder != null || leashData.delayedLeashInfo != null);
    }

    @Override
    public Entity getLeashHolder() {
        return leashData == null ? null : leashData.leashHolder;
    }

    /**
     * broadcastPacket is ignored in this stub; Minecraft sends the leash link to nearby players
     * when it is true.
     */
    @Override
    public void setLeashedTo(Entity holder, boolean broadcastPacket) {
        leashData = new LeashData(holder, null);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The holder's UUID is saved even for a fence knot; Minecraft saves a knot as its block
        // position.
        if (getLeashHolder() != null) {
            tag.putString("Leash", getLeashHolder().getUUID().toString());
        }
    }

    /**
     * A saved leash holder is kept as delayed leash info until it is attached again.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        leashData = tag.contains("Leash") ? new LeashData(null, Either.left(UUID.fromString(tag.getStringOr("Leash", "")))) : null;
    }
}
