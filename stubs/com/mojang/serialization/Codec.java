// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (only the members MC³ calls).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Decodes values from JSON and encodes them back. */
public interface Codec<A> {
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
}
