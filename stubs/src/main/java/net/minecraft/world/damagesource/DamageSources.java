// Stand-in for Minecraft's DamageSources: the damage sources the example and tests deal.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    public DamageSource generic() {
        return new DamageSource(new DamageType("generic", Set.of()), null, null);
    }

    public DamageSource fellOutOfWorld() {
        // Only the invulnerability tag is set. The game also tags out-of-world damage as bypassing
        // armor.
        return new DamageSource(new DamageType("outOfWorld", Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY)), null, null);
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource(new DamageType("mob", Set.of()), attacker, attacker);
    }
}
