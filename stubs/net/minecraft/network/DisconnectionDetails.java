// Stand-in for Minecraft's net.minecraft.network.DisconnectionDetails (only the members MC³ calls).
package net.minecraft.network;

/** Why a connection ended; the reason is plain text here (Minecraft's is a chat component). */
public record DisconnectionDetails(String reason) {
}
