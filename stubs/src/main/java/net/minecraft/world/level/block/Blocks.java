// Stand-in for Minecraft's Blocks: the few blocks the example and tests place.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

public final class Blocks {
    /**
     * Water and lava are plain blocks with no fluid here, unlike Minecraft's liquid blocks.
     */
    public static final Block AIR = register("air", new Block(null));
    public static final Block STONE = register("stone", new Block(null));
    public static final Block DIRT = register("dirt", new Block(null));
    public static final Block WATER = register("water", new Block(null));
    public static final Block LAVA = register("lava", new Block(null));
    public static final Block CHEST = register("chest", new Block(ChestBlockEntity::new));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
