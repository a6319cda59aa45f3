/*
 * Captures a server player's state into a serializable record and later writes it back onto a
 * player. capture reads each area of the player into a nested record, copying item stacks and
 * effects so later changes to the live player do not leak into the snapshot. restore applies these
 * records in a fixed order: detach from any vehicle, restore the container part, teleport, restore
 * the remaining areas, and finally resend both menus to the client. Remounting is a separate
 * restoreMount call meant to follow restore, because it only remounts a vehicle found in the
 * player's current level. CODEC reads both the current nested layout and an older flat layout,
 * converting the latter with defaults, and always writes the nested layout.
 */
package com.drabetro.snapshot;

import com.drabetro.mixin.FoodDataAccessor;
import com.drabetro.mixin.ItemCooldownsAccessor;
import com.drabetro.mixin.ServerPlayerAccessor;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The vehicle is kept only as a UUID and is resolved again in restoreMount. Respawn and death
 * location are optional, so a player without them round-trips as empty.
 */
public record PlayerSnapshot(
        LocationSnapshot location,
        VitalsSnapshot vitals,
        InventorySnapshot inventory,
        ExperienceSnapshot experience,
        List<MobEffectInstance> effects,
        TimeSnapshot time,
        GameModeSnapshot gameMode,
        ShoulderSnapshot shoulder,
        Optional<ServerPlayer.RespawnConfig> respawnConfig,
        Optional<GlobalPos> lastDeathLocation,
        int score,
        List<ItemCooldownSnapshot> itemCooldowns,
        Optional<UUID> vehicleUuid,
        ContainerSnapshot container,
        PlayerProgressionSnapshot progression
) {
    /**
     * UUIDs are stored in their canonical string form and parsed back with UUID.fromString when
     * decoded.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    /**
     * Only location, vitals, inventory_state, experience and time are required. Every other field
     * falls back to a default such as an empty list, 0 or an EMPTY/DEFAULT record, so data written
     * before a field existed still decodes in this layout.
     */
    private static final Codec<PlayerSnapshot> CURRENT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            LocationSnapshot.CODEC.fieldOf("location").forGetter(PlayerSnapshot::location),
            VitalsSnapshot.CODEC.fieldOf("vitals").forGetter(PlayerSnapshot::vitals),
            InventorySnapshot.CODEC.fieldOf("inventory_state").forGetter(PlayerSnapshot::inventory),
            ExperienceSnapshot.CODEC.fieldOf("experience").forGetter(PlayerSnapshot::experience),
            MobEffectInstance.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(PlayerSnapshot::effects),
            TimeSnapshot.CODEC.fieldOf("time").forGetter(PlayerSnapshot::time),
            GameModeSnapshot.CODEC.optionalFieldOf("game_mode_state", GameModeSnapshot.DEFAULT).forGetter(PlayerSnapshot::gameMode),
            ShoulderSnapshot.CODEC.optionalFieldOf("shoulder", ShoulderSnapshot.EMPTY).forGetter(PlayerSnapshot::shoulder),
            ServerPlayer.RespawnConfig.CODEC.optionalFieldOf("respawn_config").forGetter(PlayerSnapshot::respawnConfig),
            GlobalPos.CODEC.optionalFieldOf("last_death_location").forGetter(PlayerSnapshot::lastDeathLocation),
            Codec.INT.optionalFieldOf("score", 0).forGetter(PlayerSnapshot::score),
            ItemCooldownSnapshot.CODEC.listOf().optionalFieldOf("item_cooldowns", List.of()).forGetter(PlayerSnapshot::itemCooldowns),
            UUID_CODEC.optionalFieldOf("vehicle_uuid").forGetter(PlayerSnapshot::vehicleUuid),
            ContainerSnapshot.CODEC.optionalFieldOf("container", ContainerSnapshot.EMPTY).forGetter(PlayerSnapshot::container),
            PlayerProgressionSnapshot.CODEC.optionalFieldOf("progression", PlayerProgressionSnapshot.EMPTY).forGetter(PlayerSnapshot::progression)
    ).apply(instance, PlayerSnapshot::new));

    /**
     * Decoding tries the current layout first and falls back to the legacy flat layout, converting
     * a legacy result through toSnapshot. Encoding wraps the value with Either::left, so a legacy
     * snapshot is rewritten in the current layout the next time it is saved.
     */
    public static final Codec<PlayerSnapshot> CODEC = Codec.either(CURRENT_CODEC, LegacyPlayerSnapshot.CODEC)
            .xmap(either -> either.map(Function.identity(), LegacyPlayerSnapshot::toSnapshot), Either::left);

    /**
     * Builds every part from the live player. Item stacks and effects are copied, so the snapshot
     * is not changed by what the player does afterwards.
     */
    public static PlayerSnapshot capture(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        // The method reference lets one helper copy both the main inventory and the ender chest
        // slot by slot, up to each container's own size.
        List<ItemStack> inventoryItems = copyContainer(inventory.getContainerSize(), inventory::getItem);
        List<ItemStack> enderChestItems = copyContainer(
                player.getEnderChestInventory().getContainerSize(),
                player.getEnderChestInventory()::getItem
        );

        // Each active effect is copied through MobEffectInstance's copy constructor, so later
        // ticking of the live effects does not change the stored duration.
        List<MobEffectInstance> effects = player.getActiveEffects().stream()
                .map(MobEffectInstance::new)
                .toList();

        // Only the vehicle's UUID is stored; an empty Optional means the player was not riding
        // anything.
        Entity vehicle = player.getVehicle();

        // The arguments follow the record's component order. Inventory lists and effects are
        // wrapped with List.copyOf, so the stored lists cannot be modified afterwards.
        return new PlayerSnapshot(
                LocationSnapshot.capture(player),
                VitalsSnapshot.capture(player, player.getFoodData()),
                new InventorySnapshot(List.copyOf(inventoryItems), inventory.getSelectedSlot(), List.copyOf(enderChestItems)),
                ExperienceSnapshot.capture(player),
                List.copyOf(effects),
                TimeSnapshot.capture(player.level().getServer()),
                GameModeSnapshot.capture(player),
                ShoulderSnapshot.capture((ServerPlayerAccessor) player),
                Optional.ofNullable(player.getRespawnConfig()),
                player.getLastDeathLocation(),
                player.getScore(),
                ItemCooldownSnapshot.capture(player.getCooldowns()),
                vehicle == null ? Optional.empty() : Optional.of(vehicle.getUUID()),
                ContainerSnapshot.capture(player),
                PlayerProgressionSnapshot.capture(player)
        );
    }

    /**
     * The order matters. The player is dismounted first so the teleport moves the player alone,
     * and the container part is restored before the move. Stats, inventory and the other parts are
     * written after the player reaches the target level, and the two menu broadcasts come last so
     * the client receives the final slot contents.
     */
    public void restore(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // If the stored dimension no longer resolves to a loaded level, the player stays in their
        // current level but is still moved to the stored coordinates.
        ServerLevel targetLevel = location.targetLevel(server).orElse(player.level());

        player.removeVehicle();

        container.restore(player);

        // The relative-movement set is empty, so x, y and z are absolute coordinates in
        // targetLevel.
        player.teleportTo(
                targetLevel,
                location.position().x(),
                location.position().y(),
                location.position().z(),
                Set.of(),
                location.yRot(),
                location.xRot(),
                true
        );
        // Rotation and velocity are written again after the teleport, so the stored values are the
        // last ones applied.
        player.setYRot(location.yRot());
        player.setXRot(location.xRot());
        player.setDeltaMovement(location.velocity());

        vitals.restore(player);
        gameMode.restore(player);
        inventory.restore(player);
        experience.restore(player);
        restoreEffects(player);
        shoulder.restore((ServerPlayerAccessor) player);
        // An empty config is passed as null, which clears any respawn point the player has now
        // instead of keeping it.
        player.setRespawnPosition(respawnConfig.orElse(null), false);
        player.setLastDeathLocation(lastDeathLocation);
        player.setScore(score);
        // Cooldowns are cleared and re-added rather than merged. Progression is restored last
        // among the state parts.
        restoreItemCooldowns(player);
        progression.restore(player);

        // After the many slot writes above, both the inventory menu and any open container menu
        // send their full contents to the client.
        player.inventoryMenu.broadcastFullState();
        player.containerMenu.broadcastFullState();
    }

    /**
     * Call this after restore. The vehicle must exist, must not be removed and must be in the same
     * level as the player, otherwise nothing happens. Example: a horse left in the Overworld is
     * not mounted if restore placed the player in the Nether.
     */
    public void restoreMount(MinecraftServer server, ServerPlayer player) {
        vehicleUuid
                .flatMap(uuid -> findEntity(server, uuid))
                .ifPresent(vehicle -> {
                    if (!vehicle.isRemoved() && vehicle.level() == player.level()) {
                        // startRiding is called with both boolean flags set to true.
                        player.startRiding(vehicle, true, true);
                    }
                });
    }

    public long gameTime() {
        return time.gameTime();
    }

    public long overworldClockTicks() {
        return time.overworldClockTicks();
    }

    /**
     * The total number of advancement, recipe and stat records held by the progression part.
     */
    public int progressionRecordCount() {
        return progression.advancementCount() + progression.recipeCount() + progression.statCount();
    }

    /**
     * All current effects are removed first, so effects gained after the capture do not survive.
     * Each stored effect is added as a fresh copy, so the snapshot's instances stay unchanged and
     * the same snapshot can be restored again.
     */
    private void restoreEffects(ServerPlayer player) {
        player.removeAllEffects();
        for (MobEffectInstance effect : effects) {
            player.addEffect(new MobEffectInstance(effect));
        }
    }

    /**
     * The group keys are copied into a list before removal, so the loop never iterates over the
     * map that removeCooldown changes. Stored cooldowns are then added back with their remaining
     * ticks.
     */
    private void restoreItemCooldowns(ServerPlayer player) {
        ItemCooldowns cooldowns = player.getCooldowns();
        for (Identifier group : List.copyOf(((ItemCooldownsAccessor) cooldowns).returnByDeath$getCooldowns().keySet())) {
            cooldowns.removeCooldown(group);
        }
        for (ItemCooldownSnapshot cooldown : itemCooldowns) {
            cooldown.restore(cooldowns);
        }
    }

    /**
     * Asks each level in turn and returns the first hit, or empty if no level knows the UUID.
     */
    private static Optional<Entity> findEntity(MinecraftServer server, UUID uuid) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntityInAnyDimension(uuid);
            if (entity != null) {
                return Optional.of(entity);
            }
        }
        return Optional.empty();
    }

    /**
     * Reads the total ticks of the Overworld world clock. It falls back to 0 when the clock
     * registry or the Overworld clock entry cannot be found.
     */
    private static long getOverworldClockTicks(MinecraftServer server) {
        return server.registryAccess()
                .lookup(Registries.WORLD_CLOCK)
                .flatMap(registry -> registry.get(WorldClocks.OVERWORLD))
                .map(clock -> server.overworld().clockManager().getTotalTicks(clock))
                .orElse(0L);
    }

    /**
     * Null and empty tags are both stored as empty, so an empty shoulder is not written out. A
     * non-empty tag is copied so later edits to the player's tag do not reach the snapshot.
     */
    private static Optional<CompoundTag> copyShoulderTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(tag.copy());
    }

    /**
     * Returns one copied stack per slot from 0 to size minus 1, including empty stacks, so slot
     * positions are kept.
     */
    private static List<ItemStack> copyContainer(int size, SlotGetter slotGetter) {
        List<ItemStack> snapshot = new ArrayList<>(size);
        for (int slot = 0; slot < size; slot++) {
            snapshot.add(slotGetter.get(slot).copy());
        }
        return snapshot;
    }

    /**
     * Lets the slot lookup of any container be passed as a method reference without depending on
     * the container type.
     */
    @FunctionalInterface
    private interface SlotGetter {
        ItemStack get(int index);
    }

    /**
     * The dimension is kept as an identifier rather than a level reference, so it can be
     * serialized and resolved again on any server.
     */
    public record LocationSnapshot(Identifier dimension, Vec3 position, float yRot, float xRot, Vec3 velocity) {
        private static final Codec<LocationSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.fieldOf("dimension").forGetter(LocationSnapshot::dimension),
                Vec3.CODEC.fieldOf("position").forGetter(LocationSnapshot::position),
                Codec.FLOAT.fieldOf("y_rot").forGetter(LocationSnapshot::yRot),
                Codec.FLOAT.fieldOf("x_rot").forGetter(LocationSnapshot::xRot),
                Vec3.CODEC.fieldOf("velocity").forGetter(LocationSnapshot::velocity)
        ).apply(instance, LocationSnapshot::new));

        private static LocationSnapshot capture(ServerPlayer player) {
            return new LocationSnapshot(
                    player.level().dimension().identifier(),
                    player.position(),
                    player.getYRot(),
                    player.getXRot(),
                    player.getDeltaMovement()
            );
        }

        /**
         * Rebuilds the dimension key from the identifier. The result is empty when the server has
         * no level for it.
         */
        private Optional<ServerLevel> targetLevel(MinecraftServer server) {
            ResourceKey<Level> levelKey = ResourceKey.create(Registries.DIMENSION, dimension);
            return Optional.ofNullable(server.getLevel(levelKey));
        }
    }

    /**
     * Health, food and saturation are required when decoding. The other vitals have codec defaults
     * equal to the values the legacy conversion fills in.
     */
    public record VitalsSnapshot(
            float health,
            int food,
            float saturation,
            float absorption,
            float exhaustion,
            int fireTicks,
            int airSupply,
            int ticksFrozen,
            double fallDistance,
            int portalCooldown
    ) {
        private static final Codec<VitalsSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.fieldOf("health").forGetter(VitalsSnapshot::health),
                Codec.INT.fieldOf("food").forGetter(VitalsSnapshot::food),
                Codec.FLOAT.fieldOf("saturation").forGetter(VitalsSnapshot::saturation),
                Codec.FLOAT.optionalFieldOf("absorption", 0.0F).forGetter(VitalsSnapshot::absorption),
                Codec.FLOAT.optionalFieldOf("exhaustion", 0.0F).forGetter(VitalsSnapshot::exhaustion),
                Codec.INT.optionalFieldOf("fire_ticks", 0).forGetter(VitalsSnapshot::fireTicks),
                Codec.INT.optionalFieldOf("air_supply", 300).forGetter(VitalsSnapshot::airSupply),
                Codec.INT.optionalFieldOf("ticks_frozen", 0).forGetter(VitalsSnapshot::ticksFrozen),
                Codec.DOUBLE.optionalFieldOf("fall_distance", 0.0D).forGetter(VitalsSnapshot::fallDistance),
                Codec.INT.optionalFieldOf("portal_cooldown", 0).forGetter(VitalsSnapshot::portalCooldown)
        ).apply(instance, VitalsSnapshot::new));

        /**
         * Exhaustion is read through the FoodData accessor cast; the other values come from public
         * getters and fields.
         */
        private static VitalsSnapshot capture(ServerPlayer player, FoodData foodData) {
            return new VitalsSnapshot(
                    player.getHealth(),
                    foodData.getFoodLevel(),
                    foodData.getSaturationLevel(),
                    player.getAbsorptionAmount(),
                    ((FoodDataAccessor) foodData).returnByDeath$getExhaustionLevel(),
                    player.getRemainingFireTicks(),
                    player.getAirSupply(),
                    player.getTicksFrozen(),
                    player.fallDistance,
                    player.getPortalCooldown()
            );
        }

        /**
         * Health is clamped to at least 1.0, so a snapshot taken at 0.0 or 0.5 health restores the
         * player with 1.0 instead of dead, while 14.0 is restored unchanged. deathTime is reset to
         * 0 together with it.
         */
        private void restore(ServerPlayer player) {
            player.fallDistance = fallDistance;
            player.hurtMarked = true;
            player.deathTime = 0;
            player.setRemainingFireTicks(fireTicks);
            player.setAirSupply(airSupply);
            player.setTicksFrozen(ticksFrozen);
            player.setPortalCooldown(portalCooldown);
            player.setHealth(Math.max(1.0F, health));
            player.setAbsorptionAmount(absorption);

            // Food level, saturation and exhaustion are written to the player's current FoodData
            // object, not to the one captured earlier.
            FoodData foodData = player.getFoodData();
            foodData.setFoodLevel(food);
            foodData.setSaturation(saturation);
            ((FoodDataAccessor) foodData).returnByDeath$setExhaustionLevel(exhaustion);
        }
    }

    public record InventorySnapshot(List<ItemStack> inventory, int selectedSlot, List<ItemStack> enderChest) {
        private static final Codec<InventorySnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ItemStack.OPTIONAL_CODEC.listOf().fieldOf("inventory").forGetter(InventorySnapshot::inventory),
                Codec.INT.fieldOf("selected_slot").forGetter(InventorySnapshot::selectedSlot),
                ItemStack.OPTIONAL_CODEC.listOf().optionalFieldOf("ender_chest", List.of()).forGetter(InventorySnapshot::enderChest)
        ).apply(instance, InventorySnapshot::new));

        /**
         * The inventory is cleared first, then only min(container size, stored size) slots are
         * copied back. Example: with a 41-slot container and 36 stored stacks, slots 36 to 40 stay
         * empty; stored entries beyond the container size are dropped.
         */
        private void restore(ServerPlayer player) {
            Inventory playerInventory = player.getInventory();
            playerInventory.clearContent();

            int slotCount = Math.min(playerInventory.getContainerSize(), inventory.size());
            for (int slot = 0; slot < slotCount; slot++) {
                playerInventory.setItem(slot, inventory.get(slot).copy());
            }

            // The selected slot is clamped to 0..8, so a stored 12 becomes 8 and a stored -1
            // becomes 0.
            playerInventory.setSelectedSlot(Math.max(0, Math.min(8, selectedSlot)));
            playerInventory.setChanged();

            // Every ender chest slot is overwritten, and slots with no stored entry become empty.
            // A legacy snapshot, whose ender chest list is empty, therefore clears the whole ender
            // chest.
            PlayerEnderChestContainer enderChestInventory = player.getEnderChestInventory();
            for (int slot = 0; slot < enderChestInventory.getContainerSize(); slot++) {
                ItemStack stack = slot < enderChest.size() ? enderChest.get(slot).copy() : ItemStack.EMPTY;
                enderChestInventory.setItem(slot, stack);
            }
            enderChestInventory.setChanged();
        }
    }

    /**
     * The three values are captured and restored as raw fields without being recomputed, so they
     * only stay consistent with each other if they were captured together.
     */
    public record ExperienceSnapshot(int level, int total, float progress) {
        private static final Codec<ExperienceSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("level").forGetter(ExperienceSnapshot::level),
                Codec.INT.fieldOf("total").forGetter(ExperienceSnapshot::total),
                Codec.FLOAT.fieldOf("progress").forGetter(ExperienceSnapshot::progress)
        ).apply(instance, ExperienceSnapshot::new));

        private static ExperienceSnapshot capture(ServerPlayer player) {
            return new ExperienceSnapshot(player.experienceLevel, player.totalExperience, player.experienceProgress);
        }

        private void restore(ServerPlayer player) {
            player.experienceLevel = level;
            player.totalExperience = total;
            player.experienceProgress = progress;
        }
    }

    /**
     * Holds the Overworld game time and world-clock ticks at capture. Callers read them through
     * the outer gameTime and overworldClockTicks accessors; restore does not write them.
     */
    public record TimeSnapshot(long gameTime, long overworldClockTicks) {
        private static final Codec<TimeSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("game_time").forGetter(TimeSnapshot::gameTime),
                Codec.LONG.optionalFieldOf("overworld_clock_ticks", 0L).forGetter(TimeSnapshot::overworldClockTicks)
        ).apply(instance, TimeSnapshot::new));

        private static TimeSnapshot capture(MinecraftServer server) {
            return new TimeSnapshot(server.overworld().getLevelData().getGameTime(), getOverworldClockTicks(server));
        }
    }

    /**
     * DEFAULT, used for missing fields and legacy data, is survival mode with
     * AbilitiesSnapshot.DEFAULT.
     */
    public record GameModeSnapshot(GameType gameMode, AbilitiesSnapshot abilities) {
        private static final GameModeSnapshot DEFAULT = new GameModeSnapshot(GameType.SURVIVAL, AbilitiesSnapshot.DEFAULT);

        private static final Codec<GameModeSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                GameType.CODEC.optionalFieldOf("game_mode", GameType.SURVIVAL).forGetter(GameModeSnapshot::gameMode),
                AbilitiesSnapshot.CODEC.optionalFieldOf("abilities", AbilitiesSnapshot.DEFAULT).forGetter(GameModeSnapshot::abilities)
        ).apply(instance, GameModeSnapshot::new));

        private static GameModeSnapshot capture(ServerPlayer player) {
            return new GameModeSnapshot(player.gameMode(), AbilitiesSnapshot.capture(player.getAbilities()));
        }

        /**
         * The game mode is set before the abilities, so the saved flags and speeds overwrite
         * whatever the mode change applied. onUpdateAbilities then pushes the result out.
         */
        private void restore(ServerPlayer player) {
            player.setGameMode(gameMode);
            abilities.restore(player.getAbilities());
            player.onUpdateAbilities();
        }
    }

    public record ShoulderSnapshot(Optional<CompoundTag> left, Optional<CompoundTag> right, long timeEntitySatOnShoulder) {
        private static final ShoulderSnapshot EMPTY = new ShoulderSnapshot(Optional.empty(), Optional.empty(), 0L);

        private static final Codec<ShoulderSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                CompoundTag.CODEC.optionalFieldOf("left").forGetter(ShoulderSnapshot::left),
                CompoundTag.CODEC.optionalFieldOf("right").forGetter(ShoulderSnapshot::right),
                Codec.LONG.optionalFieldOf("time_entity_sat_on_shoulder", 0L).forGetter(ShoulderSnapshot::timeEntitySatOnShoulder)
        ).apply(instance, ShoulderSnapshot::new));

        /**
         * The shoulder values are read and written through the ServerPlayerAccessor cast, since
         * restore uses its setters as well.
         */
        private static ShoulderSnapshot capture(ServerPlayerAccessor accessor) {
            return new ShoulderSnapshot(
                    copyShoulderTag(accessor.returnByDeath$getShoulderEntityLeft()),
                    copyShoulderTag(accessor.returnByDeath$getShoulderEntityRight()),
                    accessor.returnByDeath$getTimeEntitySatOnShoulder()
            );
        }

        // An absent shoulder entry is written back as an empty tag.
        private void restore(ServerPlayerAccessor accessor) {
            accessor.returnByDeath$setShoulderEntityLeft(left.map(CompoundTag::copy).orElseGet(CompoundTag::new));
            accessor.returnByDeath$setShoulderEntityRight(right.map(CompoundTag::copy).orElseGet(CompoundTag::new));
            accessor.returnByDeath$setTimeEntitySatOnShoulder(timeEntitySatOnShoulder);
        }
    }

    /**
     * DEFAULT repeats the codec's per-field defaults, so a missing abilities object and an object
     * with every field missing decode to the same value.
     */
    public record AbilitiesSnapshot(
            boolean invulnerable,
            boolean flying,
            boolean mayfly,
            boolean instabuild,
            boolean mayBuild,
            float flyingSpeed,
            float walkingSpeed
    ) {
        private static final AbilitiesSnapshot DEFAULT = new AbilitiesSnapshot(false, false, false, false, true, 0.05F, 0.1F);

        private static final Codec<AbilitiesSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("invulnerable", false).forGetter(AbilitiesSnapshot::invulnerable),
                Codec.BOOL.optionalFieldOf("flying", false).forGetter(AbilitiesSnapshot::flying),
                Codec.BOOL.optionalFieldOf("mayfly", false).forGetter(AbilitiesSnapshot::mayfly),
                Codec.BOOL.optionalFieldOf("instabuild", false).forGetter(AbilitiesSnapshot::instabuild),
                Codec.BOOL.optionalFieldOf("may_build", true).forGetter(AbilitiesSnapshot::mayBuild),
                Codec.FLOAT.optionalFieldOf("flying_speed", 0.05F).forGetter(AbilitiesSnapshot::flyingSpeed),
                Codec.FLOAT.optionalFieldOf("walking_speed", 0.1F).forGetter(AbilitiesSnapshot::walkingSpeed)
        ).apply(instance, AbilitiesSnapshot::new));

        private static AbilitiesSnapshot capture(Abilities abilities) {
            return new AbilitiesSnapshot(
                    abilities.invulnerable,
                    abilities.flying,
                    abilities.mayfly,
                    abilities.instabuild,
                    abilities.mayBuild,
                    abilities.getFlyingSpeed(),
                    abilities.getWalkingSpeed()
            );
        }

        /**
         * Speeds go through their setters while the flags are assigned directly. Nothing is sent
         * to the client here; GameModeSnapshot.restore calls onUpdateAbilities afterwards.
         */
        private void restore(Abilities abilities) {
            abilities.invulnerable = invulnerable;
            abilities.flying = flying;
            abilities.mayfly = mayfly;
            abilities.instabuild = instabuild;
            abilities.mayBuild = mayBuild;
            abilities.setFlyingSpeed(flyingSpeed);
            abilities.setWalkingSpeed(walkingSpeed);
        }
    }

    /**
     * Stores remaining ticks instead of an absolute end tick, because the cooldown tick counter at
     * restore time can differ from the one at capture.
     */
    public record ItemCooldownSnapshot(Identifier group, int remainingTicks) {
        private static final Codec<ItemCooldownSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.fieldOf("group").forGetter(ItemCooldownSnapshot::group),
                Codec.INT.optionalFieldOf("remaining_ticks", 0).forGetter(ItemCooldownSnapshot::remainingTicks)
        ).apply(instance, ItemCooldownSnapshot::new));

        /**
         * Each entry's remaining time is its end tick minus the current tick count. Example: end
         * tick 120 at tick count 100 gives 20, so the group is stored with 20 ticks. Entries that
         * have expired or cannot be read give 0 or less and are dropped.
         */
        private static List<ItemCooldownSnapshot> capture(ItemCooldowns cooldowns) {
            List<ItemCooldownSnapshot> snapshots = new ArrayList<>();
            ItemCooldownsAccessor accessor = (ItemCooldownsAccessor) cooldowns;
            int tickCount = accessor.returnByDeath$getTickCount();

            for (Map.Entry<Identifier, ?> entry : accessor.returnByDeath$getCooldowns().entrySet()) {
                int remainingTicks = remainingTicks(entry.getValue(), tickCount);
                if (remainingTicks > 0) {
                    snapshots.add(new ItemCooldownSnapshot(entry.getKey(), remainingTicks));
                }
            }

            return List.copyOf(snapshots);
        }

        /**
         * Zero, including the codec default for a missing remaining_ticks, adds no cooldown.
         */
        private void restore(ItemCooldowns cooldowns) {
            if (remainingTicks > 0) {
                cooldowns.addCooldown(group, remainingTicks);
            }
        }

        // The cooldown instance type is not accessible, so its end tick is read reflectively.
        private static int remainingTicks(Object cooldownInstance, int tickCount) {
            try {
                Method endTime = cooldownInstance.getClass().getDeclaredMethod("endTime");
                endTime.setAccessible(true);
                Object value = endTime.invoke(cooldownInstance);
                if (!(value instanceof Integer endTick)) {
                    return 0;
                }
                // Clamped at 0, so a cooldown whose end tick has already passed never gives a
                // negative count.
                return Math.max(0, endTick - tickCount);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return 0;
            }
        }
    }

    /**
     * Mirrors the older flat layout, with every field at the top level. It is only decoded, and is
     * converted to the current form through toSnapshot.
     */
    private record LegacyPlayerSnapshot(
            Identifier dimension,
            Vec3 position,
            float yRot,
            float xRot,
            Vec3 velocity,
            float health,
            int food,
            float saturation,
            List<ItemStack> inventory,
            int selectedSlot,
            int experienceLevel,
            int totalExperience,
            float experienceProgress,
            List<MobEffectInstance> effects,
            long gameTime,
            long overworldClockTicks
    ) {
        /**
         * Unlike the current codec, every field except overworld_clock_ticks is required here,
         * including effects.
         */
        private static final Codec<LegacyPlayerSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.fieldOf("dimension").forGetter(LegacyPlayerSnapshot::dimension),
                Vec3.CODEC.fieldOf("position").forGetter(LegacyPlayerSnapshot::position),
                Codec.FLOAT.fieldOf("y_rot").forGetter(LegacyPlayerSnapshot::yRot),
                Codec.FLOAT.fieldOf("x_rot").forGetter(LegacyPlayerSnapshot::xRot),
                Vec3.CODEC.fieldOf("velocity").forGetter(LegacyPlayerSnapshot::velocity),
                Codec.FLOAT.fieldOf("health").forGetter(LegacyPlayerSnapshot::health),
                Codec.INT.fieldOf("food").forGetter(LegacyPlayerSnapshot::food),
                Codec.FLOAT.fieldOf("saturation").forGetter(LegacyPlayerSnapshot::saturation),
                ItemStack.OPTIONAL_CODEC.listOf().fieldOf("inventory").forGetter(LegacyPlayerSnapshot::inventory),
                Codec.INT.fieldOf("selected_slot").forGetter(LegacyPlayerSnapshot::selectedSlot),
                Codec.INT.fieldOf("experience_level").forGetter(LegacyPlayerSnapshot::experienceLevel),
                Codec.INT.fieldOf("total_experience").forGetter(LegacyPlayerSnapshot::totalExperience),
                Codec.FLOAT.fieldOf("experience_progress").forGetter(LegacyPlayerSnapshot::experienceProgress),
                MobEffectInstance.CODEC.listOf().fieldOf("effects").forGetter(LegacyPlayerSnapshot::effects),
                Codec.LONG.fieldOf("game_time").forGetter(LegacyPlayerSnapshot::gameTime),
                Codec.LONG.optionalFieldOf("overworld_clock_ticks", 0L).forGetter(LegacyPlayerSnapshot::overworldClockTicks)
        ).apply(instance, LegacyPlayerSnapshot::new));

        /**
         * Fields that the flat layout never held get the same defaults the current codec uses:
         * zero extra vitals with air supply 300, survival with default abilities, no shoulder,
         * respawn or death data, score 0, no cooldowns or vehicle, and EMPTY container and
         * progression. The empty ender chest list means a restore clears the player's ender chest.
         */
        private PlayerSnapshot toSnapshot() {
            return new PlayerSnapshot(
                    new LocationSnapshot(dimension, position, yRot, xRot, velocity),
                    new VitalsSnapshot(health, food, saturation, 0.0F, 0.0F, 0, 300, 0, 0.0D, 0),
                    new InventorySnapshot(inventory, selectedSlot, List.of()),
                    new ExperienceSnapshot(experienceLevel, totalExperience, experienceProgress),
                    effects,
                    new TimeSnapshot(gameTime, overworldClockTicks),
                    GameModeSnapshot.DEFAULT,
                    ShoulderSnapshot.EMPTY,
                    Optional.empty(),
                    Optional.empty(),
                    0,
                    List.of(),
                    Optional.empty(),
                    ContainerSnapshot.EMPTY,
                    PlayerProgressionSnapshot.EMPTY
            );
        }
    }
}
