// Stand-in for DataFixerUpper's Codec: a JSON (gson) codec with only the members the mod calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Either;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

public interface Codec<A> {
    /**
     * A number that is not whole or does not fit, such as 1.5, is rejected here. DataFixerUpper's
     * INT and LONG read it through Number.intValue or longValue, so 1.5 gives 1 there.
     */
    Codec<Integer> INT = primitive("an int", JsonPrimitive::isNumber, p -> p.getAsBigDecimal().intValueExact(),
            JsonPrimitive::new);
    Codec<Long> LONG = primitive("a long", JsonPrimitive::isNumber, p -> p.getAsBigDecimal().longValueExact(),
            JsonPrimitive::new);
    Codec<Float> FLOAT = primitive("a float", JsonPrimitive::isNumber, JsonPrimitive::getAsFloat, JsonPrimitive::new);
    Codec<Double> DOUBLE = primitive("a double", JsonPrimitive::isNumber, JsonPrimitive::getAsDouble,
            JsonPrimitive::new);
    Codec<Boolean> BOOL = primitive("a boolean", JsonPrimitive::isBoolean, JsonPrimitive::getAsBoolean,
            JsonPrimitive::new);
    Codec<String> STRING = primitive("a string", JsonPrimitive::isString, JsonPrimitive::getAsString,
            JsonPrimitive::new);

    JsonElement encode(A value);

    /**
     * Failures throw IllegalArgumentException here. DataFixerUpper's decode works through a
     * DynamicOps and returns a failed DataResult instead of throwing.
     */
    A decode(JsonElement json);

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(value -> encode(from.apply(value)), json -> to.apply(decode(json)));
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            JsonArray array = new JsonArray();
            list.forEach(value -> array.add(encode(value)));
            return array;
        }, json -> {
            if (!(json instanceof JsonArray array)) {
                throw new IllegalArgumentException("Expected a JSON array, got " + json);
            }
            return array.asList().stream().map(this::decode).toList();
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>() {
            public void encode(A value, JsonObject target) {
                target.add(name, Codec.this.encode(value));
            }

            public A decode(JsonObject source) {
                if (!source.has(name)) {
                    throw new IllegalArgumentException("Missing required field \"" + name + "\"");
                }
                return Codec.this.decode(source.get(name));
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new MapCodec<>() {
            public void encode(Optional<A> value, JsonObject target) {
                value.ifPresent(present -> target.add(name, Codec.this.encode(present)));
            }

            public Optional<A> decode(JsonObject source) {
                JsonElement json = source.get(name);
                return json == null || json.isJsonNull() ? Optional.empty() : Optional.of(Codec.this.decode(json));
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return new MapCodec<>() {
            // This always writes the field. DataFixerUpper leaves the field out when the value
            // equals the default.
            public void encode(A value, JsonObject target) {
                target.add(name, Codec.this.encode(value));
            }

            public A decode(JsonObject source) {
                return optional.decode(source).orElse(defaultValue);
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return of(map -> {
            JsonObject object = new JsonObject();
            map.forEach((key, value) -> {
                if (!(keyCodec.encode(key) instanceof JsonPrimitive json && json.isString())) {
                    throw new IllegalArgumentException("Map key " + key + " does not encode to a JSON string");
                }
                object.add(json.getAsString(), elementCodec.encode(value));
            });
            return object;
        }, json -> {
            if (!(json instanceof JsonObject object)) {
                throw new IllegalArgumentException("Expected a JSON object, got " + json);
            }
            Map<K, V> map = new LinkedHashMap<>();
            object.entrySet().forEach(entry ->
                    map.put(keyCodec.decode(new JsonPrimitive(entry.getKey())), elementCodec.decode(entry.getValue())));
            return Collections.unmodifiableMap(map);
        });
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return of(either -> either.map(first::encode, second::encode), json -> {
            try {
                return Either.left(first.decode(json));
            } catch (RuntimeException firstFailure) {
                try {
                    return Either.right(second.decode(json));
                } catch (RuntimeException secondFailure) {
                    secondFailure.addSuppressed(firstFailure);
                    throw new IllegalArgumentException("Neither alternative decodes: " + firstFailure.getMessage()
                            + "; " + secondFailure.getMessage(), secondFailure);
                }
            }
        });
    }

    private static <T> Codec<T> primitive(String type, Predicate<JsonPrimitive> shape, Function<JsonPrimitive, T> get,
            Function<T, JsonElement> put) {
        return of(put, json -> {
            if (json instanceof JsonPrimitive p && shape.test(p)) {
                try {
                    return get.apply(p);
                } catch (ArithmeticException outOfRange) {
                    // falls through to the shape error below
                }
            }
            throw new IllegalArgumentException("Expected " + type + ", got " + json);
        });
    }

    private static <T> Codec<T> of(Function<T, JsonElement> encoder, Function<JsonElement, T> decoder) {
        return new Codec<>() {
            public JsonElement encode(T value) {
                return encoder.apply(value);
            }

            public T decode(JsonElement json) {
                return decoder.apply(json);
            }
        };
    }
}
