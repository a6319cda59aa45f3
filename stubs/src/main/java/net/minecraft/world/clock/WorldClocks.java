// Stand-in for Minecraft's WorldClocks: the overworld clock.
package net.minecraft.world.clock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WorldClocks {
    public static final ResourceKey<WorldClock> OVERWORLD = ResourceKey.create(Registries.WORLD_CLOCK, Identifier.withDefaultNamespace("overworld"));

    static {
        Registry.register(BuiltInRegistries.WORLD_CLOCK, OVERWORLD.identifier(), new WorldClock());
    }

    private WorldClocks() {
    }
}
