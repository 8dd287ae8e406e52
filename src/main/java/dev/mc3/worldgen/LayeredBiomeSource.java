/*
 * Picks biomes from a vertical stack of layers, each with its own biome source. A query maps its Y
 * to the layer that contains it, or to the nearest layer when it falls in a gap or outside the
 * stack. It then samples that layer at the layer's own generator Y. Per-layer climate samplers can
 * be installed later with setLayerSamplers. Until then, the sampler passed in by the caller is
 * used. The set of possible biomes is the union over all layers, and the closest-biome search only
 * tests Ys that fall inside some layer.
 */
package dev.mc3.worldgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

import org.jspecify.annotations.Nullable;

public class LayeredBiomeSource extends BiomeSource {
	public static final MapCodec<LayeredBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Layer.STACK_CODEC.fieldOf("layers").forGetter(LayeredBiomeSource::layers)
	).apply(i, LayeredBiomeSource::new));

	private final List<Layer> layers;

	/**
	 * Per-layer climate samplers (1:1 with {@link #layers}). When non-null, {@link #getNoiseBiome}
	 * samples each layer with its own sampler at that layer's generator-Y instead of the sampler it
	 * is given. Null until {@link #setLayerSamplers} runs.
	 */
	private volatile @Nullable List<Climate.Sampler> layerSamplers;

	public LayeredBiomeSource(final List<Layer> layers) {
		// The copy fixes the layer order, so the indices that layerSamplers must match one for one
		// cannot shift afterwards.
		this.layers = List.copyOf(layers);
	}

	public List<Layer> layers() {
		return this.layers;
	}

	/** Per-layer sampler covering world {@code y}, or null before installation. */
	public Climate.@Nullable Sampler layerSamplerAtWorldY(final int y) {
		final List<Climate.Sampler> samplers = this.layerSamplers;
		if (samplers == null) {
			return null;
		}
		return samplers.get(layerIndexForY(y));
	}

	public void setLayerSamplers(final List<Climate.Sampler> samplers) {
		// Equal sizes keep samplers.get(index) in range for every index that layerIndexForY can
		// return.
		if (samplers.size() != this.layers.size()) {
			throw new IllegalArgumentException(
					"Sampler count " + samplers.size() + " does not match layer count " + this.layers.size());
		}
		// The list is published in a single volatile write, so readers see either null or the
		// complete list, never a partial one.
		this.layerSamplers = List.copyOf(samplers);
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		return this.layers.stream().flatMap(layer -> layer.biomeSource().possibleBiomes().stream());
	}

	@Override
	public Holder<Biome> getNoiseBiome(final int x, final int y, final int z, final Climate.Sampler sampler) {
		// The y argument is in quart units; it becomes a block Y only to choose the layer, and the
		// layer then maps the quart Y itself.
		final int index = layerIndexForY(QuartPos.toBlock(y));
		final Layer layer = this.layers.get(index);
		// Reading the volatile field once keeps the null check and the get on the same list.
		final List<Climate.Sampler> samplers = this.layerSamplers;
		final Climate.Sampler layerSampler = samplers != null ? samplers.get(index) : sampler;
		return LayerBiomeSource.sample(layer, x, layer.generatorQuartY(y), z, layerSampler);
	}

	@Override
	public @Nullable Pair<BlockPos, Holder<Biome>> findClosestBiome3d(
			final BlockPos origin,
			final int searchRadius,
			final int skipStep,
			final int skipVerticalStep,
			final Predicate<Holder<Biome>> predicate,
			final Climate.Sampler sampler,
			final LevelReader level) {
		final Set<Holder<Biome>> allowed = this.possibleBiomes().stream()
				.filter(predicate)
				.collect(Collectors.toUnmodifiableSet());
		// When no possible biome passes the predicate, the search stops before sampling anything.
		if (allowed.isEmpty()) {
			return null;
		}
		// For example, a radius of 64 with a step of 8 gives 8 spiral rings.
		final int radiusInSteps = Math.floorDiv(searchRadius, skipStep);
		// The Ys run outward from the origin height, alternating above and below it within the
		// level's bounds.
		final int[] ys = Mth.outFromOrigin(
				origin.getY(),
				level.getMinY() + 1,
				level.getMaxY() + 1,
				skipVerticalStep).toArray();
		for (final BlockPos.MutableBlockPos offset : BlockPos.spiralAround(BlockPos.ZERO, radiusInSteps, Direction.EAST, Direction.SOUTH)) {
			final int blockX = origin.getX() + offset.getX() * skipStep;
			final int blockZ = origin.getZ() + offset.getZ() * skipStep;
			final int quartX = QuartPos.fromBlock(blockX);
			final int quartZ = QuartPos.fromBlock(blockZ);
			for (final int blockY : ys) {
				// This skip is needed because getNoiseBiome would fall back to the nearest layer
				// and report a hit at a Y that lies in no layer.
				if (!insideAnyLayer(blockY)) {
					continue;
				}
				final Holder<Biome> biome = this.getNoiseBiome(
						quartX, QuartPos.fromBlock(blockY), quartZ, sampler);
				if (allowed.contains(biome)) {
					return Pair.of(new BlockPos(blockX, blockY, blockZ), biome);
				}
			}
		}
		return null;
	}

	private boolean insideAnyLayer(final int blockY) {
		for (Layer layer : this.layers) {
			if (layer.contains(blockY)) {
				return true;
			}
		}
		return false;
	}

	int layerIndexForY(final int blockY) {
		int nearest = 0;
		int nearestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < this.layers.size(); i++) {
			final Layer layer = this.layers.get(i);
			if (layer.contains(blockY)) {
				return i;
			}
			// For a layer spanning 0 to 63, block Y 70 gives a distance of 7 and block Y -5 gives
			// 5; because the test below is strict, a tie keeps the earlier layer.
			final int distance = blockY < layer.minY() ? layer.minY() - blockY : blockY - layer.maxY();
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = i;
			}
		}
		return nearest;
	}
}
