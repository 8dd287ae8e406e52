package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.ticks.TickPriority;

import org.jetbrains.annotations.Nullable;

/**
 * A cube as held by the cube store: its encoded section, block entities, scheduled block and
 * fluid ticks and optional 2048-byte sky and block light layers. The store keeps one file per
 * cube, written by {@link #write(Path)} and read back by {@link #read(Path)}.
 */
public record StoredCube(
        CubePos position,
        byte[] sectionPayload,
        List<StoredBlockEntity> blockEntities,
        List<StoredTick> blockTicks,
        List<StoredTick> fluidTicks,
        byte @Nullable [] skyLight,
        byte @Nullable [] blockLight) {

    /** The first VarInt of a cube file: its layout's version. */
    private static final int FORMAT = 1;
    /**
     * 4096 cells at 4 bits each.
     */
    private static final int LIGHT_BYTES = 2048;
    /**
     * readByteArray rejects a declared section length above 1 MiB instead of allocating it.
     */
    private static final int MAX_SECTION_BYTES = 1 << 20;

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
        // Index i = y<<8 | z<<4 | x. For example, 0x123 is x = 3, z = 2, y = 1. decodeSection
        // walks the cells in the same order.
        int[] stateIndices = new int[4096];
        for (int i = 0; i < stateIndices.length; i++) {
            BlockState state = section.getBlockState(i & 15, i >> 8, i >> 4 & 15);
            // Palette indices are given in first-seen order, so they are dense from 0. States are
            // compared by reference, one entry per state object.
            stateIndices[i] = states.computeIfAbsent(state, s -> states.size());
        }
        buf.writeVarInt(states.size());
        for (BlockState state : paletteOrder(states)) {
            buf.writeVarInt(Block.getId(state));
        }
        // A section holding one state writes no indices. decodeSection mirrors this by the palette
        // size.
        writeIndices(buf, states.size(), stateIndices);

        Map<Holder<Biome>, Integer> biomes = new IdentityHashMap<>();
        int[] biomeIndices = new int[64];
        for (int i = 0; i < biomeIndices.length; i++) {
            // Biomes are held in 4x4x4 quart cells: x = i & 3, z = i >> 2 & 3, y = i >> 4.
            Holder<Biome> biome = section.getNoiseBiome(i & 3, i >> 4, i >> 2 & 3);
            biomeIndices[i] = biomes.computeIfAbsent(biome, b -> biomes.size());
        }
        buf.writeVarInt(biomes.size());
        for (Holder<Biome> biome : paletteOrder(biomes)) {
            // A holder that is not a registry reference is written as false with no id, and
            // decodes to a null entry.
            buf.writeBoolean(biome instanceof Holder.Reference<Biome>);
            if (biome instanceof Holder.Reference<Biome> reference) {
                buf.writeIdentifier(reference.key().identifier());
            }
        }
        writeIndices(buf, biomes.size(), biomeIndices);
        return ByteBufUtil.getBytes(raw);
    }

    private static <T> List<T> paletteOrder(Map<T, Integer> palette) {
        // Every slot gets filled, because the palette's indices run densely from 0 to size - 1.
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

    /**
     * Writes the cube durably to {@code file}: into a temporary file beside it, forced to the
     * disk, then moved over {@code file}, so a reader sees the old or the new cube, never a part.
     */
    public void write(Path file) throws IOException {
        ByteBuf raw = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(raw);
        // The field order here must match read exactly: format, position, section, entities, block
        // ticks, fluid ticks, sky light, block light.
        buf.writeVarInt(FORMAT);
        position.write(buf);
        buf.writeByteArray(sectionPayload);
        buf.writeVarInt(blockEntities.size());
        for (StoredBlockEntity entity : blockEntities) {
            // Written as a signed short and read back unsigned, then cast. Positions 0..4095
            // round-trip unchanged.
            buf.writeShort(entity.localPosition());
            buf.writeIdentifier(entity.type());
            buf.writeNbt(entity.data());
        }
        writeTicks(buf, blockTicks);
        writeTicks(buf, fluidTicks);
        writeLight(buf, skyLight);
        writeLight(buf, blockLight);

        Files.createDirectories(file.getParent());
        // The temporary file sits beside the target so the move stays on one filesystem, which
        // ATOMIC_MOVE requires.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer bytes = ByteBuffer.wrap(ByteBufUtil.getBytes(raw));
            // A channel write may take only part of the buffer, so it is repeated until nothing
            // remains.
            while (bytes.hasRemaining()) {
                channel.write(bytes);
            }
            // Contents and metadata reach the disk before the move, so the renamed file cannot be
            // left holding a partly written cube.
            channel.force(true);
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The cube in {@code file}, or {@code null} when there is no such file. */
    public static @Nullable StoredCube read(Path file) throws IOException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (NoSuchFileException absent) {
            return null;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        int format = buf.readVarInt();
        // A file of another layout version is refused rather than misread.
        if (format != FORMAT) {
            throw new IOException("Cube file " + file + " has unknown format " + format);
        }
        CubePos position = CubePos.read(buf);
        byte[] section = buf.readByteArray(MAX_SECTION_BYTES);
        int entityCount = buf.readVarInt();
        List<StoredBlockEntity> entities = new ArrayList<>(entityCount);
        for (int i = 0; i < entityCount; i++) {
            // Java evaluates arguments left to right, which matches the written order: position,
            // type, data.
            entities.add(new StoredBlockEntity((short) buf.readUnsignedShort(), buf.readIdentifier(), buf.readNbt()));
        }
        // This relies on left-to-right evaluation: block ticks are read before fluid ticks, and
        // sky light before block light.
        return new StoredCube(position, section, entities, readTicks(buf), readTicks(buf),
                readLight(buf), readLight(buf));
    }

    private static void writeTicks(FriendlyByteBuf buf, List<StoredTick> ticks) {
        buf.writeVarInt(ticks.size());
        for (StoredTick tick : ticks) {
            buf.writeIdentifier(tick.type());
            buf.writeShort(tick.localPosition());
            buf.writeVarLong(tick.triggerGameTime());
            // Stored by ordinal, so reordering TickPriority's constants changes what stored ticks
            // mean. An ordinal out of range fails on read.
            buf.writeVarInt(tick.priority().ordinal());
            buf.writeVarLong(tick.subTickOrder());
        }
    }

    private static List<StoredTick> readTicks(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<StoredTick> ticks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ticks.add(new StoredTick(buf.readIdentifier(), (short) buf.readUnsignedShort(), buf.readVarLong(),
                    TickPriority.values()[buf.readVarInt()], buf.readVarLong()));
        }
        return ticks;
    }

    private static void writeLight(FriendlyByteBuf buf, byte @Nullable [] light) {
        // A presence flag, then the whole array. The reader always takes LIGHT_BYTES bytes, so an
        // array of any other length would shift every later field.
        buf.writeBoolean(light != null);
        if (light != null) {
            buf.writeBytes(light);
        }
    }

    private static byte @Nullable [] readLight(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) {
            return null;
        }
        byte[] light = new byte[LIGHT_BYTES];
        buf.readBytes(light);
        return light;
    }

    /**
     * Builds a section from {@link #encodeSection} bytes with fresh containers of {@code factory}.
     * Block states are looked up by registry id; {@code biomes} names each biome id's holder
     * ({@code null} for an id it does not know, as for a biome stored without one).
     */
    public static LevelChunkSection decodeSection(byte[] payload, PalettedContainerFactory factory,
                                                  Function<Identifier, @Nullable Holder<Biome>> biomes) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
        List<BlockState> states = new ArrayList<>();
        for (int i = buf.readVarInt(); i > 0; i--) {
            states.add(Block.stateById(buf.readVarInt()));
        }
        PalettedContainer<BlockState> blockStates = factory.createForBlockStates();
        for (int i = 0; i < 4096; i++) {
            // One palette entry: no indices are read, and all 4096 cells get that state.
            // encodeSection always writes at least one entry.
            blockStates.getAndSet(i & 15, i >> 8, i >> 4 & 15, states.get(states.size() > 1 ? buf.readVarInt() : 0));
        }
        List<@Nullable Holder<Biome>> palette = new ArrayList<>();
        for (int i = buf.readVarInt(); i > 0; i--) {
            // An absent id, or one that biomes does not know, becomes a null palette entry.
            palette.add(buf.readBoolean() ? biomes.apply(buf.readIdentifier()) : null);
        }
        PalettedContainer<Holder<Biome>> biomeCells = factory.createForBiomes();
        for (int i = 0; i < 64; i++) {
            // The cells are walked in the same x, z, y order as encodeSection wrote them.
            biomeCells.getAndSet(i & 3, i >> 4, i >> 2 & 3, palette.get(palette.size() > 1 ? buf.readVarInt() : 0));
        }
        return new LevelChunkSection(blockStates, biomeCells);
    }
}
