// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (only the members MC³ calls).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** A connected player on the server side; its level is a ServerLevel. */
public class ServerPlayer extends Player {
    /** The player's play connection, set when the connection is made. */
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }
}
