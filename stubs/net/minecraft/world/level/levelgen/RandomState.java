// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.jspecify.annotations.Nullable;

/**
 * The seeded noise state of one level's generator: its noise router (from noise settings), its climate
 * sampler and its surface system. Compared by identity.
 */
public final class RandomState {
    private final long seed;
    private final @Nullable NoiseRouter router;
    private final Climate.Sampler sampler;
    private final SurfaceSystem surfaceSystem = new SurfaceSystem();

    /** The state of a generator without noise settings: it has no router. */
    public RandomState(long seed) {
        this(seed, null);
    }

    private RandomState(long seed, @Nullable NoiseGeneratorSettings settings) {
        this.seed = seed;
        // The router comes from this fixed terrain, not from a router in the settings as in
        // Minecraft.
        this.router = settings == null ? null : new NoiseRouter(DensityFunctions.interpolated(terrain(settings.noiseSettings(), seed)));
        this.sampler = new Climate.Sampler(climate(seed, 1), climate(seed, 2), climate(seed, 3), climate(seed, 4),
                climate(seed, 5), climate(seed, 6));
    }

    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        return new RandomState(seed, settings);
    }

    /**
     * The simple density of the stand-in: a falling gradient around a third of the noise range, raised and
     * lowered by wide 2D noise, with some 3D noise for overhangs.
     */
    private static DensityFunction terrain(NoiseSettings noise, long seed) {
        int base = noise.minY() + noise.height() / 3;
        return DensityFunctions.add(DensityFunctions.yClampedGradient(base - 96, base + 96, 2.0, -2.0),
                DensityFunctions.add(
                        DensityFunctions.mul(DensityFunctions.constant(1.2), DensityFunctions.noise(new NormalNoise(seed), 1.0 / 256, 0.0)),
                        DensityFunctions.mul(DensityFunctions.constant(0.35),
                                DensityFunctions.noise(new NormalNoise(seed + 7), 1.0 / 48, 1.0 / 32))));
    }

    private static DensityFunction climate(long seed, int parameter) {
        return DensityFunctions.noise(new NormalNoise(seed * 31 + parameter), 1.0 / 1024, 0.0);
    }

    public NoiseRouter router() {
        if (router == null) {
            throw new IllegalStateException("This random state has no noise settings");
        }
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public SurfaceSystem surfaceSystem() {
        return surfaceSystem;
    }

    public long seed() {
        return seed;
    }
}
