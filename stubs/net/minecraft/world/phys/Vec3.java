// Stand-in for Minecraft's net.minecraft.world.phys.Vec3 (only the members MC³ calls).
package net.minecraft.world.phys;

/** A vector of three doubles. */
public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
