package dev.mc3.server;

import org.jetbrains.annotations.Nullable;

/** A cube loaded in memory by a {@link LevelCubeRepository}. */
public final class ResidentCube {

    /** Whether the cube changed since it was last saved. */
    public boolean isDirty() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether the cube's changes must be saved durably. */
    public boolean requiresDurability() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** The cube's 2048-byte nibble block light, or {@code null} when it has none. */
    public byte @Nullable [] blockLightSnapshot() {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
