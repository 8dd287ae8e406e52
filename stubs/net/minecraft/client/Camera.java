// Stand-in for Minecraft's net.minecraft.client.Camera (only the members MC³ calls).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The render camera. */
public class Camera {
    public Vec3 position = new Vec3(0.0, 0.0, 0.0);

    public Vec3 position() {
        return position;
    }
}
