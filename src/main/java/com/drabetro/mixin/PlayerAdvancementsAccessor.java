/*
 * Exposes a player's progress map for each advancement and the set of advancements whose progress
 * changed. Both getters return the object's own collections, so changing them changes its state.
 */
package com.drabetro.mixin;

import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.PlayerAdvancements;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerAdvancements.class)
public interface PlayerAdvancementsAccessor {
    @Accessor("progress")
    Map<AdvancementHolder, AdvancementProgress> returnByDeath$getProgress();

    @Accessor("progressChanged")
    Set<AdvancementHolder> returnByDeath$getProgressChanged();
}
