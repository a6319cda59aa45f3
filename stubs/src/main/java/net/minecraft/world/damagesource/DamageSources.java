// Stand-in for Minecraft's DamageSources: the damage sources the example and tests deal.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

public class DamageSources {
    public DamageSource generic() {
        return new DamageSource(new DamageType("generic", Set.of()), null, null);
    }

    public DamageSource fellOutOfWorld() {
        return new DamageSource(new DamageType("outOfWorld", Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY)), null, null);
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource(new DamageType("mob", Set.of()), attacker, attacker);
    }

    public DamageSource thrown(Projectile projectile, Entity thrower) {
        return new DamageSource(new DamageType("thrown", Set.of()), projectile, thrower);
    }
}
