/*
 * Exposes the private cooldown map, keyed by Identifier with values typed as a wildcard, and the
 * private tickCount integer, both read-only.
 */
package com.drabetro.mixin;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemCooldowns;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemCooldowns.class)
public interface ItemCooldownsAccessor {
    @Accessor("cooldowns")
    Map<Identifier, ?> returnByDeath$getCooldowns();

    @Accessor("tickCount")
    int returnByDeath$getTickCount();
}
