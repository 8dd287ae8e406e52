// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldgenRandom (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

/** A random source for world generation that draws from a wrapped source and derives seeds per position. */
public class WorldgenRandom extends LegacyRandomSource {
    private final LegacyRandomSource randomSource;

    public WorldgenRandom(LegacyRandomSource randomSource) {
        super(0L);
        this.randomSource = randomSource;
    }

    @Override
    public void setSeed(long seed) {
        // The super constructor seeds before the wrapped source is assigned.
        if (randomSource != null) {
            randomSource.setSeed(seed);
        }
    }

    @Override
    public int next(int bits) {
        return randomSource.next(bits);
    }

    /** Seeds from the level seed and a chunk position, as structure placement does. */
    public void setLargeFeatureSeed(long levelSeed, int chunkX, int chunkZ) {
        setSeed(levelSeed);
        long a = nextLong();
        long b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ levelSeed);
    }
}
