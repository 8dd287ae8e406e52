// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos2D (only the members MC³ calls).
package com.seibel.distanthorizons.core.pos.blockPos;

public class DhBlockPos2D {
    public final int x;
    public final int z;

    public DhBlockPos2D(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public double dist(int otherX, int otherZ) {
        double dx = this.x - otherX;
        double dz = this.z - otherZ;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
