// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (only the members MC³ calls).
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A biome; MC³ handles biomes only through holders. */
public final class Biome {
    /** Stands in for the data-driven biome registry: an id names its biome the first time it is read. */
    private static final MappedRegistry<Biome> NAMED = new MappedRegistry<>(Registries.BIOME);

    /** Codes a biome holder as its id. */
    public static final Codec<Holder<Biome>> CODEC = Identifier.CODEC.xmap(Biome::named, holder -> NAMED.getKey(holder.value()));

    /** The biome registry, which every registry access holds. */
    public static Registry<Biome> registry() {
        return NAMED;
    }

    private static Holder<Biome> named(Identifier id) {
        synchronized (NAMED) {
            Biome biome = NAMED.getValue(id);
            if (biome == null) {
                // Unknown ids get a new biome; vanilla's codec errors on unregistered ids.
                biome = new Biome();
                NAMED.register(ResourceKey.create(Registries.BIOME, id), biome);
            }
            return NAMED.wrapAsHolder(biome);
        }
    }
}
