// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundMovePlayerPacket (only the members MC³ calls).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A client's move to a position (Minecraft's {@code Pos} form; this stand-in always carries one). */
public class ServerboundMovePlayerPacket implements Packet<Object> {
    private final double x;
    private final double y;
    private final double z;

    public ServerboundMovePlayerPacket(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The x moved to, or {@code current} for a packet without a position. */
    public double getX(double current) {
        // current is ignored because this stub always carries a position. Minecraft returns it for
        // packets without one.
        return x;
    }

    public double getY(double current) {
        return y;
    }

    public double getZ(double current) {
        return z;
    }
}
