// Stand-in for Minecraft's DimensionDataStorage: saved data kept as JSON files under the world folder's data/.
package net.minecraft.world.level.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().setPrettyPrinting().create();

    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    private static Path file(Path dataFolder, SavedDataType<?> type) {
        // Uses one pretty-printed JSON file per type; Minecraft writes compressed NBT .dat files
        // and upgrades their data through the data fixer when reading.
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, ignored -> {
            Path file = file(dataFolder, type);
            if (!Files.exists(file)) {
                return type.constructor().get();
            }
            try {
                return type.codec().decode(JsonParser.parseString(Files.readString(file)));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (!data.isDirty()) {
                return;
            }
            try {
                Path file = file(dataFolder, type);
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(((SavedDataType<SavedData>) type).codec().encode(data)));
                data.setDirty(false);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }
}
