// Stand-in for Minecraft's net.minecraft.core.Registry (only the members MC³ calls).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.Nullable;

/** Maps ids to values and back. */
public interface Registry<T> extends HolderLookup<T> {
    ResourceKey<? extends Registry<T>> key();

    @Nullable Identifier getKey(T value);

    @Nullable T getValue(Identifier id);

    boolean containsKey(Identifier id);

    /** The registered holder of the value, or a direct holder when it is not registered. */
    Holder<T> wrapAsHolder(T value);

    /** Codes an entry as its id. */
    default Codec<T> byNameCodec() {
        return Identifier.CODEC.validate(id -> containsKey(id) ? DataResult.success(id)
                : DataResult.error(() -> "Unknown id " + id + " in " + key())).xmap(this::getValue, this::getKey);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
}
