package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/** The cube store of one cubic level: resident cubes, their persisted copies and the far LOD pipeline. */
public final class LevelCubeRepository {

    /** The level's repository, or {@code null} for a non-cubic level. */
    public static @Nullable LevelCubeRepository getIfPresentOrNull(ServerLevel level) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** The live, in-memory cube at {@code pos}, if loaded. */
    public Optional<ResidentCube> getIfLoaded(CubePos pos) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether the cube store holds a copy of {@code pos}. */
    public boolean isPersistedOnDisk(CubePos pos) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether {@code pos} can be regenerated deterministically without a stored copy. */
    public boolean isRegenerableWithoutStoreCopy(CubePos pos) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether the store holds no cube of this column; {@code false} unless certain. */
    public boolean columnHoldsNoStoredCubes(int cubeX, int cubeZ) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Saves a resident cube; completes once the write is durable. Refuses foreign residents. */
    public CompletableFuture<Void> save(ResidentCube resident) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** The server-side readiness stage of {@code pos}, for logs. */
    public String debugGateStage(CubePos pos) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether {@code pos} is resident and held by a reference or ticket. */
    public boolean isReferencedResident(CubePos pos) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** The level's far LOD generation, or {@code null} when unavailable. */
    @Nullable FarLodGeneration farLodGeneration() {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
