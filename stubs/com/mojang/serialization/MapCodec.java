// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec (only the members MC³ calls).
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/** Decodes a value from the fields of a JSON object and encodes it into one. */
public abstract class MapCodec<A> {
    public abstract DataResult<A> decode(JsonObject input);

    /** Adds the value's fields to {@code prefix}. */
    public abstract DataResult<JsonObject> encode(A value, JsonObject prefix);

    /** This codec as one field of a record whose value is read with {@code getter}. */
    public <O> RecordCodecBuilder<O, A> forGetter(final Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
