/*
 * Captures and restores server-wide world state (overworld game time, the overworld world-clock
 * tick count, weather and world border) as one record that a codec can serialize. capture reads
 * live values from the overworld. restore writes them back in a fixed order: game time first, then
 * the clock, weather and border. The border restore takes the snapshot's game time so that a
 * border still shrinking or growing restarts its transition from that time. Only game_time must be
 * present when decoding; each other field falls back to a zero or default value.
 */
package com.drabetro.snapshot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * Server-wide world metadata: game time, overworld clock, weather and world border.
 */
public record WorldSnapshot(
        long gameTime,
        long overworldClockTicks,
        WeatherSnapshot weather,
        BorderSnapshot worldBorder
) {
    /**
     * Only game_time is required, so encoded data without clock, weather or border fields still
     * decodes, with clock 0 and the nested DEFAULT snapshots.
     */
    public static final Codec<WorldSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.fieldOf("game_time").forGetter(WorldSnapshot::gameTime),
            Codec.LONG.optionalFieldOf("overworld_clock_ticks", 0L).forGetter(WorldSnapshot::overworldClockTicks),
            WeatherSnapshot.CODEC.optionalFieldOf("weather", WeatherSnapshot.DEFAULT).forGetter(WorldSnapshot::weather),
            BorderSnapshot.CODEC.optionalFieldOf("world_border", BorderSnapshot.DEFAULT).forGetter(WorldSnapshot::worldBorder)
    ).apply(instance, WorldSnapshot::new));

    /**
     * Reads every value from the overworld at call time; other dimensions are not looked at.
     */
    public static WorldSnapshot capture(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return new WorldSnapshot(
                overworld.getLevelData().getGameTime(),
                getOverworldClockTicks(server),
                WeatherSnapshot.capture(overworld),
                BorderSnapshot.capture(overworld.getWorldBorder())
        );
    }

    /**
     * Builds a snapshot from a game time and clock count supplied by the caller, while weather and
     * border are taken from the current overworld state rather than from any stored data.
     */
    public static WorldSnapshot fromLegacy(MinecraftServer server, long gameTime, long overworldClockTicks) {
        ServerLevel overworld = server.overworld();
        return new WorldSnapshot(
                gameTime,
                overworldClockTicks,
                WeatherSnapshot.capture(overworld),
                BorderSnapshot.capture(overworld.getWorldBorder())
        );
    }

    public void restore(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // Game time is written only when the level data is a ServerLevelData, since that type
        // provides setGameTime; otherwise the saved game time is skipped while the later steps
        // still run.
        if (overworld.getLevelData() instanceof ServerLevelData levelData) {
            levelData.setGameTime(gameTime);
        }

        // If the world-clock registry or the overworld clock entry is missing, the clock step is
        // skipped silently.
        server.registryAccess()
                .lookup(Registries.WORLD_CLOCK)
                .flatMap(registry -> registry.get(WorldClocks.OVERWORLD))
                .ifPresent(clock -> overworld.clockManager().setTotalTicks(clock, overworldClockTicks));

        weather.restore(overworld);
        // Passes the snapshot's game time, which is the value just written above, so a restarted
        // border transition is timed from the restored clock.
        worldBorder.restore(overworld.getWorldBorder(), gameTime);
    }

    /**
     * Returns 0 when the registry or the overworld clock entry is missing, the same value the
     * codec uses for an absent field.
     */
    private static long getOverworldClockTicks(MinecraftServer server) {
        return server.registryAccess()
                .lookup(Registries.WORLD_CLOCK)
                .flatMap(registry -> registry.get(WorldClocks.OVERWORLD))
                .map(clock -> server.overworld().clockManager().getTotalTicks(clock))
                .orElse(0L);
    }

    /**
     * Weather timers, flags and the current rain and thunder intensities of one level.
     */
    public record WeatherSnapshot(
            int clearWeatherTime,
            int rainTime,
            int thunderTime,
            boolean raining,
            boolean thundering,
            float rainLevel,
            float thunderLevel
    ) {
        /**
         * All-zero, clear-sky weather used when the encoded data has no weather field.
         */
        private static final WeatherSnapshot DEFAULT = new WeatherSnapshot(0, 0, 0, false, false, 0.0F, 0.0F);

        private static final Codec<WeatherSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("clear_weather_time", 0).forGetter(WeatherSnapshot::clearWeatherTime),
                Codec.INT.optionalFieldOf("rain_time", 0).forGetter(WeatherSnapshot::rainTime),
                Codec.INT.optionalFieldOf("thunder_time", 0).forGetter(WeatherSnapshot::thunderTime),
                Codec.BOOL.optionalFieldOf("raining", false).forGetter(WeatherSnapshot::raining),
                Codec.BOOL.optionalFieldOf("thundering", false).forGetter(WeatherSnapshot::thundering),
                Codec.FLOAT.optionalFieldOf("rain_level", 0.0F).forGetter(WeatherSnapshot::rainLevel),
                Codec.FLOAT.optionalFieldOf("thunder_level", 0.0F).forGetter(WeatherSnapshot::thunderLevel)
        ).apply(instance, WeatherSnapshot::new));

        /**
         * Intensities are read with a partial tick of 1.0, which gives the level's current rain
         * and thunder levels rather than values blended with the previous tick.
         */
        private static WeatherSnapshot capture(ServerLevel level) {
            WeatherData weatherData = level.getWeatherData();
            return new WeatherSnapshot(
                    weatherData.getClearWeatherTime(),
                    weatherData.getRainTime(),
                    weatherData.getThunderTime(),
                    weatherData.isRaining(),
                    weatherData.isThundering(),
                    level.getRainLevel(1.0F),
                    level.getThunderLevel(1.0F)
            );
        }

        /**
         * Sets the intensities directly as well as the flags, so rain or thunder reappears at the
         * captured strength instead of starting to fade in from zero.
         */
        private void restore(ServerLevel level) {
            WeatherData weatherData = level.getWeatherData();
            weatherData.setClearWeatherTime(clearWeatherTime);
            weatherData.setRainTime(rainTime);
            weatherData.setThunderTime(thunderTime);
            weatherData.setRaining(raining);
            weatherData.setThundering(thundering);
            level.setRainLevel(rainLevel);
            level.setThunderLevel(thunderLevel);
        }
    }

    /**
     * Border settings together with the absolute maximum size, which is stored alongside the
     * settings rather than inside them.
     */
    public record BorderSnapshot(WorldBorder.Settings settings, int absoluteMaxSize) {
        /**
         * Default border settings, with the same maximum size that the codec falls back to.
         */
        private static final BorderSnapshot DEFAULT = new BorderSnapshot(WorldBorder.Settings.DEFAULT, 29_999_984);

        private static final Codec<BorderSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                WorldBorder.Settings.CODEC.optionalFieldOf("settings", WorldBorder.Settings.DEFAULT).forGetter(BorderSnapshot::settings),
                Codec.INT.optionalFieldOf("absolute_max_size", 29_999_984).forGetter(BorderSnapshot::absoluteMaxSize)
        ).apply(instance, BorderSnapshot::new));

        private static BorderSnapshot capture(WorldBorder border) {
            return new BorderSnapshot(new WorldBorder.Settings(border), border.getAbsoluteMaxSize());
        }

        /**
         * Applies the center, limits, damage and warning values first, then the size, so that an
         * in-progress transition is restarted only after everything else is in place.
         */
        private void restore(WorldBorder border, long gameTime) {
            border.setCenter(settings.centerX(), settings.centerZ());
            border.setAbsoluteMaxSize(absoluteMaxSize);
            border.setDamagePerBlock(settings.damagePerBlock());
            border.setSafeZone(settings.safeZone());
            border.setWarningBlocks(settings.warningBlocks());
            border.setWarningTime(settings.warningTime());

            // A transition is resumed only when it has time left and actually changes the size.
            // For example, size 100, target 50 and lerp time 2000 lerps from 100 to 50 over 2000
            // starting at gameTime; with a lerp time of 0, or with a target of 100, the border is
            // simply set to 100.
            if (settings.lerpTime() > 0L && settings.size() != settings.lerpTarget()) {
                border.lerpSizeBetween(settings.size(), settings.lerpTarget(), settings.lerpTime(), gameTime);
            } else {
                border.setSize(settings.size());
            }
        }
    }
}
