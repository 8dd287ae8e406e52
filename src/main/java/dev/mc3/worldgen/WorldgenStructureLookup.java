package dev.mc3.worldgen;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

/**
 * Per-thread structure lookup for layered generation: while a scope is pushed, lookups first
 * consider the currently active start before falling back to the {@link StructureManager}.
 */
public final class WorldgenStructureLookup {
    /**
     * Each thread sees only the frame it pushed, so concurrent generation threads do not share an
     * active start.
     */
    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

    private record Frame(StructureManager manager, Supplier<@Nullable StructureStart> active) {}

    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        // Closing restores the frame that was current when this scope was pushed, or clears the
        // thread's frame when there was none.
        @Override
        void close();
    }

    private WorldgenStructureLookup() {}

    public static Scope push(StructureManager manager, Supplier<@Nullable StructureStart> active) {
        Frame previous = CURRENT.get();
        // The active start is held as a supplier and read on every lookup, so it may change while
        // the scope is open.
        CURRENT.set(new Frame(Objects.requireNonNull(manager, "manager"),
                Objects.requireNonNull(active, "active")));
        // Scopes nest: each close restores the frame it replaced, so they must close in reverse
        // order of pushing.
        return () -> {
            if (previous == null) {
                // remove rather than set(null) keeps no entry on pooled threads.
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        };
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    /**
     * Returns null outside any scope. Inside one, returns the active start when it has a piece at
     * {@code pos} and matches {@code predicate}, otherwise the {@link StructureManager}'s answer.
     */
    public static @Nullable StructureStart structureWithPieceAt(BlockPos pos,
            Predicate<Holder<Structure>> predicate) {
        Frame frame = CURRENT.get();
        if (frame == null) {
            return null;
        }
        return lookup(frame.manager(), frame.active().get(), pos, predicate);
    }

    static StructureStart lookup(StructureManager manager, @Nullable StructureStart active, BlockPos pos,
            Predicate<Holder<Structure>> predicate) {
        // The active start wins only when it is valid, has a piece at pos, and passes the
        // predicate; otherwise the manager decides, even when an active start exists.
        if (active != null && active.isValid() && manager.structureHasPieceAt(pos, active)) {
            Registry<Structure> structures = manager.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            // The predicate tests holders, so the bare structure is wrapped through the registry.
            Holder<Structure> holder = structures.wrapAsHolder(active.getStructure());
            if (predicate.test(holder)) {
                return active;
            }
        }
        return manager.getStructureWithPieceAt(pos, predicate);
    }
}
