// Stand-in for Minecraft's MobEffects: the effects the mod and tests use.
package net.minecraft.world.effect;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    /**
     * These are plain MobEffect values. The game's constants are registry holders.
     */
    public static final MobEffect BLINDNESS = register("blindness");
    public static final MobEffect SPEED = register("speed");

    private MobEffects() {
    }

    private static MobEffect register(String name) {
        return Registry.register(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(name), new MobEffect());
    }
}
