// Stand-in for Minecraft's RegistryAccess: the registries a server looks up at run time.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    public static final RegistryAccess SERVER = new RegistryAccess();

    @SuppressWarnings("unchecked")
    public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        // Only the world clock registry resolves here.
        return key.equals(Registries.WORLD_CLOCK) ? Optional.of((Registry<T>) BuiltInRegistries.WORLD_CLOCK) : Optional.empty();
    }
}
