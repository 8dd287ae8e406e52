package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * A cube as held by the cube store: its encoded section, block entities and
 * optional 2048-byte sky and block light layers.
 */
public record StoredCube(
        CubePos position,
        byte[] sectionPayload,
        List<StoredBlockEntity> blockEntities,
        byte @Nullable [] skyLight,
        byte @Nullable [] blockLight) {

    /**
     * The section's storage and wire bytes, as in the cube payloads' section data. Block states
     * come first: a VarInt palette size, each palette entry as its block-state registry id
     * ({@link Block#getId}), then, unless the palette holds one state, 4096 VarInt palette indices
     * in y, z, x order. Biomes follow the same way with their 64 quart cells, each palette entry
     * a presence flag and the biome's registry id (absent for a biome with no registry key).
     */
    public static byte[] encodeSection(LevelChunkSection section) {
        ByteBuf raw = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(raw);
        Map<BlockState, Integer> states = new IdentityHashMap<>();
        int[] stateIndices = new int[4096];
        for (int i = 0; i < stateIndices.length; i++) {
            BlockState state = section.getBlockState(i & 15, i >> 8, i >> 4 & 15);
            stateIndices[i] = states.computeIfAbsent(state, s -> states.size());
        }
        buf.writeVarInt(states.size());
        for (BlockState state : paletteOrder(states)) {
            buf.writeVarInt(Block.getId(state));
        }
        writeIndices(buf, states.size(), stateIndices);

        Map<Holder<Biome>, Integer> biomes = new IdentityHashMap<>();
        int[] biomeIndices = new int[64];
        for (int i = 0; i < biomeIndices.length; i++) {
            Holder<Biome> biome = section.getNoiseBiome(i & 3, i >> 4, i >> 2 & 3);
            biomeIndices[i] = biomes.computeIfAbsent(biome, b -> biomes.size());
        }
        buf.writeVarInt(biomes.size());
        for (Holder<Biome> biome : paletteOrder(biomes)) {
            buf.writeBoolean(biome instanceof Holder.Reference<Biome>);
            if (biome instanceof Holder.Reference<Biome> reference) {
                buf.writeIdentifier(reference.key().identifier());
            }
        }
        writeIndices(buf, biomes.size(), biomeIndices);
        return ByteBufUtil.getBytes(raw);
    }

    private static <T> List<T> paletteOrder(Map<T, Integer> palette) {
        List<T> entries = new ArrayList<>(Collections.nCopies(palette.size(), null));
        palette.forEach((entry, index) -> entries.set(index, entry));
        return entries;
    }

    private static void writeIndices(FriendlyByteBuf buf, int paletteSize, int[] indices) {
        if (paletteSize > 1) {
            for (int index : indices) {
                buf.writeVarInt(index);
            }
        }
    }
}
