// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload (only the members MC³ calls).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** The content of a custom payload packet, sent on the channel its type names. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The channel of a payload. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
