package dev.mc3.server;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/** Mixed into SerializableChunkData: the cube-save barrier its encode must wait for. */
public interface StubSaveBarrierAccess {

    /** The barrier, or {@code null} when there is none. */
    @Nullable CompletableFuture<Void> mc3$stubSaveBarrier();

    /** Attaches the stub save planned when the column was copied. */
    void mc3$setStubSave(StubSave save);

    /**
     * A stub save planned for a column snapshot: its covered section Ys, the snapshot's sequence
     * number, the saves of its dirty content cubes with their barrier, and what re-marks the column
     * unsaved when the stub save is refused.
     */
    record StubSave(ServerLevel level, int[] coveredYs, long snapshot, List<CompletableFuture<Void>> cubeSaves,
                    CompletableFuture<Void> barrier, Runnable unsavedReminder) {}
}
