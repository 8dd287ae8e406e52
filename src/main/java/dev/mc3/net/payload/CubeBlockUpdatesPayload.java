/*
 * Batches block-state changes for one cube into a single payload of 1 to 4096 entries. The
 * canonical constructor checks the count and stores an immutable copy of the list. The buffer
 * constructor reads the cube position and the entries, then passes them through the same checks.
 * Each entry holds a twelve-bit cube-local index, written as an unsigned short, and a non-negative
 * state ID written as a VarInt. The writer emits the count before the entries so the reader can
 * size its list.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// Block changes inside one cube, each given as a packed cube-local index and a block-state
/// registry ID.
public record CubeBlockUpdatesPayload(
    CubePos cubePos,
    List<BlockUpdate> updates
) implements CustomPacketPayload {

    /**
     * Equals the number of distinct twelve-bit indices (0xFFF + 1); both the constructor and
     * readUpdates enforce it.
     */
    public static final int MAX_UPDATES = 4096;

    public static final Type<CubeBlockUpdatesPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mc3", "cube_block_updates_v1"));

    public static final StreamCodec<FriendlyByteBuf, CubeBlockUpdatesPayload> CODEC = StreamCodec.of(
        (buf, payload) -> payload.write(buf),
        CubeBlockUpdatesPayload::new
    );

    public CubeBlockUpdatesPayload(CubePos cubePos, List<BlockUpdate> updates) {
        Objects.requireNonNull(cubePos, "cubePos");
        Objects.requireNonNull(updates, "updates");
        // An empty list is rejected too, so a payload always carries at least one change.
        if (updates.isEmpty() || updates.size() > MAX_UPDATES) {
            throw new IllegalArgumentException("Cube block update count must be in 1..%d, got %d".formatted(MAX_UPDATES, updates.size()));
        }
        this.cubePos = cubePos;
        this.updates = List.copyOf(updates);
    }

    public CubeBlockUpdatesPayload(FriendlyByteBuf buf) {
        this(CubePos.read(buf), readUpdates(buf));
    }

    private void write(FriendlyByteBuf buf) {
        cubePos.write(buf);
        buf.writeVarInt(updates.size());
        for (BlockUpdate update : updates) {
            update.write(buf);
        }
    }

    private static List<BlockUpdate> readUpdates(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Checked before the list is allocated, so a count such as 100000 fails without reserving
        // capacity for it.
        if (count < 1 || count > MAX_UPDATES) {
            throw new IllegalArgumentException("Cube block update count must be in 1..%d, got %d".formatted(MAX_UPDATES, count));
        }
        List<BlockUpdate> updates = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            updates.add(BlockUpdate.read(buf));
        }
        return updates;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record BlockUpdate(
        short packedLocal,
        int stateId
    ) {

        public BlockUpdate {
            // Treats the short as unsigned, so -1 becomes 65535 and fails, while 0..4095 pass.
            int unsignedLocal = packedLocal & 0xFFFF;
            if (unsignedLocal > 0xFFF) {
                throw new IllegalArgumentException("Packed cube-local block index must fit twelve bits, got " + unsignedLocal);
            }
            // Applies both to entries built locally and to entries decoded by read, since read
            // goes through this constructor.
            if (stateId < 0) {
                throw new IllegalArgumentException("Block-state registry ID must not be negative: " + stateId);
            }
        }

        private static BlockUpdate read(FriendlyByteBuf buf) {
            return new BlockUpdate((short) buf.readUnsignedShort(), buf.readVarInt());
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeShort(packedLocal & 0xFFFF);
            buf.writeVarInt(stateId);
        }
    }
}
