// Stand-in for Minecraft's TagValueOutput: writes saved data into a tag.
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput {
    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput() {
    }

    /**
     * Reporter and registries are ignored here; Minecraft uses them when encoding.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, RegistryAccess registries) {
        return new TagValueOutput();
    }

    public CompoundTag tag() {
        return tag;
    }

    public CompoundTag buildResult() {
        return tag;
    }
}
