// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (only the members MC³ calls).
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** Decodes values from JSON and encodes them back. */
public interface Codec<A> {
    Codec<Integer> INT = primitive(JsonElement::getAsInt);
    Codec<Boolean> BOOL = primitive(JsonElement::getAsBoolean);
    /**
     * These read through Gson's lenient getters, so STRING accepts a number and returns its text.
     * DataFixerUpper's JSON codecs answer "Not a string" unless the ops are compressed.
     */
    Codec<String> STRING = primitive(JsonElement::getAsString);

    /**
     * Takes the JSON tree alone. DataFixerUpper's parse takes a DynamicOps and works on any
     * format; these codecs read and write Gson trees only.
     */
    DataResult<A> parse(JsonElement input);

    DataResult<JsonElement> encodeStart(A value);

    /** This codec as the value of one field of a JSON object. */
    default MapCodec<A> fieldOf(final String name) {
        final Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(final JsonObject input) {
                final JsonElement value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name + " in " + input) : codec.parse(value);
            }

            @Override
            public DataResult<JsonObject> encode(final A value, final JsonObject prefix) {
                return codec.encodeStart(value).map(json -> {
                    prefix.add(name, json);
                    return prefix;
                });
            }
        };
    }

    /** A codec of values mapped both ways from this codec's values. */
    default <S> Codec<S> xmap(final Function<? super A, ? extends S> to, final Function<? super S, ? extends A> from) {
        return of(json -> parse(json).map(to), value -> encodeStart(from.apply(value)));
    }

    /** This codec, with decoded values checked by {@code check}. */
    default Codec<A> validate(final Function<A, DataResult<A>> check) {
        return of(json -> parse(json).flatMap(check), this::encodeStart);
    }

    /** A JSON array of values of this codec. */
    default Codec<List<A>> listOf() {
        return of(json -> {
            if (!json.isJsonArray()) {
                return DataResult.error(() -> "Not a list: " + json);
            }
            final List<A> values = new ArrayList<>();
            for (final JsonElement element : json.getAsJsonArray()) {
                final DataResult<A> value = parse(element);
                // Stops at the first bad element and keeps no partial list. DataFixerUpper's list
                // codec decodes the rest and returns the good elements as a partial result.
                if (value.result().isEmpty()) {
                    return value.map(v -> null);
                }
                values.add(value.getOrThrow());
            }
            return DataResult.success(List.copyOf(values));
        }, values -> {
            final JsonArray array = new JsonArray();
            for (final A value : values) {
                array.add(encodeStart(value).getOrThrow());
            }
            return DataResult.success(array);
        });
    }

    /** Objects whose {@code typeKey} field, decoded by this codec, picks the map codec of the rest. */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(final String typeKey, final Function<? super E, ? extends A> type,
            final Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return of(json -> {
            if (!json.isJsonObject() || !json.getAsJsonObject().has(typeKey)) {
                return DataResult.error(() -> "No " + typeKey + " in " + json);
            }
            return parse(json.getAsJsonObject().get(typeKey))
                    .flatMap(t -> ((MapCodec<E>) codec.apply(t)).decode(json.getAsJsonObject()));
        }, value -> {
            final A t = type.apply(value);
            final JsonObject object = new JsonObject();
            object.add(typeKey, encodeStart(t).getOrThrow());
            return ((MapCodec<E>) codec.apply(t)).encode(value, object).map(o -> o);
        });
    }

    /** A JSON object whose keys and values are decoded by the given codecs. */
    static <K, V> Codec<Map<K, V>> unboundedMap(final Codec<K> keys, final Codec<V> values) {
        return of(json -> {
            if (!json.isJsonObject()) {
                return DataResult.error(() -> "Not a map: " + json);
            }
            final Map<K, V> map = new LinkedHashMap<>();
            for (final Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                final DataResult<K> key = keys.parse(new JsonPrimitive(entry.getKey()));
                final DataResult<V> value = values.parse(entry.getValue());
                if (key.result().isEmpty() || value.result().isEmpty()) {
                    return DataResult.error(() -> "Bad entry " + entry.getKey() + ": " + key + " " + value);
                }
                map.put(key.getOrThrow(), value.getOrThrow());
            }
            return DataResult.success(map);
        }, map -> {
            final JsonObject object = new JsonObject();
            map.forEach((k, v) -> object.add(keys.encodeStart(k).getOrThrow().getAsString(), values.encodeStart(v).getOrThrow()));
            return DataResult.success(object);
        });
    }

    /** The codec that {@code supplier} makes on first use (for codecs whose parts are not initialised yet). */
    @SuppressWarnings("unchecked")
    static <A> Codec<A> lazyInitialized(final Supplier<Codec<A>> supplier) {
        final Codec<A>[] made = new Codec[1];
        final Supplier<Codec<A>> codec = () -> {
            synchronized (made) {
                return made[0] != null ? made[0] : (made[0] = supplier.get());
            }
        };
        return of(json -> codec.get().parse(json), value -> codec.get().encodeStart(value));
    }

    private static <A> Codec<A> primitive(final Function<JsonElement, A> read) {
        return of(json -> {
            try {
                return json.isJsonPrimitive() ? DataResult.success(read.apply(json)) : DataResult.error(() -> "Not a primitive: " + json);
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Bad value " + json + ": " + e.getMessage());
            }
        }, value -> DataResult.success(value instanceof Number n ? new JsonPrimitive(n)
                : value instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(String.valueOf(value))));
    }

    private static <A> Codec<A> of(final Function<JsonElement, DataResult<A>> decode,
            final Function<A, DataResult<JsonElement>> encode) {
        return new Codec<>() {
            @Override
            public DataResult<A> parse(final JsonElement input) {
                return decode.apply(input);
            }

            @Override
            public DataResult<JsonElement> encodeStart(final A value) {
                return encode.apply(value);
            }
        };
    }
}
