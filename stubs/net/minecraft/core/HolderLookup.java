// Stand-in for Minecraft's net.minecraft.core.HolderLookup (only the members MC³ calls).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** Lookup of the holders of one registry. */
public interface HolderLookup<T> {
    /** Gives the lookup of each registry by its key. */
    interface Provider {
        <T> HolderLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);
    }
}
