package dev.mc3.net.payload;

import io.netty.handler.codec.DecoderException;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.DataLayer;

import org.jetbrains.annotations.Nullable;

/// A cube's light layer in compact form: absent, one uniform level, or 2048 packed nibble bytes.
///
/// On the wire: one kind byte, then the level of a uniform layer or the 2048 bytes of a packed one.
public final class CompactLightLayer {

    /// How the layer is held.
    public enum Kind {
        ABSENT,
        UNIFORM,
        PACKED
    }

    private static final int BYTES = 2048;
    private static final CompactLightLayer ABSENT = new CompactLightLayer(Kind.ABSENT, 0, null);
    /**
     * There is one shared instance per level 0..15, so a uniform layer allocates nothing, and read
     * and from return it by index.
     */
    private static final CompactLightLayer[] UNIFORM = new CompactLightLayer[16];

    static {
        for (int level = 0; level < 16; level++) {
            UNIFORM[level] = new CompactLightLayer(Kind.UNIFORM, level, null);
        }
    }

    private final Kind kind;
    private final int uniformValue;
    private final byte @Nullable [] data;

    private CompactLightLayer(Kind kind, int uniformValue, byte @Nullable [] data) {
        this.kind = kind;
        this.uniformValue = uniformValue;
        this.data = data;
    }

    /// The layer of a cube with no light of this kind.
    public static CompactLightLayer absent() {
        return ABSENT;
    }

    /// A copy of the data layer; null gives an absent layer, uniform data a uniform one.
    public static CompactLightLayer from(@Nullable DataLayer data) {
        if (data == null) {
            return ABSENT;
        }
        if (data.isEmpty()) {
            // An unallocated layer reads its default level everywhere.
            return UNIFORM[data.get(0, 0, 0)];
        }
        byte[] bytes = data.getData();
        byte first = bytes[0];
        // A layer is uniform only when both nibbles of the first byte match and every byte equals
        // that byte. For example, level 7 everywhere is 2048 bytes of 0x77.
        boolean uniform = (first >> 4 & 15) == (first & 15);
        for (int i = 1; uniform && i < BYTES; i++) {
            uniform = bytes[i] == first;
        }
        // Packed data is cloned, so later edits to the DataLayer do not change a layer already
        // built.
        return uniform ? UNIFORM[first & 15] : new CompactLightLayer(Kind.PACKED, 0, bytes.clone());
    }

    /// A packed layer of 2048 nibble bytes; the array is kept, not copied.
    public static CompactLightLayer packed(byte[] data) {
        if (data.length != BYTES) {
            throw new IllegalArgumentException("A packed light layer must contain exactly 2048 bytes, got " + data.length);
        }
        // The caller must not modify the array afterwards, because this layer shares it.
        return new CompactLightLayer(Kind.PACKED, 0, data);
    }

    public Kind kind() {
        return kind;
    }

    /// The light level 0..15 of a uniform layer.
    public int uniformValue() {
        if (kind != Kind.UNIFORM) {
            throw new IllegalStateException("A " + kind + " light layer has no uniform value");
        }
        return uniformValue;
    }

    /// A fresh 2048-byte array, or null for an absent layer.
    public byte @Nullable [] toLegacyBytes() {
        return switch (kind) {
            case ABSENT -> null;
            case UNIFORM -> {
                byte[] bytes = new byte[BYTES];
                // Multiplying by 0x11 puts the level into both nibbles: level 15 gives 0xFF and
                // level 3 gives 0x33.
                Arrays.fill(bytes, (byte) (uniformValue * 0x11));
                yield bytes;
            }
            case PACKED -> data.clone();
        };
    }

    public static CompactLightLayer read(FriendlyByteBuf buffer) {
        // The kind byte is the enum ordinal (0 absent, 1 uniform, 2 packed), so reordering Kind
        // changes the wire format. readByte is signed, so a byte above 127 reads as negative and
        // fails as an unknown kind.
        int kind = buffer.readByte();
        if (kind == Kind.ABSENT.ordinal()) {
            return ABSENT;
        }
        if (kind == Kind.UNIFORM.ordinal()) {
            // The range check runs before indexing UNIFORM, so a negative or oversized level fails
            // decoding instead of throwing an index error.
            int level = buffer.readByte();
            if (level < 0 || level > 15) {
                throw new DecoderException("Uniform light level out of range: " + level);
            }
            return UNIFORM[level];
        }
        if (kind != Kind.PACKED.ordinal()) {
            throw new DecoderException("Unknown light layer kind: " + kind);
        }
        byte[] bytes = new byte[BYTES];
        // A packed body has no length prefix; it is always exactly 2048 bytes.
        buffer.readBytes(bytes);
        return new CompactLightLayer(Kind.PACKED, 0, bytes);
    }

    public void write(FriendlyByteBuf buffer) {
        // This must mirror read: first the kind byte, then one level byte for a uniform layer or
        // 2048 bytes for a packed one.
        buffer.writeByte(kind.ordinal());
        if (kind == Kind.UNIFORM) {
            buffer.writeByte(uniformValue);
        } else if (kind == Kind.PACKED) {
            buffer.writeBytes(data);
        }
    }
}
