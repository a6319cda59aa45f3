// Stand-in for Minecraft's LivingEntity: health, effects, sleep and the damage pipeline with Fabric's events.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public int hurtTime;
    public int deathTime;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health = getMaxHealth();
    private float absorptionAmount;
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Fixed at 20 in this stub; Minecraft reads the max-health attribute, so it differs by entity.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float absorptionAmount) {
        this.absorptionAmount = Math.max(0.0F, absorptionAmount);
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public boolean isFallFlying() {
        return false;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return List.copyOf(activeEffects.values());
    }

    public boolean hasEffect(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    /**
     * This stub always replaces any existing instance and returns true; Minecraft can refuse an
     * effect and merges a new instance into an existing one.
     */
    public boolean addEffect(MobEffectInstance effect) {
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    /**
     * ALLOW_DAMAGE decides first; a hit that would kill asks ALLOW_DEATH, and AFTER_DAMAGE follows
     * the damage that was applied.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // This stub never checks invulnerableTime, armour or resistances, so repeated hits land in
        // full; Minecraft lets only damage above the last hit through during the cooldown.
        if (isRemoved() || isDeadOrDying() || !ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            return false;
        }
        float absorbed = Math.min(absorptionAmount, amount);
        absorptionAmount -= absorbed;
        float damage = amount - absorbed;
        hurtTime = 10;
        invulnerableTime = 20;
        setHealth(health - damage);
        if (isDeadOrDying() && ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, damage)) {
            die(source);
            return true;
        }
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, damage, false);
        return true;
    }

    public void die(DamageSource source) {
        // This stub removes the entity at once, with no drops; Minecraft keeps it for a death
        // animation and removes it about 20 ticks later.
        remove(RemovalReason.KILLED);
    }

    public void startSleeping(BlockPos pos) {
        sleepingPos = pos;
    }

    public void stopSleeping() {
        if (sleepingPos != null) {
            BlockPos pos = sleepingPos;
            sleepingPos = null;
            EntitySleepEvents.STOP_SLEEPING.invoker().onStopSleeping(this, pos);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (isDeadOrDying()) {
            deathTime++;
        }
        activeEffects.values().removeIf(MobEffectInstance::tickDown);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getFloatOr("Health", getMaxHealth());
    }
}
