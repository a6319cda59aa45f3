// Stand-in for Minecraft's TagValueInput: reads saved data from a tag.
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput {
    private TagValueInput() {
    }

    /**
     * Minecraft uses reporter and registries; this stub ignores both.
     */
    public static ValueInput create(ProblemReporter reporter, RegistryAccess registries, CompoundTag tag) {
        return new ValueInput(tag);
    }
}
