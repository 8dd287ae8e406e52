package dev.mc3.server;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

/** Mixed into SerializableChunkData: the cube-save barrier its encode must wait for. */
public interface StubSaveBarrierAccess {

    /** The barrier, or {@code null} when there is none. */
    @Nullable CompletableFuture<Void> mc3$stubSaveBarrier();
}
