// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec (only the members MC³ calls).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/** Decodes a value from the fields of a JSON object and encodes it into one. */
public abstract class MapCodec<A> {
    public abstract DataResult<A> decode(JsonObject input);

    /** Adds the value's fields to {@code prefix}. */
    public abstract DataResult<JsonObject> encode(A value, JsonObject prefix);

    /** This codec as a codec of whole JSON objects. */
    public Codec<A> codec() {
        final MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public DataResult<A> parse(final JsonElement input) {
                return input.isJsonObject() ? self.decode(input.getAsJsonObject()) : DataResult.error(() -> "Not an object: " + input);
            }

            @Override
            public DataResult<JsonElement> encodeStart(final A value) {
                return self.encode(value, new JsonObject()).map(json -> json);
            }
        };
    }

    /** This codec as one field of a record whose value is read with {@code getter}. */
    public <O> RecordCodecBuilder<O, A> forGetter(final Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
