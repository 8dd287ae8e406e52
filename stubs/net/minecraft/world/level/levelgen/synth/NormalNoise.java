// Stand-in for Minecraft's net.minecraft.world.level.levelgen.synth.NormalNoise (only the members MC³ calls).
package net.minecraft.world.level.levelgen.synth;

/** Seeded smooth 3D value noise in [-1, 1). */
public final class NormalNoise {
    private final long seed;

    public NormalNoise(long seed) {
        this.seed = seed;
    }

    /**
     * This is a single octave of hashed value noise, while Minecraft sums two multi-octave Perlin
     * noises, so the values differ.
     */
    public double getValue(double x, double y, double z) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fy = smooth(y - y0);
        double fz = smooth(z - z0);
        double v00 = lerp(fx, lattice(x0, y0, z0), lattice(x0 + 1, y0, z0));
        double v10 = lerp(fx, lattice(x0, y0 + 1, z0), lattice(x0 + 1, y0 + 1, z0));
        double v01 = lerp(fx, lattice(x0, y0, z0 + 1), lattice(x0 + 1, y0, z0 + 1));
        double v11 = lerp(fx, lattice(x0, y0 + 1, z0 + 1), lattice(x0 + 1, y0 + 1, z0 + 1));
        return lerp(fz, lerp(fy, v00, v10), lerp(fy, v01, v11));
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** A hashed value in [-1, 1) at an integer lattice point. */
    private double lattice(int x, int y, int z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-52 - 1.0;
    }
}
