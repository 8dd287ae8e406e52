// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket (only the members MC³ calls).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client's ack of the teleport with this id. */
public record ServerboundAcceptTeleportationPacket(int getId) implements Packet<Object> {
}
