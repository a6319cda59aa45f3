// Stand-in for Minecraft's CompoundTag: named data held in a JSON object.
package net.minecraft.nbt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.Optional;

public final class CompoundTag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public JsonElement encode(CompoundTag value) {
            return value.data.deepCopy();
        }

        @Override
        public CompoundTag decode(JsonElement json) {
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("Not a compound tag: " + json);
            }
            return new CompoundTag(json.getAsJsonObject().deepCopy());
        }
    };

    private final JsonObject data;

    public CompoundTag() {
        this(new JsonObject());
    }

    private CompoundTag(JsonObject data) {
        this.data = data;
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        data.add(key, codec.encode(value));
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        // A value the codec cannot decode throws here, where Minecraft's read gives an empty
        // Optional.
        return data.has(key) ? Optional.of(codec.decode(data.get(key))) : Optional.empty();
    }

    public void putString(String key, String value) {
        data.addProperty(key, value);
    }

    /**
     * The stored type is not checked here, unlike Minecraft, which returns the fallback when the
     * key holds another kind of tag.
     */
    public String getStringOr(String key, String fallback) {
        return data.has(key) ? data.get(key).getAsString() : fallback;
    }

    public void putFloat(String key, float value) {
        data.addProperty(key, value);
    }

    public float getFloatOr(String key, float fallback) {
        return data.has(key) ? data.get(key).getAsFloat() : fallback;
    }

    public void putInt(String key, int value) {
        data.addProperty(key, value);
    }

    public int getIntOr(String key, int fallback) {
        return data.has(key) ? data.get(key).getAsInt() : fallback;
    }

    public boolean contains(String key) {
        return data.has(key);
    }

    public void remove(String key) {
        data.remove(key);
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public CompoundTag copy() {
        return new CompoundTag(data.deepCopy());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
