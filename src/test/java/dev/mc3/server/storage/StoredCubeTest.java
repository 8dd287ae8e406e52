package dev.mc3.server.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

/** The section bytes that storage, the cube payloads and Voxy ingest carry. */
class StoredCubeTest {
    private static final int AIR = Block.getId(Blocks.AIR.defaultBlockState());

    @Test
    void aUniformSectionIsItsPalettesAlone() {
        LevelChunkSection air = new LevelChunkSection(new PalettedContainerFactory(Blocks.AIR.defaultBlockState(), null));
        assertArrayEquals(new byte[] {1, (byte) AIR, 1, 0}, StoredCube.encodeSection(air));
    }

    @Test
    void aMixedSectionListsPaletteIndicesInYZXOrder() {
        Identifier plains = Identifier.fromNamespaceAndPath("minecraft", "plains");
        Holder<Biome> biome = new MappedRegistry<Biome>(Registries.BIOME).register(ResourceKey.create(Registries.BIOME, plains), new Biome());
        BlockState stone = new Block(false, 15).defaultBlockState();
        LevelChunkSection section = new LevelChunkSection(new PalettedContainerFactory(Blocks.AIR.defaultBlockState(), biome));
        section.setBlockState(1, 2, 3, stone);

        ByteBuf raw = Unpooled.wrappedBuffer(StoredCube.encodeSection(section));
        FriendlyByteBuf buf = new FriendlyByteBuf(raw);
        assertEquals(2, buf.readVarInt());
        assertEquals(AIR, buf.readVarInt());
        assertEquals(Block.getId(stone), buf.readVarInt());
        int[] indices = new int[4096];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = buf.readVarInt();
        }
        assertEquals(1, indices[2 << 8 | 3 << 4 | 1]);
        assertEquals(1, Arrays.stream(indices).sum());
        assertEquals(1, buf.readVarInt());
        assertTrue(buf.readBoolean());
        assertEquals(plains, buf.readIdentifier());
        assertEquals(0, raw.readableBytes(), "one biome: no biome indices");
    }
}
