// Stand-in for Minecraft's net.minecraft.client.Options (only the members MC³ calls).
package net.minecraft.client;

/** Client options. */
public class Options {
    /** Render distance in chunks. */
    public int renderDistance = 12;

    /**
     * Ignores a render distance sent by the server, unlike Minecraft.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}
