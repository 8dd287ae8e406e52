/*
 * Builds a shared structure-test world once, when the class is first used: a registry of three
 * test structures, each limited to one biome, plus the overworld stem decoded from the bundled
 * cubic preset and its layered chunk generator. Static fields initialise top to bottom, so
 * STRUCTURES must come before REGISTRIES and before the tower fields that register into it, and
 * preset() runs only after all three towers exist. Tests build sets with entry and everyChunk,
 * then hand them to provider, which wires GENERATOR, REGISTRIES and a fixed seed of 7 into a
 * CubicStructureStartProvider.
 */
package dev.mc3.worldgen.structure;

import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.Mc3Worldgen;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** The shipped preset's generator with 24x40x24 towers at Y 64 by biome, for the structure tests. */
public final class StructureWorld {
    public static final MappedRegistry<Structure> STRUCTURES = new MappedRegistry<>(Registries.STRUCTURE);
    /**
     * Holds only STRUCTURES, so the structures registered below are the only registry content a
     * provider built here can reach through it.
     */
    public static final RegistryAccess REGISTRIES = new RegistryAccess.ImmutableRegistryAccess(List.of(STRUCTURES));
    /**
     * Each tower registers while its field initialises, so the three registrations happen in this
     * order, all before OVERWORLD is decoded.
     */
    public static final Holder<Structure> PLAINS = tower("plains");
    public static final Holder<Structure> MEADOW = tower("meadow");
    public static final Holder<Structure> DESERT = tower("desert");
    public static final LevelStem OVERWORLD = preset();
    /**
     * The cast throws ClassCastException, failing class initialisation, if the preset's overworld
     * uses some other generator type.
     */
    public static final LayeredChunkGenerator GENERATOR = (LayeredChunkGenerator) OVERWORLD.generator();
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.parse("dimension")), Identifier.parse("overworld"));

    private StructureWorld() {
    }

    private static LevelStem preset() {
        // init() is called before decoding, so its setup is in place before the preset's codecs
        // run.
        Mc3Worldgen.init();
        // A missing resource makes getResourceAsStream return null and the reader constructor
        // throw NullPointerException. A decode error throws from getOrThrow, and a preset with no
        // overworld throws from orElseThrow. Each of these reaches the test as
        // ExceptionInInitializerError on first use of the class.
        return WorldPreset.CODEC.parse(JsonParser.parseReader(new InputStreamReader(StructureWorld.class.getClassLoader()
                .getResourceAsStream("data/mc3/worldgen/world_preset/cubic.json"), StandardCharsets.UTF_8)))
                .getOrThrow().overworld().orElseThrow();
    }

    private static Holder<Structure> tower(String biome) {
        // For example, tower("plains") registers key test:plains, whose biome set holds just the
        // biome decoded from the string plains; the numbers 64, 24, 40, 24 match the class note's
        // Y 64 and 24x40x24 size.
        return STRUCTURES.register(ResourceKey.create(Registries.STRUCTURE, Identifier.parse("test:" + biome)), new Structure(
                HolderSet.direct(List.of(Biome.CODEC.parse(new JsonPrimitive(biome)).getOrThrow())), 64, 24, 40, 24));
    }

    public static StructureSet.StructureSelectionEntry entry(Holder<Structure> structure, int weight) {
        return new StructureSet.StructureSelectionEntry(structure, weight);
    }

    /** A set of the entries, started in every chunk. */
    public static Holder<StructureSet> everyChunk(StructureSet.StructureSelectionEntry... entries) {
        return Holder.direct(new StructureSet(List.of(entries), new RandomSpreadStructurePlacement(1, 0, 0)));
    }

    /**
     * Needed because the varargs element type Holder<StructureSet> is generic; the annotation is
     * allowed here because the method is static.
     */
    @SafeVarargs
    public static CubicStructureStartProvider provider(int maxColumns, Holder<StructureSet>... sets) {
        // Both the RandomState and the structure state get seed 7, so every provider made here
        // shares one seed.
        return new CubicStructureStartProvider(GENERATOR, REGISTRIES, new ChunkGeneratorStructureState(
                new RandomState(7L), 7L, List.of(sets)), new StructureTemplateManager(), DIMENSION, maxColumns);
    }

    /** A provider whose one set starts the structure in every chunk. */
    public static CubicStructureStartProvider provider(Holder<Structure> structure) {
        // The lone entry has weight 1, so this structure is the set's only candidate; 4096 is
        // passed on as maxColumns.
        return provider(4096, everyChunk(entry(structure, 1)));
    }
}
