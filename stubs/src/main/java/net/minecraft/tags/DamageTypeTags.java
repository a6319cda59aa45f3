// Stand-in for Minecraft's DamageTypeTags: the damage tags the mod checks.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = new TagKey<>(Identifier.withDefaultNamespace("bypasses_invulnerability"));
    public static final TagKey<DamageType> BYPASSES_EFFECTS = new TagKey<>(Identifier.withDefaultNamespace("bypasses_effects"));

    private DamageTypeTags() {
    }
}
