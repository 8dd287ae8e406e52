// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender (MC³ calls none of its members).
package net.fabricmc.fabric.api.networking.v1;

/** Sends payloads on one connection. */
public interface PacketSender {
}
