// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket (only the members MC³ calls).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The server moves the client's player; the client acks the teleport's id. */
public record ClientboundPlayerPositionPacket(int id, double x, double y, double z) implements Packet<Object> {
}
