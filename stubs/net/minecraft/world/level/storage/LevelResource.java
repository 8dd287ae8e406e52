// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource (only the members MC³ calls).
package net.minecraft.world.level.storage;

/** A named place inside a world's save folder. */
public final class LevelResource {
    /** The save folder itself. */
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
