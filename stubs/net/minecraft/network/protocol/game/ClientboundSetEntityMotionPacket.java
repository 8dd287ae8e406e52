// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket (only the members MC³ calls).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/** Sets the motion of the entity with the given network id. */
public record ClientboundSetEntityMotionPacket(int id, Vec3 movement) implements Packet<Object> {
}
