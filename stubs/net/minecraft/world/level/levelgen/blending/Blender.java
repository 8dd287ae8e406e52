// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender (only the members MC³ calls).
package net.minecraft.world.level.levelgen.blending;

/** Blends new terrain into old chunks; the empty blender blends nothing. */
public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}
