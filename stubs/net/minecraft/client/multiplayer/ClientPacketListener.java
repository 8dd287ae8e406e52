// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (named by the Fabric stand-in's disconnect event).
package net.minecraft.client.multiplayer;

/** The client's end of the play connection. */
public class ClientPacketListener {
}
