/*
 * Records a server player's advancement criteria, recipe-book contents and settings, and positive
 * stat values as identifier-based records that a Codec can serialize, and later writes them back
 * onto a player. capture reads each piece through accessor casts into the player's collections.
 * restore applies the pieces in the order advancements, recipe book, stats. Each restore step
 * first revokes, clears or zeroes whatever the snapshot lacks, then applies the snapshot's values,
 * then sends the result to the client.
 */
package com.drabetro.snapshot;

import com.drabetro.mixin.PlayerAdvancementsAccessor;
import com.drabetro.mixin.ServerRecipeBookAccessor;
import com.drabetro.mixin.StatsCounterAccessor;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.world.inventory.RecipeBookType;
import net.minecraft.world.item.crafting.Recipe;

public record PlayerProgressionSnapshot(
        List<AdvancementSnapshot> advancements,
        RecipeBookSnapshot recipeBook,
        List<StatSnapshot> stats
) {
    /**
     * Restoring EMPTY revokes every completed criterion, zeroes every tracked stat and clears
     * known and highlighted recipes; its settings list is empty, so book settings are left
     * unchanged.
     */
    public static final PlayerProgressionSnapshot EMPTY = new PlayerProgressionSnapshot(List.of(), RecipeBookSnapshot.EMPTY, List.of());

    /**
     * Every field is optional on decode, defaulting to an empty list or RecipeBookSnapshot.EMPTY,
     * so decoding an empty object yields a value equal to EMPTY.
     */
    public static final Codec<PlayerProgressionSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            AdvancementSnapshot.CODEC.listOf().optionalFieldOf("advancements", List.of()).forGetter(PlayerProgressionSnapshot::advancements),
            RecipeBookSnapshot.CODEC.optionalFieldOf("recipe_book", RecipeBookSnapshot.EMPTY).forGetter(PlayerProgressionSnapshot::recipeBook),
            StatSnapshot.CODEC.listOf().optionalFieldOf("stats", List.of()).forGetter(PlayerProgressionSnapshot::stats)
    ).apply(instance, PlayerProgressionSnapshot::new));

    // Builds complete replacements for mod-tracked advancement, recipe-book, and stat state.
    public static PlayerProgressionSnapshot capture(ServerPlayer player) {
        return new PlayerProgressionSnapshot(
                AdvancementSnapshot.capture(player.getAdvancements()),
                RecipeBookSnapshot.capture(player.getRecipeBook()),
                StatSnapshot.capture(player.getStats())
        );
    }

    // Replaces the player's tracked progression state wholesale from the captured snapshot.
    public void restore(ServerPlayer player) {
        // Each of the three steps ends with its own client update: flushDirty,
        // sendInitialRecipeBook and sendStats.
        restoreAdvancements(player);
        this.recipeBook.restore(player.getRecipeBook(), player);
        restoreStats(player);
    }

    // Rebuilds advancement progress to exactly the snapshot's completed criteria.
    private void restoreAdvancements(ServerPlayer player) {
        PlayerAdvancements playerAdvancements = player.getAdvancements();
        // Target criteria are held in sets so the revoke pass can test membership per criterion;
        // if the snapshot lists the same id twice, put keeps only the later entry.
        Map<Identifier, Set<String>> targetCriteriaById = new HashMap<>();

        for (AdvancementSnapshot snapshot : this.advancements) {
            targetCriteriaById.put(snapshot.id(), new HashSet<>(snapshot.completedCriteria()));
        }

        Map<AdvancementHolder, AdvancementProgress> progress = ((PlayerAdvancementsAccessor) playerAdvancements).returnByDeath$getProgress();
        // The entry set is copied so the loop does not iterate the live progress map while revoke
        // calls run.
        for (Map.Entry<AdvancementHolder, AdvancementProgress> entry : List.copyOf(progress.entrySet())) {
            Identifier advancementId = entry.getKey().id();
            // An advancement missing from the snapshot gets an empty target, so all its completed
            // criteria are revoked; for example, progress a:[x, y] against snapshot a:[x] revokes
            // only y.
            Set<String> targetCriteria = targetCriteriaById.getOrDefault(advancementId, Set.of());

            for (String completedCriterion : entry.getValue().getCompletedCriteria()) {
                if (!targetCriteria.contains(completedCriterion)) {
                    playerAdvancements.revoke(entry.getKey(), completedCriterion);
                }
            }
        }

        for (AdvancementSnapshot snapshot : this.advancements) {
            // Snapshot ids are looked up in the server's current advancement list, and ids with no
            // match are skipped instead of failing the whole restore.
            AdvancementHolder advancement = player.level().getServer().getAdvancements().get(snapshot.id());
            if (advancement == null) {
                continue;
            }

            for (String completedCriterion : snapshot.completedCriteria()) {
                playerAdvancements.award(advancement, completedCriterion);
            }
        }

        // Runs once after both the revoke and award passes, so the client receives the combined
        // changes.
        playerAdvancements.flushDirty(player, true);
    }

    // Zeros out untracked stats and applies only the values recorded in the snapshot.
    private void restoreStats(ServerPlayer player) {
        ServerStatsCounter statsCounter = player.getStats();
        // A snapshot entry whose type or value no longer resolves is dropped here and again in the
        // apply pass, so it neither shields a current stat from zeroing nor gets written.
        Set<Stat<?>> targetStats = new HashSet<>();

        for (StatSnapshot snapshot : this.stats) {
            snapshot.resolve().ifPresent(targetStats::add);
        }

        Object2IntMap<Stat<?>> currentStats = ((StatsCounterAccessor) statsCounter).returnByDeath$getStats();
        // The key set is copied so the loop does not iterate the live map while setValue calls
        // run.
        for (Stat<?> currentStat : new HashSet<>(currentStats.keySet())) {
            if (!targetStats.contains(currentStat)) {
                // Stats are set to 0 rather than removed; capture skips values of 0 or less, so a
                // zeroed stat is left out of later snapshots.
                statsCounter.setValue(player, currentStat, 0);
            }
        }

        for (StatSnapshot snapshot : this.stats) {
            snapshot.resolve().ifPresent(stat -> statsCounter.setValue(player, stat, snapshot.value()));
        }

        // Every stat is marked dirty before sending, so the send happens once after both passes,
        // including the zeroed values.
        statsCounter.markAllDirty();
        statsCounter.sendStats(player);
    }

    public int advancementCount() {
        return this.advancements.size();
    }

    public int recipeCount() {
        // Counts known recipes only; highlighted recipes and book settings are not included.
        return this.recipeBook.known().size();
    }

    public int statCount() {
        return this.stats.size();
    }

    public record AdvancementSnapshot(Identifier id, List<String> completedCriteria) {
        /**
         * id is required, so an entry without it fails to decode, while completed_criteria may be
         * omitted and becomes an empty list.
         */
        private static final Codec<AdvancementSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.fieldOf("id").forGetter(AdvancementSnapshot::id),
                Codec.STRING.listOf().optionalFieldOf("completed_criteria", List.of()).forGetter(AdvancementSnapshot::completedCriteria)
        ).apply(instance, AdvancementSnapshot::new));

        // Captures every advancement that has at least one completed criterion.
        private static List<AdvancementSnapshot> capture(PlayerAdvancements playerAdvancements) {
            List<AdvancementSnapshot> snapshots = new ArrayList<>();

            Map<AdvancementHolder, AdvancementProgress> progress = ((PlayerAdvancementsAccessor) playerAdvancements).returnByDeath$getProgress();
            for (Map.Entry<AdvancementHolder, AdvancementProgress> entry : progress.entrySet()) {
                List<String> completedCriteria = new ArrayList<>();
                for (String criterion : entry.getValue().getCompletedCriteria()) {
                    completedCriteria.add(criterion);
                }

                // Advancements that have a progress entry but no completed criteria are left out;
                // restore treats them like any absent id and revokes nothing extra for them.
                if (!completedCriteria.isEmpty()) {
                    snapshots.add(new AdvancementSnapshot(entry.getKey().id(), List.copyOf(completedCriteria)));
                }
            }

            return List.copyOf(snapshots);
        }
    }

    /**
     * Recipes are kept as plain identifiers and become recipe registry keys again only in restore,
     * which does not check that a recipe with that id exists.
     */
    public record RecipeBookSnapshot(
            List<Identifier> known,
            List<Identifier> highlight,
            List<RecipeBookTypeSnapshot> settings
    ) {
        private static final RecipeBookSnapshot EMPTY = new RecipeBookSnapshot(List.of(), List.of(), List.of());

        private static final Codec<RecipeBookSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.listOf().optionalFieldOf("known", List.of()).forGetter(RecipeBookSnapshot::known),
                Identifier.CODEC.listOf().optionalFieldOf("highlight", List.of()).forGetter(RecipeBookSnapshot::highlight),
                RecipeBookTypeSnapshot.CODEC.listOf().optionalFieldOf("settings", List.of()).forGetter(RecipeBookSnapshot::settings)
        ).apply(instance, RecipeBookSnapshot::new));

        // Converts live recipe-book recipe keys and filter settings into serializable data.
        private static RecipeBookSnapshot capture(ServerRecipeBook recipeBook) {
            // Only each key's identifier is kept, because the registry is fixed by the set's
            // recipe key type and restore rebuilds it with Registries.RECIPE.
            List<Identifier> known = ((ServerRecipeBookAccessor) recipeBook).returnByDeath$getKnown().stream()
                    .map(ResourceKey::identifier)
                    .toList();
            List<Identifier> highlight = ((ServerRecipeBookAccessor) recipeBook).returnByDeath$getHighlight().stream()
                    .map(ResourceKey::identifier)
                    .toList();

            List<RecipeBookTypeSnapshot> settings = new ArrayList<>();
            // One entry per RecipeBookType constant, so a capture stores open and filtering flags
            // for every book type.
            for (RecipeBookType type : RecipeBookType.values()) {
                settings.add(RecipeBookTypeSnapshot.capture(recipeBook, type));
            }

            return new RecipeBookSnapshot(List.copyOf(known), List.copyOf(highlight), List.copyOf(settings));
        }

        // Replaces recipe-book unlocks and settings, then re-syncs them to the client.
        private void restore(ServerRecipeBook recipeBook, ServerPlayer player) {
            Set<ResourceKey<Recipe<?>>> knownRecipes = ((ServerRecipeBookAccessor) recipeBook).returnByDeath$getKnown();
            Set<ResourceKey<Recipe<?>>> highlightedRecipes = ((ServerRecipeBookAccessor) recipeBook).returnByDeath$getHighlight();

            // Both sets are cleared in place rather than replaced, so the recipe book keeps its
            // own collections, and the snapshot lists then refill them.
            knownRecipes.clear();
            highlightedRecipes.clear();

            this.known.stream()
                    .map(id -> ResourceKey.create(Registries.RECIPE, id))
                    .forEach(knownRecipes::add);

            this.highlight.stream()
                    .map(id -> ResourceKey.create(Registries.RECIPE, id))
                    .forEach(highlightedRecipes::add);

            for (RecipeBookTypeSnapshot setting : this.settings) {
                setting.restore(recipeBook);
            }

            // The full book is sent after the edits, because recipes were added and removed
            // directly in the sets.
            recipeBook.sendInitialRecipeBook(player);
        }
    }

    public record RecipeBookTypeSnapshot(
            RecipeBookType type,
            boolean open,
            boolean filtering
    ) {
        /**
         * Book types are stored by enum constant name; valueOf throws when no constant has that
         * name, which makes decoding fail.
         */
        private static final Codec<RecipeBookType> RECIPE_BOOK_TYPE_CODEC = Codec.STRING.xmap(RecipeBookType::valueOf, Enum::name);

        /**
         * type is required; open and filtering decode as false when missing.
         */
        private static final Codec<RecipeBookTypeSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                RECIPE_BOOK_TYPE_CODEC.fieldOf("type").forGetter(RecipeBookTypeSnapshot::type),
                Codec.BOOL.optionalFieldOf("open", false).forGetter(RecipeBookTypeSnapshot::open),
                Codec.BOOL.optionalFieldOf("filtering", false).forGetter(RecipeBookTypeSnapshot::filtering)
        ).apply(instance, RecipeBookTypeSnapshot::new));

        private static RecipeBookTypeSnapshot capture(ServerRecipeBook recipeBook, RecipeBookType type) {
            return new RecipeBookTypeSnapshot(type, recipeBook.isOpen(type), recipeBook.isFiltering(type));
        }

        private void restore(ServerRecipeBook recipeBook) {
            recipeBook.setBookSetting(this.type, this.open, this.filtering);
        }
    }

    public record StatSnapshot(
            Identifier type,
            Identifier stat,
            int value
    ) {
        /**
         * type and stat are required; value decodes as 0 when missing.
         */
        private static final Codec<StatSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.fieldOf("type").forGetter(StatSnapshot::type),
                Identifier.CODEC.fieldOf("stat").forGetter(StatSnapshot::stat),
                Codec.INT.optionalFieldOf("value", 0).forGetter(StatSnapshot::value)
        ).apply(instance, StatSnapshot::new));

        // Captures every positive stat value using registry identifiers suitable for serialization.
        private static List<StatSnapshot> capture(ServerStatsCounter statsCounter) {
            List<StatSnapshot> snapshots = new ArrayList<>();

            Object2IntMap<Stat<?>> stats = ((StatsCounterAccessor) statsCounter).returnByDeath$getStats();
            for (Object2IntMap.Entry<Stat<?>> entry : stats.object2IntEntrySet()) {
                // Zero and negative counts are skipped, so the snapshot holds only positive
                // values.
                if (entry.getIntValue() <= 0) {
                    continue;
                }

                Stat<?> stat = entry.getKey();
                Identifier typeId = BuiltInRegistries.STAT_TYPE.getKey(stat.getType());
                Identifier valueId = statValueId(stat);
                // Stats whose type or value has no registry key are dropped instead of stored with
                // a null id.
                if (typeId != null && valueId != null) {
                    snapshots.add(new StatSnapshot(typeId, valueId, entry.getIntValue()));
                }
            }

            return List.copyOf(snapshots);
        }

        private Optional<Stat<?>> resolve() {
            return resolveStat(this.type, this.stat);
        }

        private static Identifier statValueId(Stat<?> stat) {
            StatType statType = stat.getType();
            // The value's id is read from the registry owned by the stat's own type, the same
            // registry that resolveStat later searches.
            return statType.getRegistry().getKey(stat.getValue());
        }

        @SuppressWarnings("unchecked")
        private static Optional<Stat<?>> resolveStat(Identifier typeId, Identifier valueId) {
            StatType<?> statType = BuiltInRegistries.STAT_TYPE.getValue(typeId);
            // An unknown type id yields an empty result, which both passes in restoreStats skip.
            if (statType == null) {
                return Optional.empty();
            }

            // getOptional, since a defaulted registry's getValue answers an unknown id with its default.
            Object value = statType.getRegistry().getOptional(valueId).orElse(null);
            if (value == null) {
                return Optional.empty();
            }

            // The cast lets get accept an untyped value; it matches because the value came from
            // this same stat type's registry.
            return Optional.of(((StatType<Object>) statType).get(value));
        }
    }
}
