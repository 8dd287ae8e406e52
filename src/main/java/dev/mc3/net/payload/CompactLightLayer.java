package dev.mc3.net.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.DataLayer;

import org.jetbrains.annotations.Nullable;

/// A cube's light layer in compact form: absent, one uniform level, or 2048 packed nibble bytes.
public final class CompactLightLayer {

    /// How the layer is held.
    public enum Kind {
        ABSENT,
        UNIFORM,
        PACKED
    }

    private CompactLightLayer() {}

    /// The layer of a cube with no light of this kind.
    public static CompactLightLayer absent() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /// A copy of the data layer; null gives an absent layer, uniform data a uniform one.
    public static CompactLightLayer from(@Nullable DataLayer data) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /// A packed layer of 2048 nibble bytes.
    public static CompactLightLayer packed(byte[] data) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    public Kind kind() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /// The light level 0..15 of a uniform layer.
    public int uniformValue() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /// A fresh 2048-byte array, or null for an absent layer.
    public byte @Nullable [] toLegacyBytes() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    public static CompactLightLayer read(FriendlyByteBuf buffer) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    public void write(FriendlyByteBuf buffer) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
