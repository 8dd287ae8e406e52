// Stand-in for Minecraft's net.minecraft.core.HolderSet (only the members MC³ calls).
package net.minecraft.core;

import java.util.List;

/** A set of holders. */
public interface HolderSet<T> {
    boolean contains(Holder<T> holder);

    static <T> HolderSet<T> direct(List<? extends Holder<T>> contents) {
        return new Direct<>(List.copyOf(contents));
    }

    /** A set given by its members. */
    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
        @Override
        public boolean contains(Holder<T> holder) {
            return contents.contains(holder);
        }
    }
}
