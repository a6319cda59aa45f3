// Stand-in for Minecraft's Level: blocks, block entities and entities of one dimension, with plain fields and maps.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    protected final MinecraftServer server;
    protected final ServerLevelData levelData = new ServerLevelData();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final List<SoundEvent> playedSounds = new ArrayList<>();
    private float rainLevel;
    private float thunderLevel;

    protected Level(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.SERVER;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public long getGameTime() {
        return levelData.getGameTime();
    }

    public abstract boolean isLoaded(BlockPos pos);

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /**
     * Every block change goes through here; a change of block drops the old block entity and adds
     * the new block's empty one.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        BlockState previous = getBlockState(pos);
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        if (previous.getBlock() != state.getBlock()) {
            removeBlockEntity(pos);
            BlockEntity blockEntity = state.getBlock().newBlockEntity(pos, state);
            if (blockEntity != null) {
                setBlockEntity(blockEntity);
            }
        }
        return previous != state;
    }

    /**
     * dropBlock is ignored in this stub, with no drops, sound or particles; Minecraft produces
     * these when breaking a block.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * This stub stores any block entity without checking the block at its position; Minecraft's
     * chunk rejects one the block does not support.
     */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /**
     * partialTick is ignored and the value set is returned unclamped; Minecraft interpolates
     * between the previous and current level and clamps the set value to 0..1.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel;
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = thunderLevel;
    }

    /**
     * This stub only records the sound for getPlayedSounds; Minecraft sends it to nearby players
     * and keeps no such list.
     */
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(sound);
    }

    public List<SoundEvent> getPlayedSounds() {
        return playedSounds;
    }
}
