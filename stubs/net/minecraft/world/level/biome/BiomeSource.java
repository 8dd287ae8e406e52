// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource (only the members MC³ calls).
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelReader;

import org.jspecify.annotations.Nullable;

/** Gives the biome at each quart position of a level. */
public abstract class BiomeSource implements BiomeResolver {
    /** Codes any biome source as its registered {@code type} plus that type's fields. */
    public static final Codec<BiomeSource> CODEC = Codec.lazyInitialized(() ->
            BuiltInRegistries.BIOME_SOURCE.byNameCodec().dispatch("type", BiomeSource::codec, Function.identity()));

    private volatile @Nullable Set<Holder<Biome>> possibleBiomes;

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    /** Every biome this source can return, collected once. */
    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> biomes = possibleBiomes;
        if (biomes == null) {
            biomes = collectPossibleBiomes().distinct().collect(Collectors.toUnmodifiableSet());
            possibleBiomes = biomes;
        }
        return biomes;
    }

    @Override
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);

    /** The first allowed biome found spiralling out from {@code origin}, or null. */
    public @Nullable Pair<BlockPos, Holder<Biome>> findClosestBiome3d(BlockPos origin, int searchRadius, int skipStep,
            int skipVerticalStep, Predicate<Holder<Biome>> predicate, Climate.Sampler sampler, LevelReader level) {
        Set<Holder<Biome>> allowed = possibleBiomes().stream().filter(predicate).collect(Collectors.toUnmodifiableSet());
        if (allowed.isEmpty()) {
            return null;
        }
        int radiusInSteps = Math.floorDiv(searchRadius, skipStep);
        int[] ys = Mth.outFromOrigin(origin.getY(), level.getMinY() + 1, level.getMaxY() + 1, skipVerticalStep).toArray();
        for (BlockPos.MutableBlockPos offset : BlockPos.spiralAround(BlockPos.ZERO, radiusInSteps, Direction.EAST, Direction.SOUTH)) {
            int blockX = origin.getX() + offset.getX() * skipStep;
            int blockZ = origin.getZ() + offset.getZ() * skipStep;
            for (int blockY : ys) {
                Holder<Biome> biome = getNoiseBiome(QuartPos.fromBlock(blockX), QuartPos.fromBlock(blockY),
                        QuartPos.fromBlock(blockZ), sampler);
                if (allowed.contains(biome)) {
                    return Pair.of(new BlockPos(blockX, blockY, blockZ), biome);
                }
            }
        }
        return null;
    }
}
