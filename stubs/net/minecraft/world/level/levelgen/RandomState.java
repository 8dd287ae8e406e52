// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

/** The seeded noise state of one level's generator; MC³ uses it only as an identity. */
public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}
