/*
 * Reads and writes FoodData's private exhaustionLevel float through a generated getter and setter.
 */
package com.drabetro.mixin;

import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FoodData.class)
public interface FoodDataAccessor {
    @Accessor("exhaustionLevel")
    float returnByDeath$getExhaustionLevel();

    @Accessor("exhaustionLevel")
    void returnByDeath$setExhaustionLevel(float exhaustionLevel);
}
