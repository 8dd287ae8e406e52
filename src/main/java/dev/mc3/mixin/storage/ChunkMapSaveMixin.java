/*
 * Wraps the step of a column save that hands encoding of the copied chunk data to an executor. The
 * encode supplier and executor go to StubCoveredColumns together with the stub-save barrier the
 * copied data carries, so encoding can wait on the saves of the column's content cubes.
 */
package dev.mc3.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.mc3.server.StubCoveredColumns;
import dev.mc3.server.StubSaveBarrierAccess;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A column save encodes its snapshot only once the saves of the snapshot's content cubes are durable. */
@Mixin(ChunkMap.class)
public abstract class ChunkMapSaveMixin {
    @WrapOperation(method = "save", at = @At(value = "INVOKE",
            target = "Ljava/util/concurrent/CompletableFuture;supplyAsync(Ljava/util/function/Supplier;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<CompoundTag> mc3$encodeAfterCubeSaves(Supplier<CompoundTag> encode, Executor executor,
                                                                    Operation<CompletableFuture<CompoundTag>> original,
                                                                    @Local SerializableChunkData data) {
        // The original supplyAsync is never called here. The barrier is null for a copy that
        // carries no stub save.
        return StubCoveredColumns.encodeAfterSaveBarrier(
                ((StubSaveBarrierAccess) data).mc3$stubSaveBarrier(), encode, executor);
    }
}
