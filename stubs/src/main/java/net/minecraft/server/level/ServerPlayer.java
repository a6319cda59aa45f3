// Stand-in for Minecraft's ServerPlayer: the whole player state the mod snapshots, in plain fields; chat it receives is kept.
package net.minecraft.server.level;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends LivingEntity {
    public ServerGamePacketListenerImpl connection;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private CompoundTag shoulderEntityLeft = new CompoundTag();
    private CompoundTag shoulderEntityRight = new CompoundTag();
    private long timeEntitySatOnShoulder;
    private final MinecraftServer server;
    private final String name;
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final List<String> receivedMessages = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;
    private RespawnConfig respawnConfig;
    private Optional<GlobalPos> lastDeathLocation = Optional.empty();
    private int score;

    /**
     * Players are offline-mode players: the UUID follows from the name, so a rejoin is the same player.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(EntityType.PLAYER, level);
        this.server = server;
        this.name = name;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getScoreboardName() {
        return name;
    }

    public NameAndId nameAndId() {
        return new NameAndId(getUUID(), name);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this);
    }

    public void sendSystemMessage(Component message) {
        receivedMessages.add(message.getString());
        // The game sends this message to the client. Here nothing is sent: the text is stored and
        // printed to standard output after the player's name.
        System.out.println("[" + name + "] " + message.getString());
    }

    public List<String> getReceivedMessages() {
        return receivedMessages;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /**
     * Empty here. The game's server player sends its current abilities to the client.
     */
    public void onUpdateAbilities() {
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType gameMode) {
        boolean changed = this.gameMode != gameMode;
        this.gameMode = gameMode;
        // Only creative sets these flags here. The game also lets spectators fly, makes them
        // invulnerable, and sends the new abilities to the client.
        abilities.mayfly = abilities.instabuild = abilities.invulnerable = gameMode == GameType.CREATIVE;
        return changed;
    }

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(RespawnConfig respawnConfig, boolean sendMessage) {
        // sendMessage is ignored. The game can tell the player that their respawn point was set.
        this.respawnConfig = respawnConfig;
    }

    public Optional<GlobalPos> getLastDeathLocation() {
        return lastDeathLocation;
    }

    public void setLastDeathLocation(Optional<GlobalPos> lastDeathLocation) {
        this.lastDeathLocation = lastDeathLocation;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        if (level != level()) {
            level().removeEntity(this);
            setLevel(level);
            level.addWithUUID(this);
        }
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        return true;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    /**
     * A dead player stays in the player list until it respawns, as on a real server.
     */
    @Override
    public void die(DamageSource source) {
        // The source is ignored and nothing is dropped. The game drops the inventory unless
        // keepInventory is on, and broadcasts a death message that names the cause.
        lastDeathLocation = Optional.of(new GlobalPos(level().dimension(), blockPosition()));
        server.sendSystemMessage(Component.literal(name + " died"));
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }

    public record RespawnConfig(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced) {
        public static final Codec<RespawnConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.fieldOf("dimension").forGetter(config -> config.dimension().identifier()),
                BlockPos.CODEC.fieldOf("pos").forGetter(RespawnConfig::pos),
                Codec.FLOAT.fieldOf("angle").forGetter(RespawnConfig::angle),
                Codec.BOOL.fieldOf("forced").forGetter(RespawnConfig::forced)
        ).apply(instance, (dimension, pos, angle, forced) -> new RespawnConfig(ResourceKey.create(Registries.DIMENSION, dimension), pos, angle, forced)));
    }
}
