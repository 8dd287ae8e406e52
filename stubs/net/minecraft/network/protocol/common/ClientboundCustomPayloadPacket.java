// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket (only the members MC³ calls).
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A custom payload sent from the server to the client. */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
}
